/*
 * Lets the user pick photos from albums into a shared selection, review and reorder them in a
 * sliding panel, and move on to the preview screen once at least three are chosen. An album drawer
 * fragment reports the chosen bucket through onAlbumSelected, which shows or reuses an
 * ImageGridFragment for it. Changes to the selection are reflected through updateSelectedCount.
 * Expanding the panel creates or refreshes a ReorderFragment and starts an action mode, and ending
 * that mode collapses the panel, so the two stay paired. selectedImages and the screen sizes are
 * public static fields, so they outlive this activity instance.
 */
package com.elberio.photoslide;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elberio.photoslide.adapter.ImageModel;
import com.elberio.photoslide.utils.MediaUtils;
import com.elberio.picextractor.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

public class SlideshowActivity extends AdBannerActivity implements AlbumFragment.NavigationDrawerCallbacks, ImageGridFragment.ImageSelectedCallback, View.OnClickListener {
    /**
     * Removal and clearing go through removeImage and clearSelection, which keep the count text,
     * the reorder list and the action mode in step with it.
     */
    public static ArrayList<ImageModel> selectedImages = new ArrayList<>();
    /**
     * Written by storeScreenSize; each stays 0 until that runs.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    private AlbumFragment navigationFragment;
    private CharSequence title;
    private TextView selectedCountText;
    private View selectedLayout;
    private ReorderFragment reorderFragment = null;
    private SlidingUpPanelLayout slidingLayout;
    /**
     * True for 2000 ms after a back press that did not exit; a second press in that window leaves
     * the screen.
     */
    private boolean exitPending = false;


    /**
     * Picks width and height from the orientation rather than trusting the metrics' order. For
     * example, metrics of 1080 and 1920 give a width of 1080 and a height of 1920 in portrait, and
     * the reverse in landscape.
     */
    public static void storeScreenSize(Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape){
            screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
            screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        } else {
            screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
            screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
        }
    }

    private void setupSlidingPanel(){
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // When expanded, the count bar is hidden. The reorder fragment is created once and
                // reused through setupAdapter on later expansions. An action mode starts if none
                // is running, and touch is disabled so the panel can only be closed by ending the
                // action mode.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED){
                    selectedLayout.setVisibility(View.GONE);
                    if (reorderFragment == null){
                        reorderFragment = ReorderFragment.newInstance();
                        // commitAllowingStateLoss does not throw if the activity state was already
                        // saved.
                        getSupportFragmentManager().beginTransaction().replace(R.id.reorderLayout, reorderFragment).commitAllowingStateLoss();
                    } else {
                        reorderFragment.setupAdapter();
                    }

                    if (actionMode == null){
                        actionMode = getSupportActionBar().startActionMode(actionModeCallback);
                    }
                    slidingLayout.setTouchEnabled(false);
                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED){
                    // When collapsed, the count bar returns and dragging works again. Intermediate
                    // panel states change nothing.
                    selectedLayout.setVisibility(View.VISIBLE);
                    slidingLayout.setTouchEnabled(true);
                }
            }
        });
    }

    private void expandPanel(){
        // Acts only from the collapsed state, so a tap while the panel is moving or already open
        // is ignored.
        if (slidingLayout != null && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED){
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    private void confirmClearSelection(){
        // With nothing selected, no dialog is shown.
        if (!selectedImages.isEmpty()) {
            new AlertDialog.Builder(this).setMessage(R.string.msg_confirm_remove_addded_photo)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearSelection();
                        }
                    }).setNegativeButton(android.R.string.no, null).create().show();
        }
    }


    @Override
    public void updateSelectedCount() {
        int size = selectedImages.size();
        // title_added_photos must contain one format slot for the count.
        String text = String.format(getString(R.string.title_added_photos), size);
        selectedCountText.setText(text);
        if (actionMode != null){
            actionMode.setTitle(text);
        }

        int color = Color.parseColor("#0000ff");
        // The colour goes by tiers: 0 keeps the default, then 1–10, 11–20, 21–30, 31–40 and over
        // 40 each get their own colour. For example, 25 photos fail the checks for over 40 and
        // over 30 and take the over-20 branch.
        if (size > 40){
            color = Color.parseColor("#f44336");
        } else if (size > 30){
            color = Color.parseColor("#009688");
        } else if (size > 20){
            color = Color.parseColor("#3f51b5");
        } else if (size > 10){
            color = Color.parseColor("#9c27b0");
        } else if (size > 0){
            color = Color.parseColor("#673ab7");
        }

        selectedCountText.setTextColor(color);
    }

    public void removeImage(final ImageModel image){
        // List.remove drops only the first element equal to image.
        selectedImages.remove(image);
        updateSelectedCount();
        if (reorderFragment != null){
            reorderFragment.removeImage(image);
        }
        // Removing the last photo finishes the action mode, and onDestroyActionMode then collapses
        // the panel.
        if (selectedImages.isEmpty() && actionMode != null){
            actionMode.finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slideshow);
        // Runs before anything else, so the static sizes are set for the fragments this layout
        // creates.
        storeScreenSize(this);
        selectedLayout = findViewById(R.id.selectedLayout);
        selectedCountText = (TextView) findViewById(R.id.txtSelectedCount);
        View editImageBtn = findViewById(R.id.rlEditSelectedImage);
        editImageBtn.setOnClickListener(this);
        // The static list may still hold photos from an earlier visit, so the count is shown right
        // away.
        updateSelectedCount();
        setupSlidingPanel();
        navigationFragment = (AlbumFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        title = getTitle();

        // Set up the drawer.
        navigationFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    public void onAlbumSelected(String bucketId, String title) {
        this.title = title;
        updateActionBarTitle();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // An existing grid found by its tag gets the new bucket; otherwise a new one is built for
        // it.
        Fragment fragment = fragmentManager.findFragmentByTag(ImageGridFragment.TAG);
        if (fragment != null){
            ((ImageGridFragment) fragment).setBucketId(bucketId);
        } else {
            fragment = ImageGridFragment.newInstance(bucketId);
        }

        // An already added grid is only shown again; a new one replaces the container's content
        // under the tag used for later lookups.
        if (fragment.isAdded()){
            fragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss();
        } else {
            fragmentManager.beginTransaction().replace(R.id.container, fragment, ImageGridFragment.TAG).commitAllowingStateLoss();
        }

        // Picking another album closes the reorder mode and, through its callback, collapses the
        // panel.
        if (actionMode != null){
            actionMode.finish();
        }
    }

    public void updateActionBarTitle(){
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The slideshow menu and title are set only while the drawer is closed.
        if (!navigationFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.menu_slideshow, menu);
            updateActionBarTitle();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void clearSelection(){
        // The steps run in order: empty the list, update the count, empty the reorder list and
        // refresh the grid's marks, then end the action mode, which collapses the panel.
        selectedImages.clear();
        updateSelectedCount();
        if (reorderFragment != null){
            reorderFragment.clearAll();
        }
        Fragment grid = getSupportFragmentManager().findFragmentByTag(ImageGridFragment.TAG);
        if (grid != null){
            ((ImageGridFragment) grid).refreshMarks();
        }
        if (selectedImages.isEmpty() && actionMode != null){
            actionMode.finish();
        }
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_reorder, menu);
            // The title uses msg_added_photos; later calls to updateSelectedCount replace it with
            // the title_added_photos text.
            mode.setTitle(String.format(getString(R.string.msg_added_photos), selectedImages.size()));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()){
                case R.id.action_apply:
                    if (reorderFragment != null){
                        // Saves the reordered list, then finishing the mode collapses the panel.
                        reorderFragment.saveItemsToSlideshow();
                    }
                    mode.finish();
                    return true;
                case R.id.action_delete_all:
                    // Does not end the mode itself; clearSelection ends it only after the user
                    // confirms.
                    confirmClearSelection();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets the next expansion start a fresh mode, and an expanded panel
            // is collapsed so the two stay paired.
            actionMode = null;
            if (slidingLayout != null && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }
    };

    private ActionMode actionMode = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next){
            // Fewer than three photos only shows a toast; three or more open PreviewActivity.
            if (selectedImages.size() < 3){
                MediaUtils.showToast(this, getString(R.string.msg_select_video));
            } else {
                Intent intent = new Intent(this, PreviewActivity.class);
                startActivity(intent);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back with a running action mode only closes the mode and arms exitPending, so another
        // press within 2000 ms exits without the toast. Otherwise the first press shows the toast
        // and arms the flag.
        if (actionMode != null){
            actionMode.finish();
            exitPending = true;
        } else {
            if (exitPending) {
                super.onBackPressed();
                return;
            } else {
                exitPending = true;
                MediaUtils.showToast(this, getString(R.string.msg_double_press_back));
            }
        }

        // Each press that did not exit schedules the reset on the main thread's looper. For
        // example, presses at 0 s and 1.5 s exit; a press at 2.5 s shows the toast again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                exitPending = false;
            }
        }, 2000);
    }

    @Override
    public void onClick(View view) {
        // Only the edit-selection bar is handled; it opens the reorder panel.
        if (view.getId() == R.id.rlEditSelectedImage){
            expandPanel();
        }
    }
}
