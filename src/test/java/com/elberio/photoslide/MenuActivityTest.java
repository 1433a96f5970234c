/*
 * Exercises the launcher menu. Each tile and the settings item start their own screen. An extract
 * tap without storage-write permission asks for it, and only a granted result starts the
 * extractor. With no external storage, a dialog appears whose positive button finishes the
 * activity. openedBy taps a view and returns the class name of the activity that was started,
 * taking that intent off Robolectric's queue.
 */
package com.elberio.photoslide;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.elberio.picextractor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    private Application application;

    @Before
    public void setUp() throws Exception {
        application = TestSupport.startDevice();
    }

    private String openedBy(MenuActivity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tilesAndSettingsOpenTheirScreens() {
        MenuActivity activity = Robolectric.setupActivity(MenuActivity.class);
        assertEquals(SlideshowActivity.class.getName(), openedBy(activity, R.id.imgCreateVideo));
        assertEquals(ExtractorActivity.class.getName(), openedBy(activity, R.id.imgExtractPhoto));
        assertEquals(SlideShowOutputActivity.class.getName(), openedBy(activity, R.id.imgVideoOutput));
        assertEquals(ExtractedOutputActivity.class.getName(), openedBy(activity, R.id.imgPhotoOutput));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_setting));
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionIsAskedAndOnlyAGrantOpens() {
        // The permission is denied before the activity is created, so the extract tap has to
        // request it.
        shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MenuActivity activity = Robolectric.setupActivity(MenuActivity.class);
        activity.findViewById(R.id.imgExtractPhoto).performClick();
        // 2016 is the request code the activity asks with, and the same code is passed back to
        // onRequestPermissionsResult below.
        assertEquals(2016, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Taking the prompt's intent off the queue lets the assertNull below see only starts
        // caused by the result.
        shadowOf(activity).getNextStartedActivity(); // the system's permission prompt

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(2016, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both the shadow's permission state and the result array say granted, and the extractor
        // starts.
        activity.onRequestPermissionsResult(2016, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ExtractorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutStorageTheDialogClosesTheApp() {
        // The storage state is set before setup, so the dialog is already showing when the
        // activity is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MenuActivity activity = Robolectric.setupActivity(MenuActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click is posted, so the looper must run before the activity is finishing.
        TestSupport.idle();
        assertTrue(activity.isFinishing());
    }
}
