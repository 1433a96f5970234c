/*
 * Tests choosing the project folder. SettingActivity opens FolderChooser for a result, and the
 * test drives the chooser: it goes into folders, goes up, and creates a new one. The result is
 * handed back with receiveResult, and the new folder must be saved in AppPreferences, shown on the
 * screen, and used by SlideShowOutputActivity. setUp records the default folder and checks that
 * the screen shows it before any change, and a cancelled result leaves it unchanged.
 */
package com.elberio.photoslide;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elberio.photoslide.stubs.MediaScanner;
import com.elberio.photoslide.utils.AppPreferences;
import com.elberio.picextractor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private Application application;
    private SettingActivity activity;
    private String defaultFolder;

    @Before
    public void setUp() throws Exception {
        application = TestSupport.startDevice();
        defaultFolder = AppPreferences.getInstance(application).getProjectFolder();
        activity = Robolectric.setupActivity(SettingActivity.class);
        assertEquals(defaultFolder, folderShown());
    }

    private String folderShown() {
        return ((TextView) activity.findViewById(R.id.txtProjectFolder)).getText().toString();
    }

    private ShadowActivity.IntentForResult openChooser() {
        activity.findViewById(R.id.layoutProjectFolder).performClick();
        // getNextStartedActivityForResult keeps the request intent, which receiveResult needs to
        // route the answer back.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FolderChooser.class.getName(), chooser.intent.getComponent().getClassName());
        return chooser;
    }

    /**
     * Each attempt ends in a toast, and its text is returned to tell refusal from success.
     */
    private String addFolder(FolderChooser chooser, String name) {
        shadowOf(chooser).clickMenuItem(R.id.action_add_folder);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aFolderChosenThroughTheChooserBecomesTheProjectFolder() throws Exception {
        File movies = TestSupport.folder("Movies");
        TestSupport.folder("Movies/Old");
        ShadowActivity.IntentForResult request = openChooser();

        FolderChooser chooser = Robolectric.buildActivity(FolderChooser.class, request.intent).setup().get();
        ListView folders = (ListView) chooser.findViewById(R.id.home_list);
        // A null view is enough because only the position matters. Row 0 at the top is Movies and,
        // inside it, row 0 is Old, as the titles show.
        folders.performItemClick(null, 0, 0);
        assertEquals("Movies", chooser.getSupportActionBar().getTitle());
        folders.performItemClick(null, 0, 0);
        assertEquals("Old", chooser.getSupportActionBar().getTitle());
        // Home goes up one level rather than leaving the chooser.
        shadowOf(chooser).clickMenuItem(android.R.id.home);
        assertEquals("Movies", chooser.getSupportActionBar().getTitle());

        // A single space counts as an empty name, and an existing name is refused. A new name is
        // created, and the chooser moves into it.
        assertEquals(application.getString(R.string.error_empty_folder_name), addFolder(chooser, " "));
        assertEquals(application.getString(R.string.error_exist_folder), addFolder(chooser, "Old"));
        assertEquals(application.getString(R.string.success_create_folder), addFolder(chooser, "Clips"));
        File clips = new File(movies, "Clips");
        assertTrue(clips.isDirectory());
        assertEquals("Clips", chooser.getSupportActionBar().getTitle());

        // Apply finishes the chooser with RESULT_OK and a result intent naming the current folder,
        // Clips.
        shadowOf(chooser).clickMenuItem(R.id.action_apply);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals(clips.getAbsolutePath(), AppPreferences.getInstance(application).getProjectFolder());
        assertEquals(clips.getAbsolutePath(), folderShown());

        TestSupport.video(clips, "clip.mp4", 1);
        MediaScanner.scanFolder(clips);
        // A video scanned into Clips appears in the output list, so that screen reads the newly
        // set folder.
        SlideShowOutputActivityTest.assertRows(Robolectric.setupActivity(SlideShowOutputActivity.class), "clip.mp4");
    }

    @Test
    public void aCancelledChooserKeepsTheFolderAndHomeGoesBack() {
        // A cancelled result carries no data, and the saved and shown folder stay at the default.
        shadowOf(activity).receiveResult(openChooser().intent, Activity.RESULT_CANCELED, null);
        assertEquals(defaultFolder, AppPreferences.getInstance(application).getProjectFolder());
        assertEquals(defaultFolder, folderShown());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
