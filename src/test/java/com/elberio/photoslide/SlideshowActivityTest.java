/*
 * Tests the photo-picking screen end to end under Robolectric. Each test writes real image files,
 * registers them with the media library through MediaScanner, opens the screen from the menu's
 * tile, and then polls the main looper until the loaders' results reach the album list and the
 * grid. The picked photos live in the static SlideshowActivity.selectedImages, so the tests read
 * and compare that list directly. Each test starts from the empty storage and empty selection that
 * setUp provides. The sliding panel only moves when frames() drives it, so every open, apply, back
 * or delete on the panel is followed by frames().
 */
package com.elberio.photoslide;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elberio.photoslide.adapter.AlbumAdapter;
import com.elberio.photoslide.adapter.ImageModel;
import com.elberio.photoslide.stubs.MediaScanner;
import com.elberio.picextractor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlideshowActivityTest {

    /**
     * Set by open(); every view helper below reads from it, so open() must run before any of them.
     */
    private SlideshowActivity activity;

    @Before
    public void setUp() throws Exception {
        // Needed before each test: selectedImages is static and storage is shared, so without this
        // one test's photos and picks would leak into the next.
        TestSupport.startDevice();
    }

    private void album(String path, String... names) throws Exception {
        File folder = TestSupport.folder(path);
        for (String name : names) {
            TestSupport.photo(folder, name, "red");
        }
        // Without the scan the files exist on disk but the loaders, which query the media library,
        // would find no album.
        MediaScanner.scanFolder(folder);
    }

    /** The "create video" tile, then the loaders' background work. */
    private void open(Callable<Boolean> ready) throws Exception {
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        menu.findViewById(R.id.imgCreateVideo).performClick();
        // The intent the menu really sent is reused, so the activity gets whatever extras the tile
        // put on it.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        activity = Robolectric.buildActivity(SlideshowActivity.class, intent).setup().get();
        waitFor(ready);
    }

    private void waitFor(Callable<Boolean> ready) throws Exception {
        // Up to 200 rounds of 20 ms, about four seconds of real time; the sleep lets background
        // loader threads finish and idle() delivers what they posted to the main thread.
        for (int i = 0; i < 200 && !ready.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(ready.call());
    }

    /** Frames for the sliding panel's animation, which runs in computeScroll. */
    private void frames() {
        View panel = activity.findViewById(R.id.sliding_layout);
        for (int i = 0; i < 60; i++) {
            // Sixty steps of 16 ms move the clock just under a second, with the panel stepped
            // after each.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            panel.computeScroll();
        }
    }

    private ListView albums() {
        // The fragment tag gives the fragment's root view its own id.
        return (ListView) activity.findViewById(R.id.navigation_drawer);
    }

    private String row(int position) {
        View row = albums().getChildAt(position);
        // Gives the album name and count joined by a space, for example "Beach 3".
        return ((TextView) row.findViewById(R.id.txtAlbumName)).getText() + " " + ((TextView) row.findViewById(R.id.txtAlbumCount)).getText();
    }

    private GridView grid() {
        return (GridView) activity.findViewById(R.id.gridImage);
    }

    private Callable<Boolean> cells(final int count) {
        // grid() is null until the grid fragment is attached, so it is checked before counting
        // cells.
        return () -> grid() != null && grid().getChildCount() == count;
    }

    private void tap(int position) {
        // A child's index equals its position only while the grid shows from its first item; with
        // two or three photos every cell is on screen.
        grid().performItemClick(grid().getChildAt(position), position, 0);
    }

    private int mark(int position) {
        return grid().getChildAt(position).findViewById(R.id.imgMark).getVisibility();
    }

    private TextView label() {
        return (TextView) activity.findViewById(R.id.txtSelectedCount);
    }

    private List<ImageModel> selected() {
        // A copy, so a snapshot taken before a drag or apply is not changed by later edits to the
        // static list.
        return new ArrayList<>(SlideshowActivity.selectedImages);
    }

    /**
     * A long press on the first row, then a drag onto the third. It stops short of the list's
     * edge, where the drag would scroll on every frame.
     */
    private void dragFirstToThird(RecyclerView list) {
        int height = list.getChildAt(0).getHeight();
        // With 100 px rows the press is at y 50 and end is 50 + 300 - 16 = 334; moves go 50, 66,
        // ... 322 in 16 px steps, and the release lands at 334.
        int end = height / 2 + 3 * height - 16;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, height / 2, 0));
        // Holding the press a full second outlasts the long-press timeout, so the drag starts
        // before the first move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int y = height / 2; y <= end; y += 16) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, y, 0));
            // Each move is given a 16 ms frame so the drag's per-frame work runs between moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, end, 0));
        // Lets the drop and any settle animation finish before the caller reads the order.
        TestSupport.idle();
    }

    @Test
    public void albumsArePickedFromAndPhotosChosen() throws Exception {
        album("Pictures/Beach", "b1.jpg", "b2.jpg", "b3.jpg");
        album("DCIM/Alps", "a1.jpg", "a2.jpg");
        // The largest album comes first and is shown at once.
        open(cells(3));
        assertEquals("Beach 3", row(0));
        assertEquals("Alps 2", row(1));

        // Two taps select b-photos at positions 0 and 1, in tap order.
        tap(0);
        tap(1);
        assertEquals(2, SlideshowActivity.selectedImages.size());
        assertEquals(View.VISIBLE, mark(0));
        assertEquals("2 photos added", label().getText().toString());
        assertEquals(Color.parseColor("#673ab7"), label().getCurrentTextColor());
        // The second pick is kept so that, after the first is tapped off, the list must hold
        // exactly it.
        ImageModel kept = SlideshowActivity.selectedImages.get(1);
        tap(0);
        assertEquals(Arrays.asList(kept), selected());
        assertEquals(View.GONE, mark(0));
        assertEquals("1 photos added", label().getText().toString());

        // Sorting by name reloads the albums and shows the first one in the same grid.
        shadowOf(activity).clickMenuItem(R.id.action_sort_name);
        // Alps now sorts first and is shown, and neither of its two cells is marked because the
        // only pick came from Beach.
        waitFor(() -> row(0).equals("Alps 2") && grid().getChildCount() == 2);
        assertEquals(View.GONE, mark(0));
        assertEquals(View.GONE, mark(1));

        // Back on Beach, the marks are rebuilt from the selection: position 1 is the kept photo,
        // position 0 was tapped off.
        albums().performItemClick(albums().getChildAt(1), 1, 0);
        waitFor(cells(3));
        assertEquals(View.GONE, mark(0));
        assertEquals(View.VISIBLE, mark(1));

        // A single pick is below the minimum of three, so a toast is shown and no screen is
        // started.
        shadowOf(activity).clickMenuItem(R.id.action_next);
        assertEquals("Choose at least 3 photos", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void selectionIsReorderedAndEmptiedInThePanel() throws Exception {
        album("Pictures/Beach", "b1.jpg", "b2.jpg", "b3.jpg");
        open(cells(3));
        tap(0);
        tap(1);
        tap(2);
        List<ImageModel> picked = selected();

        activity.findViewById(R.id.rlEditSelectedImage).performClick();
        frames();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.listReorder);
        // Waits for the reorder list to lay out one row per picked photo.
        waitFor(() -> list.getChildCount() == 3);
        dragFirstToThird(list);
        // The drag alone leaves the selection as it was; only apply writes the panel's order back.
        assertEquals(picked, selected());
        activity.findViewById(R.id.action_apply).performClick();
        frames();
        // Moving the first photo to third shifts the other two up: [1, 2, 0].
        assertEquals(Arrays.asList(picked.get(1), picked.get(2), picked.get(0)), selected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectedLayout).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_next);
        // Three photos meet the minimum, so next now starts PreviewActivity.
        assertEquals(PreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A move closed with back is dropped: opening the panel again reloads it from the selection.
        activity.findViewById(R.id.rlEditSelectedImage).performClick();
        frames();
        // The earlier reference still works because the panel keeps the same RecyclerView across
        // openings.
        dragFirstToThird(list);
        activity.onBackPressed();
        frames();
        activity.findViewById(R.id.rlEditSelectedImage).performClick();
        frames();
        activity.findViewById(R.id.action_apply).performClick();
        frames();
        // Still the order of the first apply, not one with a second move.
        assertEquals(Arrays.asList(picked.get(1), picked.get(2), picked.get(0)), selected());

        activity.findViewById(R.id.rlEditSelectedImage).performClick();
        frames();
        activity.findViewById(R.id.action_delete_all).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Showing the dialog alone changes nothing; the selection is only cleared on confirmation.
        assertEquals(3, SlideshowActivity.selectedImages.size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
        // Confirming empties the static list, the panel's adapter, the count label and every mark
        // in the grid.
        assertEquals(0, SlideshowActivity.selectedImages.size());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("0 photos added", label().getText().toString());
        assertEquals(View.GONE, mark(0));
        assertEquals(View.GONE, mark(1));
        assertEquals(View.GONE, mark(2));
    }

    @Test
    public void withoutPhotosNoAlbumIsShown() throws Exception {
        // An empty folder: the scan adds no rows, so the media library holds no photos.
        album("Pictures/Empty");
        // No grid will ever appear here, so readiness is the album adapter getting its cursor,
        // even an empty one.
        open(() -> ((AlbumAdapter) albums().getAdapter()).getCursor() != null);
        assertEquals(0, albums().getAdapter().getCount());
        // Two more seconds of clock so a delayed fragment transaction would have run before its
        // absence is checked.
        TestSupport.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ImageGridFragment.TAG));
        assertNull(grid());
    }
}
