/*
 * Covers the path from the extracted-photo grid to the full-screen viewer. A grid tap starts
 * ImageViewerActivity with the file list and position as extras, and the test feeds that intent
 * into a new activity to page, set the wallpaper and share. setUp clears ShadowWallpaper.bitmap so
 * each test sees only its own wallpaper call. The photos go into the extracted-picture directory
 * the grid reads. The second test checks that a large photo is sampled down before use and that an
 * undecodable file gives the failure toast with no wallpaper set.
 */
package com.elberio.photoslide;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.elberio.photoslide.stubs.ShadowWallpaper;
import com.elberio.photoslide.utils.AppPreferences;
import com.elberio.picextractor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

    private Application application;
    private File folder;

    @Before
    public void setUp() throws Exception {
        application = TestSupport.startDevice();
        // The bitmap is static and would otherwise carry over from an earlier test.
        ShadowWallpaper.bitmap = null;
        folder = new File(AppPreferences.getInstance(application).getExtractedPictureDirectory());
    }

    @Test
    public void aTapOpensThePhotoWhichPagesSetsTheWallpaperAndShares() throws Exception {
        for (String colour : new String[]{"red", "lime", "blue"}) {
            // Each photo is one solid colour, so a single pixel tells which file was used.
            TestSupport.photo(folder, colour + ".jpg", colour);
        }
        ExtractedOutputActivity grid = Robolectric.buildActivity(ExtractedOutputActivity.class).setup().get();
        TestSupport.idle();
        GridView gridView = grid.findViewById(R.id.gridViewImage);
        // Tapping grid position 1 must send 1 as EXTRA_CURRENT_POS and list the paths in grid
        // order.
        gridView.performItemClick(gridView.getChildAt(1), 1, 0);
        Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("EXTRA_CURRENT_POS", -1));
        List<String> paths = intent.getStringArrayListExtra("EXTRA_FILE_LIST");
        assertEquals(gridView.getItemAtPosition(1), paths.get(1));

        // The viewer is built from the grid's intent, so it starts on page 1 with all three paths.
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        // Page 2 holds the third path, which the wallpaper and share checks below must follow.
        pager.setCurrentItem(2);

        shadowOf(viewer).clickMenuItem(R.id.action_set_wallpaper);
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
        // the photo of the page reached, each being of its own colour
        assertEquals(BitmapFactory.decodeFile(paths.get(2)).getPixel(160, 120), ShadowWallpaper.bitmap.getPixel(160, 120));

        shadowOf(viewer).clickMenuItem(R.id.action_share);
        // No app answers ACTION_SEND with image/jpeg yet, so share only toasts.
        assertEquals("No app found to share", ShadowToast.getTextOfLatestToast());
        ResolveInfo app = new ResolveInfo(); // an app that takes shared photos
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.share";
        app.activityInfo.name = "Share";
        // Once an app matches, share starts a chooser that wraps the send intent. Its EXTRA_STREAM
        // is the file Uri of the current page.
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), app);
        shadowOf(viewer).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(paths.get(2))), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aLargePhotoIsSampledToTheScreenAndABrokenFileShowsTheError() throws Exception {
        File large = new File(folder, "large.jpg");
        // A 1920x1440 red frame, larger than the screen on both sides.
        TestSupport.ffmpeg("-f", "lavfi", "-i", "color=c=red:s=1920x1440", "-frames:v", "1", large.getPath());
        File broken = new File(folder, "broken.jpg");
        Files.write(broken.toPath(), "not a photo".getBytes());
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device, such data decodes to nothing
        // The intent has no EXTRA_CURRENT_POS, and the first wallpaper call acts on large.jpg, so
        // the viewer starts at page 0.
        Intent intent = new Intent(application, ImageViewerActivity.class).putStringArrayListExtra("EXTRA_FILE_LIST",
                new ArrayList<>(Arrays.asList(large.getPath(), broken.getPath())));
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();

        // the default 320x470 screen: halved once, both sides still cover it
        shadowOf(viewer).clickMenuItem(R.id.action_set_wallpaper);
        // Halving 1920x1440 once gives 960x720, and both sides still cover 320x470. A second
        // halving would give 480x360, and 360 < 470, so one halving is the most allowed.
        assertEquals(960, ShadowWallpaper.bitmap.getWidth());
        assertEquals(720, ShadowWallpaper.bitmap.getHeight());

        // Clearing the bitmap lets assertNull below show that the broken file set no wallpaper.
        ShadowWallpaper.bitmap = null;
        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(1);
        shadowOf(viewer).clickMenuItem(R.id.action_set_wallpaper);
        assertEquals("Could not set the wallpaper", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowWallpaper.bitmap);
    }
}
