package com.elberio.photoslide;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.elberio.photoslide.adapter.ImageModel;
import com.elberio.photoslide.utils.MediaUtils;
import com.elberio.picextractor.R;

/**
 * Grid of one album's photos from MediaStore. A tap adds the photo to
 * SlideshowActivity.selectedImages or takes it out again; chosen photos carry a mark. The host
 * activity must implement ImageSelectedCallback, or onAttach throws.
 */
public class ImageGridFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "ImageGridFragment";
    private static final String ARG_BUCKET_ID = "bucket_id";

    private String bucketId;
    private ImageSelectedCallback callback;
    private ImageAdapter adapter;

    public static ImageGridFragment newInstance(String bucketId) {
        ImageGridFragment fragment = new ImageGridFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BUCKET_ID, bucketId);
        fragment.setArguments(args);
        return fragment;
    }

    public ImageGridFragment() {
    }

    /**
     * Shows another album in this grid. Loader id 0 is the one onActivityCreated starts.
     */
    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Rebinds the cells, so their marks follow a selection that changed elsewhere.
     */
    public void refreshMarks() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (ImageSelectedCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ImageSelectedCallback.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bucketId = getArguments().getString(ARG_BUCKET_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_grid, container, false);

        GridView gridView = (GridView) view.findViewById(R.id.gridImage);
        // Starts with no cursor. Cells appear when onLoadFinished swaps in the query result.
        adapter = new ImageAdapter(getActivity());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);
                ImageModel image = new ImageModel(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                ViewHolder holder = (ViewHolder) view.getTag();
                if (SlideshowActivity.selectedImages.contains(image)) {
                    // The activity also takes it out of the reorder list and refreshes the count.
                    ((SlideshowActivity) getActivity()).removeImage(image);
                    holder.markView.setVisibility(View.GONE);
                } else {
                    SlideshowActivity.selectedImages.add(image);
                    holder.markView.setVisibility(View.VISIBLE);
                    callback.updateSelectedCount();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA
        };
        // Newest photos first.
        return new CursorLoader(
                getActivity(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Media.BUCKET_ID + "=?",
                new String[]{bucketId},
                MediaStore.Images.Media.DATE_ADDED + " DESC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor that the loader is releasing.
        adapter.swapCursor(null);
    }

    /**
     * Implemented by the host, which refreshes its count of chosen photos.
     */
    public interface ImageSelectedCallback {
        void updateSelectedCount();
    }

    private class ViewHolder {
        ImageView imageView, markView;
    }

    class ImageAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        public ImageAdapter(Context context) {
            super(context, null, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.item_image_grid, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.imgPhoto);
            holder.markView = (ImageView) view.findViewById(R.id.imgMark);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            MediaUtils.loadImage(context, path, R.drawable.ic_empty, holder.imageView);
            // Set both ways, because a recycled cell may still show the mark of its last photo.
            if (SlideshowActivity.selectedImages.contains(new ImageModel(path))) {
                holder.markView.setVisibility(View.VISIBLE);
            } else {
                holder.markView.setVisibility(View.GONE);
            }
        }
    }
}
