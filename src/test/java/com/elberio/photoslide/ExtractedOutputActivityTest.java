/*
 * Robolectric tests of the extracted-photos grid. The first test fills the extraction folder with
 * three JPEGs and one PNG and expects only the JPEGs in the grid. It then drives edit mode through
 * taps and the action-mode menu: toggling, select all, unselect all, and a delete with nothing
 * selected. Finally it confirms a delete of two photos, which must remove both their files and
 * their media-store rows. The second test runs without storage permission and expects an empty
 * grid with the empty view showing.
 */
package com.elberio.photoslide;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.GridView;

import com.elberio.photoslide.stubs.MediaScanner;
import com.elberio.photoslide.utils.AppPreferences;
import com.elberio.picextractor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExtractedOutputActivityTest {

    /**
     * Returns the visibility of the selection mark on the grid cell at position.
     */
    private int mark(GridView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.imgIndicator).getVisibility();
    }

    private void tap(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, 0);
    }

    @Test
    public void theGridListsThePhotosAndEditModeSelectsAndDeletes() throws Exception {
        // startDevice returns the application, and the folder is the one the preferences name for
        // extracted pictures.
        File folder = new File(AppPreferences.getInstance(TestSupport.startDevice()).getExtractedPictureDirectory());
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg", "d.png"}) {
            TestSupport.photo(folder, name, "white");
        }
        MediaScanner.scanFolder(folder);
        ExtractedOutputActivity activity = Robolectric.buildActivity(ExtractedOutputActivity.class).setup().get();
        TestSupport.idle();
        GridView grid = activity.findViewById(R.id.gridViewImage);
        // The grid has three cells for four files, because d.png is not listed.
        assertEquals(3, grid.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyLayout).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // Read from the activity's private actionMode field to reach the mode's title and menu.
        ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
        tap(grid, 0);
        assertEquals(View.VISIBLE, mark(grid, 0));
        assertEquals("1 selected", mode.getTitle());
        tap(grid, 0);
        assertEquals(View.GONE, mark(grid, 0));
        // The test idles the main looper after Select all, before reading the title and the marks.
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        TestSupport.idle();
        assertEquals("3 selected", mode.getTitle());
        assertEquals(View.VISIBLE, mark(grid, 2));
        mode.getMenu().performIdentifierAction(R.id.action_unselect_all, 0);
        TestSupport.idle();
        assertEquals(View.GONE, mark(grid, 2));
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Delete with nothing selected only shows a toast; no dialog is expected.
        assertEquals("Select at least one photo", ShadowToast.getTextOfLatestToast());

        // A photo tapped before Select all is counted once, and unmarking it leaves it out.
        String kept = (String) grid.getItemAtPosition(2);
        tap(grid, 2);
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        TestSupport.idle();
        assertEquals("3 selected", mode.getTitle());
        // Unmarking the photo at position 2 leaves the other two selected, which gives the
        // dialog's count of 2.
        tap(grid, 2);
        assertEquals(View.GONE, mark(grid, 2));
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete 2 selected photos?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // While the files go, the grid's list stays as the grid last saw it.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, sleeping when the looper is idle. It stops when
        // the folder is down to kept and d.png, or after 500 rounds.
        for (int i = 0; i < 500 && folder.list().length > 2; i++) {
            if (looper.isIdle()) Thread.sleep(10); else looper.runOneTask();
        }
        // Checked while deletion is under way: the grid's count and its adapter's count must
        // agree.
        assertEquals(grid.getCount(), grid.getAdapter().getCount());
        // the task deletes on a background thread, then reports on the main looper
        for (int i = 0; i < 50 && !"Deleted".equals(ShadowToast.getTextOfLatestToast()); i++) {
            TestSupport.idle();
        }
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        TestSupport.idle();

        List<String> names = Arrays.asList(folder.list());
        Collections.sort(names);
        // Only the unmarked photo and the unlisted PNG survive.
        assertEquals(Arrays.asList(new File(kept).getName(), "d.png"), names);
        assertEquals(1, grid.getCount());
        assertEquals(kept, grid.getItemAtPosition(0));
        // The deleted JPEGs' media-store rows must be gone as well, leaving only the row for kept.
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, "_data LIKE ?", new String[]{"%.jpg"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(kept, cursor.getString(0));
        cursor.close();
    }

    @Test
    public void withoutStoragePermissionEditModeShowsAnEmptyGrid() throws Exception {
        shadowOf(TestSupport.startDevice()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExtractedOutputActivity activity = Robolectric.buildActivity(ExtractedOutputActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        // Select all with no photos loaded selects none.
        assertEquals("0 selected", mode.getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyLayout).getVisibility());
    }
}
