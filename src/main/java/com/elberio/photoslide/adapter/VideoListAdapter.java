/*
 * Shows a video cursor as list rows and maps a clicked position back to its file path. newView
 * inflates item_video and caches its views once per row. bindView reads the current row's columns
 * and hands formatting and thumbnail loading to MediaUtils. getVideoPath moves the same cursor
 * that CursorAdapter binds from.
 */
package com.elberio.photoslide.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elberio.photoslide.utils.MediaUtils;
import com.elberio.picextractor.R;

/**
 * One row per video of the cursor: thumbnail, name, size and duration. The cursor must hold the
 * DATA, DISPLAY_NAME, SIZE and DURATION columns.
 */
public class VideoListAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public VideoListAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        inflater = LayoutInflater.from(context);
    }

    /**
     * The row's file path, or null when there is no cursor or no row at that position.
     */
    public String getVideoPath(int position) {
        String path = null;
        Cursor cursor = getCursor();
        // moveToPosition returns false for a negative position or one past the last row, so the
        // method returns null instead of throwing.
        if (cursor != null && cursor.moveToPosition(position)) {
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
        }
        return path;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));

        holder.txtName.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
        holder.txtSize.setText(MediaUtils.formatFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))));
        // MediaStore stores DURATION in milliseconds, and the value goes to formatDuration
        // unchanged.
        holder.txtDuration.setText(MediaUtils.formatDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))));
        // The path read at the top is used only here, to load the thumbnail for this row's video.
        MediaUtils.loadThumbnail(context, path, R.drawable.ic_empty, holder.imgThumbnail);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_video, parent, false);
        // The holder travels in the tag so bindView looks the views up only once per row.
        ViewHolder holder = new ViewHolder();
        holder.imgThumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);
        holder.txtName = (TextView) view.findViewById(R.id.txtName);
        holder.txtSize = (TextView) view.findViewById(R.id.txtSize);
        holder.txtDuration = (TextView) view.findViewById(R.id.txtDuration);
        view.setTag(holder);
        return view;
    }

    /**
     * Static, so it holds no reference to the adapter; one instance lives in each row view's tag.
     */
    private static class ViewHolder {
        ImageView imgThumbnail;
        TextView txtName, txtSize, txtDuration;
    }
}
