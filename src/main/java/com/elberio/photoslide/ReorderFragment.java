package com.elberio.photoslide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elberio.photoslide.adapter.ImageModel;
import com.elberio.photoslide.utils.MediaUtils;
import com.elberio.picextractor.R;

import java.util.ArrayList;

/**
 * The chosen photos in their order, inside the sliding panel. A long press picks a row up and a
 * drag moves it. The new order stays in this fragment's own list until saveItemsToSlideshow.
 */
public class ReorderFragment extends Fragment {

    private ArrayList<ImageModel> items = new ArrayList<>();
    private ImageAdapter adapter = new ImageAdapter();

    public static ReorderFragment newInstance() {
        return new ReorderFragment();
    }

    public ReorderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reorder, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.listReorder);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();
                items.add(to, items.remove(from));
                adapter.notifyItemMoved(from, to);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // No swipe directions are enabled.
            }
        });
        touchHelper.attachToRecyclerView(recyclerView);

        setupAdapter();
        return view;
    }

    /**
     * Reloads the list from SlideshowActivity.selectedImages, dropping any unsaved moves.
     */
    public void setupAdapter() {
        items.clear();
        items.addAll(SlideshowActivity.selectedImages);
        adapter.notifyDataSetChanged();
    }

    public void removeImage(ImageModel image) {
        items.remove(image);
        adapter.notifyDataSetChanged();
    }

    public void clearAll() {
        items.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Writes this list's order back into the shared selection.
     */
    public void saveItemsToSlideshow() {
        SlideshowActivity.selectedImages.clear();
        SlideshowActivity.selectedImages.addAll(items);
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        ViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.imgPhoto);
        }
    }

    private class ImageAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reorder, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            MediaUtils.loadImage(getActivity(), items.get(position).getPath(), R.drawable.ic_empty, holder.imageView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
