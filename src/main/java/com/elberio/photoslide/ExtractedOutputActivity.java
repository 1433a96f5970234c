/*
 * Shows the .jpg files from the extracted-picture directory in a grid. Tapping an image opens it
 * in ImageViewerActivity, or the user can pick several and delete them. loadImages fills
 * imagePaths once the storage permission is granted, and refreshList pushes that list into
 * ImageAdapter, which reads imagePaths, selectionMode and selectedPaths straight from the
 * activity. The edit menu item starts an action mode through setSelectionMode(true); taps then
 * toggle paths in selectedPaths, and the mode's items select all, clear or delete. DeleteFilesTask
 * deletes the selected files off the main thread, then drops them from imagePaths and finishes the
 * action mode, which clears the selection and redraws the grid.
 */
package com.elberio.photoslide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.elberio.photoslide.utils.AppPreferences;
import com.elberio.photoslide.utils.MediaUtils;
import com.elberio.photoslide.utils.PermissionUtils;
import com.elberio.picextractor.R;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExtractedOutputActivity extends AdBannerActivity {

    // Empty until loadImages reads the directory, which waits for the storage permission.
    private List<String> imagePaths = new ArrayList<>();

    /**
     * Made visible by refreshList only while imagePaths is null or empty, and hidden otherwise.
     */
    private View emptyView;
    private GridView gridView;

    private ImageAdapter adapter;

    /**
     * Set when selection mode starts; updateTitle and onDeleteFinished go through it, so it has to
     * be non-null before either runs.
     */
    private ActionMode actionMode;
    /**
     * True while the action mode is active; it switches grid taps from opening the viewer to
     * toggling selection, and makes getView draw the selection markers.
     */
    private boolean selectionMode = false;
    /**
     * Full paths of picked images, matched by equals against imagePaths entries; the adapter, the
     * title and the delete task all read it.
     */
    private List<String> selectedPaths = new ArrayList<>();

    /**
     * Starting the mode keeps the returned ActionMode for later title updates; leaving it clears
     * the selection. Either way the grid is redrawn so every cell's markers match, and the title
     * is recomputed. This also runs from EditModeCallback.onDestroyActionMode whenever the mode
     * ends.
     */
    private void setSelectionMode(boolean selectionState) {
        selectionMode = selectionState;
        if (selectionState) {
            actionMode = startSupportActionMode(new EditModeCallback());
        } else {
            selectedPaths.clear();
        }
        refreshList();
        updateTitle();
    }

    /**
     * The first call builds the adapter, wraps it in SwingBottomInAnimationAdapter and attaches the wrapper to the
     * grid. Later calls only notify the inner adapter. emptyView and gridView must already be
     * found.
     */
    private void refreshList() {
        if (imagePaths == null || imagePaths.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        if (adapter == null) {
            adapter = new ImageAdapter(this);
            SwingBottomInAnimationAdapter animatedAdapter = new SwingBottomInAnimationAdapter(adapter);
            animatedAdapter.setAbsListView(gridView);
            gridView.setAdapter(animatedAdapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With three paths selected the title becomes lbl_selected formatted with 3. In selection mode
     * with nothing selected it still uses that label, with 0. Only outside selection mode with an
     * empty selection does it fall back to app_name.
     */
    private void updateTitle() {
        if (selectedPaths.size() > 0 || selectionMode) {
            actionMode.setTitle(String.format(getString(R.string.lbl_selected), selectedPaths.size()));
        } else {
            actionMode.setTitle(R.string.app_name);
        }
    }

    /**
     * Without the permission, only a request with code 1001 is made, and
     * onRequestPermissionsResult calls this again once it is granted.
     */
    void loadImages() {
        if (PermissionUtils.hasStoragePermission(this)) {
            String path = AppPreferences.getInstance(this).getExtractedPictureDirectory();
            File directory = new File(path);

            // Only names ending exactly in .jpg pass, so a.JPG or b.png are skipped. File.list
            // returns null when the path is not a readable directory, which leaves imagePaths
            // empty.
            String[] files = directory.list((dir, filename) -> filename.endsWith(".jpg"));
            // A fresh list each time, so a reload replaces earlier results rather than appending
            // to them.
            imagePaths = new ArrayList<>();
            if (files != null) {
                for (String file : files) {
                    // Builds the full path: directory out and file a.jpg give out/a.jpg where the
                    // separator is a slash. These strings are what selection, viewing and deletion
                    // all match on.
                    imagePaths.add(path + File.separator + file);
                }
            }
            refreshList();
        } else {
            PermissionUtils.requestStoragePermission(this, 1001, getString(R.string.required_storage_permission_images));
        }
    }

    /**
     * True adds every path in imagePaths that is not yet selected, so each stands there once.
     * False empties the selection.
     */
    public void selectAll(boolean selected) {
        if (!selected) {
            selectedPaths.clear();
        } else {
            // With imagePaths [a, b, c] and [b] already selected, the result is [b, a, c].
            for (String path : imagePaths) {
                if (!selectedPaths.contains(path)) {
                    selectedPaths.add(path);
                }
            }
        }
        refreshList();
        updateTitle();
    }

    /**
     * An empty selection only shows a toast. Otherwise a dialog states the count; only its
     * positive button starts a DeleteFilesTask, and the negative button just closes it.
     */
    public void deleteSelected() {
        if (selectedPaths.size() == 0) {
            MediaUtils.showToast(this, getString(R.string.error_select_videos));
        } else {
            String message = String.format(getString(R.string.lbl_confirm_delete_selected), selectedPaths.size());
            new AlertDialog.Builder(this).setTitle(R.string.lbl_confirm)
                    .setMessage(message).setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        DeleteFilesTask task = new DeleteFilesTask();
                        task.execute();
                    }).create().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extractor_output);

        enableHomeUp();

        emptyView = findViewById(R.id.emptyLayout);
        gridView = (GridView) findViewById(R.id.gridViewImage);
        // Position i indexes imagePaths directly, which lines up with the grid because the
        // adapter's getCount and getView use the same list.
        gridView.setOnItemClickListener((adapterView, view, i, l) -> {
            String path = imagePaths.get(i);
            ImageView indicatorView = (ImageView) view.findViewById(R.id.imgIndicator);
            ImageView overlayView = (ImageView) view.findViewById(R.id.imgOverlay);

            // In selection mode the tapped cell's markers are toggled in place rather than through
            // a full refresh, and only the title is updated.
            if (selectionMode) {
                if (selectedPaths.contains(path)) {
                    selectedPaths.remove(path);
                    indicatorView.setVisibility(View.GONE);
                    overlayView.setVisibility(View.GONE);
                } else {
                    selectedPaths.add(path);
                    indicatorView.setVisibility(View.VISIBLE);
                    overlayView.setVisibility(View.VISIBLE);
                }
                updateTitle();
            } else {
                Intent intent = new Intent(ExtractedOutputActivity.this, ImageViewerActivity.class);
                // The cast holds because loadImages always assigns imagePaths an ArrayList.
                intent.putStringArrayListExtra("EXTRA_FILE_LIST", (ArrayList<String>) imagePaths);
                // The viewer gets the whole list plus the tapped index, so it can open on that
                // image.
                intent.putExtra("EXTRA_CURRENT_POS", i);
                startActivity(intent);
            }
        });

        // May only issue the permission request; the grid then stays empty until the permission
        // result arrives.
        loadImages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_extracted, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so none falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_edit) {
            setSelectionMode(true);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1001 must match the request code used in loadImages.
        if (1001 == requestCode
                && PermissionUtils.isGranted(grantResults)) {
            loadImages();
        }
    }

    /**
     * Reads imagePaths, selectionMode and selectedPaths from the activity directly.
     */
    @SuppressLint("DefaultLocale")
    class ImageAdapter extends BaseAdapter {

        /**
         * Obtained once from the activity and reused for each newly inflated cell.
         */
        private LayoutInflater inflater;

        public ImageAdapter(Activity activity) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Object getItem(int i) {
            return imagePaths.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled cells carry their holder in the view tag, so the three child views are
            // looked up only when a cell is first inflated.
            ImageAdapter.ViewHolder holder;
            if (view == null) {
                holder = new ImageAdapter.ViewHolder();
                view = inflater.inflate(R.layout.item_extracted, null);
                holder.imageView = (ImageView) view.findViewById(R.id.imgView);
                holder.indicatorView = (ImageView) view.findViewById(R.id.imgIndicator);
                holder.overlayView = (ImageView) view.findViewById(R.id.imgOverlay);
                view.setTag(holder);
            } else {
                holder = (ImageAdapter.ViewHolder) view.getTag();
            }
            String url = "file://" + imagePaths.get(i);
            MediaUtils.loadImage(ExtractedOutputActivity.this, url, R.drawable.ic_empty, holder.imageView);

            // Both markers are set in every branch because a recycled cell still carries the
            // visibility left by the image it showed before.
            if (selectionMode) {
                if (selectedPaths.contains(imagePaths.get(i))) {
                    holder.indicatorView.setVisibility(View.VISIBLE);
                    holder.overlayView.setVisibility(View.VISIBLE);
                } else {
                    holder.indicatorView.setVisibility(View.GONE);
                    holder.overlayView.setVisibility(View.GONE);
                }
            } else {
                holder.indicatorView.setVisibility(View.GONE);
                holder.overlayView.setVisibility(View.GONE);
            }

            return view;
        }

        private class ViewHolder {
            ImageView imageView, indicatorView, overlayView;
        }
    }

    /**
     * Bridges the action mode to the activity. Creation adds the edit-mode menu, item clicks
     * dispatch to selectAll or deleteSelected, and destruction leaves selection mode, whether the
     * user closed the mode or onDeleteFinished finished it.
     */
    class EditModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.menu_extracted_edit_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_select_all:
                    selectAll(true);
                    break;
                case R.id.action_unselect_all:
                    selectAll(false);
                    break;
                case R.id.action_delete:
                    deleteSelected();
                    break;
            }
            // Any item, even one without a case, is reported as handled.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            setSelectionMode(false);
        }
    }

    /**
     * Shows a progress dialog on the main thread, deletes in the background, then cleans up back
     * on the main thread. It iterates selectedPaths, which must not change while it runs.
     */
    class DeleteFilesTask extends AsyncTask<Void, String, Void> {

        /**
         * Created in onPreExecute and dismissed in onDeleteFinished.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(ExtractedOutputActivity.this, null, getString(R.string.lbl_deleting));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Counts from 1, so three selected files yield lbl_notify_deleting formatted with 1
            // and 3, then 2 and 3, then 3 and 3.
            int index = 1;
            for (String path : selectedPaths) {
                publishProgress(String.format(getString(R.string.lbl_notify_deleting), index, selectedPaths.size()));
                // Each path is removed from disk and then from the MediaStore index as well.
                MediaUtils.deleteFile(path);

                //Delete image from MediaStore
                MediaUtils.deleteImageFromMediaStore(ExtractedOutputActivity.this, path);
                index += 1;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the main thread with the message built in doInBackground; the null check
            // covers a dialog that was never created.
            if (progressDialog != null) {
                progressDialog.setMessage(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            onDeleteFinished(result);
        }

        /**
         * Called from onPostExecute, so it runs on the main thread, where touching the lists,
         * dialog and action mode belongs.
         */
        protected void onDeleteFinished(Void result) {
            if (progressDialog != null) progressDialog.dismiss();
            // Removing the paths from imagePaths here, on the main thread, is what takes the
            // deleted images out of the grid at the refresh.
            imagePaths.removeAll(selectedPaths);
            // Finishing the mode leads to onDestroyActionMode, which clears selectedPaths and
            // refreshes the grid, so the removeAll above has to come first.
            if (actionMode != null) {
                actionMode.finish();
            }
            MediaUtils.showToast(ExtractedOutputActivity.this, getString(R.string.lbl_deleted_successfully));
        }
    }
}
