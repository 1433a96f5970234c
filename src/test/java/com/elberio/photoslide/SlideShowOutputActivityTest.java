/*
 * Tests the list of made videos. setUp puts two clips in the project folder and one outside it,
 * scans all of external storage, and sets DATE_ADDED so the newer clip lists first. It then checks
 * that only the project's two clips show. Tapping a row opens an options dialog whose items, by
 * index, are play, share, rename and delete; option taps a row and an item, and ok presses the
 * positive button and runs the posted click. assertRows and text are package-visible so
 * SettingActivityTest can reuse them.
 */
package com.elberio.photoslide;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elberio.photoslide.stubs.MediaScanner;
import com.elberio.photoslide.utils.AppPreferences;
import com.elberio.photoslide.utils.MediaUtils;
import com.elberio.picextractor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlideShowOutputActivityTest {

    private Application application;
    private File project, older, newer;
    private SlideShowOutputActivity activity;

    @Before
    public void setUp() throws Exception {
        application = TestSupport.startDevice();
        project = new File(AppPreferences.getInstance(application).getProjectFolder());
        // mkdirs makes sure the project folder exists before the clips are written into it.
        project.mkdirs();
        older = TestSupport.video(project, "older.mp4", 1);
        newer = TestSupport.video(project, "newer.mp4", 3);
        // This clip lies outside the project folder and must never be listed.
        TestSupport.video(TestSupport.folder("Other"), "outside.mp4", 1);
        MediaScanner.scanFolder(new File(AppPreferences.externalStorageDir));
        // The scanner stamps whole seconds: the two get distinct dates, older first.
        for (File file : new File[]{older, newer}) {
            ContentValues values = new ContentValues();
            // Dates 1 and 2 give a fixed order. The list shows the larger date first, so newer.mp4
            // is row 0.
            values.put(MediaStore.Video.Media.DATE_ADDED, file == older ? 1 : 2);
            application.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Video.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
        }
        activity = Robolectric.setupActivity(SlideShowOutputActivity.class);
        assertRows(activity, "newer.mp4", "older.mp4");
    }

    static String text(ListView list, int position, int viewId) {
        // getView with a null convertView inflates a new row, so text can be read for any
        // position, whether or not it is laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    /** Waits for the loader (it queries on its own thread) to show these names, in order. */
    static void assertRows(Activity activity, String... expected) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.videoList);
        List<String> names = new ArrayList<>();
        // Polls up to 100 rounds of 50 ms (about 5 s), rebuilding the names each round, until they
        // equal the expected list in order.
        for (int i = 0; i < 100 && !names.equals(Arrays.asList(expected)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            names.clear();
            for (int position = 0; position < list.getAdapter().getCount(); position++) {
                names.add(text(list, position, R.id.txtName));
            }
        }
        assertEquals(Arrays.asList(expected), names);
    }

    /** Taps a row, then an option of its dialog; returns the latest dialog. */
    private AlertDialog option(int row, int option) {
        ((ListView) activity.findViewById(R.id.videoList)).performItemClick(null, row, 0);
        // The options dialog is the latest one right after the row tap.
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, option, 0);
        TestSupport.idle();
        // After the item tap this is the follow-up dialog, such as the rename prompt. If the item
        // opens none, it is still the options dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** AlertDialog buttons post their click. */
    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    @Test
    public void listsProjectVideosThenRenamesAndDeletes() throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.videoList);
        assertEquals(MediaUtils.formatFileSize(newer.length()), text(list, 0, R.id.txtSize));
        assertEquals("00:03", text(list, 0, R.id.txtDuration));

        // Row 1 is older.mp4 and item 2 is rename. The typed name gets .mp4 added.
        AlertDialog rename = option(1, 2);
        ((EditText) rename.findViewById(R.id.editText)).setText("holiday");
        ok(rename);
        File renamed = new File(project, "holiday.mp4");
        assertTrue(renamed.exists());
        assertFalse(older.exists());
        // The renamed file must replace older.mp4 in the list, and the list is re-queried until it
        // does.
        assertRows(activity, "holiday.mp4", "newer.mp4");

        // Row 0 is now holiday.mp4, and item 3 deletes it once confirmed.
        ok(option(0, 3));
        assertFalse(renamed.exists());
        assertRows(activity, "newer.mp4");
    }

    @Test
    public void renameRefusesEmptyAndTakenNamesAndReportsAVanishedFile() {
        AlertDialog rename = option(1, 2);
        EditText name = (EditText) rename.findViewById(R.id.editText);
        name.setText("  ");
        ok(rename);
        // A blank name keeps the dialog open and shows no toast.
        assertTrue(rename.isShowing());
        assertNull(ShadowToast.getLatestToast());

        name.setText("newer");
        // "newer" is already taken, so the rename is refused with a toast, the dialog stays, and
        // older.mp4 is untouched.
        ok(rename);
        assertEquals(application.getString(R.string.rename_file_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        assertTrue(older.exists());

        older.delete();
        name.setText("other");
        // With the source deleted, the rename reports that the file was not found and closes the
        // dialog.
        ok(rename);
        assertEquals(application.getString(R.string.rename_file_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(rename.isShowing());
    }

    @Test
    public void playAndShareHandOnTheVideoAndWithoutAPlayerPlayShowsTheToast() {
        option(0, 0);
        // Item 0 of the options list reads Play.
        assertEquals("Play", text(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0, R.id.txtName));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("file://" + newer.getAbsolutePath(), play.getData().toString());
        assertEquals("video/*", play.getType());

        option(0, 1);
        // Share starts a chooser that wraps an ACTION_SEND whose stream is newer.mp4.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(newer), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A device where no app answers ACTION_VIEW
        shadowOf(application).checkActivities(true);
        option(0, 0);
        assertEquals(application.getString(R.string.error_no_video_player), ShadowToast.getTextOfLatestToast());
    }
}
