/*
 * Turns each row of a grouped photo cursor into an album tile and maps a list position back to its
 * bucket. newView inflates item_album once and keeps its three views in a ViewHolder tag. bindView
 * fills them from the row that CursorAdapter has already moved to. getBucketId and getBucketName
 * move that same cursor to the position they are given.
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
 * Album rows over AlbumFragment's grouped cursor: one row per bucket with its name, its photo
 * count (the ImageCount column) and one of its photos.
 */
public class AlbumAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public AlbumAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Returns the bucket id of the row at position, for the caller to open that album; it is null
     * in the same cases as getString.
     */
    public String getBucketId(int position) {
        return getString(position, MediaStore.Images.Media.BUCKET_ID);
    }

    public String getBucketName(int position) {
        return getString(position, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
    }

    /**
     * Null when there is no cursor yet or it has no row at this position.
     */
    private String getString(int position, String column) {
        Cursor cursor = getCursor();
        if (cursor == null || !cursor.moveToPosition(position)) {
            return null;
        }
        // This leaves the shared cursor at this position. CursorAdapter moves the cursor again
        // before each bind, so rows still bind correctly.
        return cursor.getString(cursor.getColumnIndex(column));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_album, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.imageView = (ImageView) view.findViewById(R.id.imgAlbum);
        holder.nameText = (TextView) view.findViewById(R.id.txtAlbumName);
        holder.countText = (TextView) view.findViewById(R.id.txtAlbumCount);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.nameText.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
        // ImageCount is not a MediaStore column. The cursor's query must supply a column with that
        // name, or getColumnIndex will not find it.
        holder.countText.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("ImageCount"))));
        MediaUtils.loadImage(context, cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)), R.drawable.ic_empty, holder.imageView);
    }

    private class ViewHolder {
        ImageView imageView;
        TextView nameText, countText;
    }
}
