/*
 * Drives the frame-extractor screen under Robolectric. setUp clears the ExtractionClient singleton
 * and scans two clips in Movies. Each test then picks a clip in the navigation drawer, steps its
 * position with plus and minus, and captures a frame. The helpers frames and choose move the main
 * looper clock so the drawer animates, and they play the player's part by setting a duration and
 * firing onPrepared. The capture test lets the started service run, polls with waitFor, and
 * compares the saved JPEG with an ffmpeg grab of the same moment.
 */
package com.elberio.photoslide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.elberio.photoslide.stubs.DeviceHost;
import com.elberio.photoslide.stubs.MediaScanner;
import com.elberio.photoslide.utils.AppPreferences;
import com.elberio.photoslide.utils.ExtractionClient;
import com.elberio.picextractor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExtractorActivityTest {

    private File videos;

    @Before
    public void setUp() throws Exception {
        TestSupport.startDevice();
        // Setting the static "instance" field to null by reflection means the ExtractionClient
        // created in an earlier test is not reused in this one.
        Field instance = ExtractionClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        videos = TestSupport.folder("Movies");
        // The names sort a_clip into row 0 and b_clip into row 1. The last argument shows up as
        // the length in seconds: row 1 displays 00:03 for b_clip.
        TestSupport.video(videos, "a_clip.mp4", 5);
        TestSupport.video(videos, "b_clip.mp4", 3);
        // Scanning enters both clips into the media store, and the drawer must then list exactly
        // two rows.
        MediaScanner.scanFolder(videos);
    }

    /**
     * Looks up the fragment in the navigation_drawer container. The cast fails if another fragment
     * type sits there.
     */
    private static VideoChooserFragment drawer(ExtractorActivity activity) {
        return (VideoChooserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    }

    /** The screen's part: draws frames while the clock runs, which moves the drawer. */
    private static void frames(ExtractorActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so each draw has a target as large as
        // the window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Forty steps of 20 ms give 800 ms of clock time, with a draw after each step.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }

    /** Taps a row of the drawer, then does the player's part: prepared, with the file's length. */
    private static VideoView choose(ExtractorActivity activity, int row, int durationMs) {
        ListView list = (ListView) drawer(activity).getView();
        // Passing the child view, the position and the adapter's id gives the item listener the
        // same arguments as a real tap. getChildAt(row) needs the row to be laid out already.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        frames(activity);
        VideoView videoView = (VideoView) activity.findViewById(R.id.videoView);
        ShadowVideoView player = shadowOf(videoView);
        // The duration is set before onPrepared fires because the plus and minus steps are bounded
        // by it: stepsStayWithinTheVideo stops at exactly 3000. onPrepared gets null for the
        // MediaPlayer, so this works only while the listener ignores its argument.
        player.setDuration(durationMs);
        player.getOnPreparedListener().onPrepared(null);
        return videoView;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The capture work runs off the main thread, so this waits up to 60 s of wall time. Each
        // round moves the looper clock 100 ms so posted callbacks run, then sleeps 50 ms so
        // background work can progress.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // The condition is checked once more, so a timeout fails here with a plain assertion.
        assertTrue(condition.call());
    }

    @Test
    public void chooseStepPickEffectAndCaptureAFrame() throws Exception {
        final ExtractorActivity activity = Robolectric.setupActivity(ExtractorActivity.class);
        TestSupport.idle();
        // With no clip chosen yet, the drawer starts open.
        assertTrue(drawer(activity).isDrawerOpen());
        ListView list = (ListView) drawer(activity).getView();
        assertEquals(2, list.getCount());
        assertEquals("a_clip.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        // Row 1 is b_clip, made 3 s long, shown as mm:ss.
        assertEquals("00:03", ((TextView) list.getChildAt(1).findViewById(R.id.txtDuration)).getText().toString());

        // Choosing a clip closes the drawer, shows the main layout and starts playback. btnPlay
        // then pauses it.
        VideoView videoView = choose(activity, 0, 5000);
        assertFalse(drawer(activity).isDrawerOpen());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLayout).getVisibility());
        String video = new File(videos, "a_clip.mp4").getPath();
        assertEquals("file://" + video, shadowOf(videoView).getVideoURIString());
        assertTrue(videoView.isPlaying());
        activity.findViewById(R.id.btnPlay).performClick();
        assertFalse(videoView.isPlaying());

        // Steps are whole seconds: from 0, three pluses reach 3000 and one minus returns to 2000,
        // shown as hh:mm:ss.mmm.
        activity.findViewById(R.id.btnPlus).performClick();
        activity.findViewById(R.id.btnPlus).performClick();
        activity.findViewById(R.id.btnPlus).performClick();
        activity.findViewById(R.id.btnMinus).performClick();
        assertEquals(2000, videoView.getCurrentPosition());
        assertEquals("00:00:02.000", ((TextView) activity.findViewById(R.id.txtCurrPos)).getText().toString());

        ViewGroup effects = (ViewGroup) activity.findViewById(R.id.llEffect);
        // There are 13 effect tiles. Tile 0 carries the mark until another is tapped.
        assertEquals(13, effects.getChildCount());
        assertEquals(View.VISIBLE, effects.getChildAt(0).findViewById(R.id.imgMark).getVisibility());
        // Tapping tile 5 moves the mark and stores index 5 as the image effect in AppPreferences.
        effects.getChildAt(5).performClick();
        assertEquals(View.GONE, effects.getChildAt(0).findViewById(R.id.imgMark).getVisibility());
        assertEquals(View.VISIBLE, effects.getChildAt(5).findViewById(R.id.imgMark).getVisibility());
        assertEquals(5, AppPreferences.getInstance(activity).getImageEffect());

        // The capture runs on the paused video at 2000 ms. idle runs posted work,
        // runStartedServices runs the service the activity started, and the wait ends when the
        // preview is visible and Glide has loaded the bitmap.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_capture));
        TestSupport.idle();
        DeviceHost.runStartedServices();
        final View preview = activity.findViewById(R.id.previewLayout);
        final ImageView photo = (ImageView) activity.findViewById(R.id.previewPhotoView);
        waitFor(() -> preview.getVisibility() == View.VISIBLE && photo.getDrawable() instanceof GlideBitmapDrawable);

        // Exactly one .jpg must be in the extracted-picture directory, and the media store must
        // hold one image row with that path.
        File[] grabbed = new File(AppPreferences.getInstance(activity).getExtractedPictureDirectory()).listFiles();
        assertEquals(1, grabbed.length);
        assertTrue(grabbed[0].getName().endsWith(".jpg"));
        assertEquals(1, activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DATA + "=?", new String[]{grabbed[0].getPath()}, null).getCount());

        // The frame at 2 s, negated: each colour is the inverse of an effect-free grab's (the
        // frames at 1 s and 3 s are off by about 14 on average).
        File plain = new File(videos, "plain.jpg");
        // ffmpeg's -ss 2 grabs the frame at the same 2 s position as the capture, but with no
        // effect applied.
        TestSupport.ffmpeg("-ss", "2", "-i", video, "-frames:v", "1", plain.getPath());
        BufferedImage original = ImageIO.read(plain), negated = ImageIO.read(grabbed[0]);
        long inverseError = 0, difference = 0;
        for (int y = 0; y < original.getHeight(); y++) {
            for (int x = 0; x < original.getWidth(); x++) {
                for (int shift = 0; shift < 24; shift += 8) {
                    // Shifts 0, 8 and 16 pick the blue, green and red bytes of the packed ARGB
                    // int, and alpha is skipped. For a true negative n = 255 - o: for example o =
                    // 200 gives n = 55, so 255 - o - n is 0.
                    int o = (original.getRGB(x, y) >> shift) & 0xff, n = (negated.getRGB(x, y) >> shift) & 0xff;
                    inverseError += Math.abs(255 - o - n);
                    difference += Math.abs(o - n);
                }
            }
        }
        // Both sums are averaged per colour channel over every pixel.
        int colours = original.getWidth() * original.getHeight() * 3;
        // An average under 6 allows for JPEG loss on both sides.
        assertTrue("inverse error " + inverseError / colours, inverseError / colours < 6);
        // An average over 100 rules out an unchanged frame, where o - n is near 0. It holds only
        // for colours far from mid-grey, since 128 negated is 127, a difference of 1.
        assertTrue("difference " + difference / colours, difference / colours > 100);
    }

    @Test
    public void stepsStayWithinTheVideo() {
        ExtractorActivity activity = Robolectric.setupActivity(ExtractorActivity.class);
        TestSupport.idle();
        // Row 1 is the 3 s clip.
        VideoView videoView = choose(activity, 1, 3000);
        // The player has moved on to 0.4 s: minus has no whole second before it.
        videoView.seekTo(400);
        activity.findViewById(R.id.btnMinus).performClick();
        // Playback continues, because a minus that finds no earlier second changes nothing.
        assertEquals(400, videoView.getCurrentPosition());
        assertTrue(videoView.isPlaying());
        videoView.seekTo(2400);
        // 2400 counts as second 2, so plus lands on 3000, the clip's end, and playback stops
        // there.
        activity.findViewById(R.id.btnPlus).performClick();
        assertEquals(3000, videoView.getCurrentPosition());
        assertFalse(videoView.isPlaying());
        // At the end, another plus leaves the position at 3000.
        activity.findViewById(R.id.btnPlus).performClick();
        assertEquals(3000, videoView.getCurrentPosition());
        videoView.seekTo(2400);
        // Minus from 2400 gives 1000, not 2000: the step counts from the truncated second 2, and 2
        // - 1 = 1.
        activity.findViewById(R.id.btnMinus).performClick();
        assertEquals(1000, videoView.getCurrentPosition());
    }

    @Test
    public void captureNeedsAStoppedVideo() throws Exception {
        ExtractorActivity activity = Robolectric.setupActivity(ExtractorActivity.class);
        TestSupport.idle();
        // No video yet: the drawer, closed by the user, opens again.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        frames(activity);
        assertFalse(drawer(activity).isDrawerOpen());
        // Capturing with no video chosen reopens the drawer and shows the select-video toast.
        shadowOf(activity).clickMenuItem(R.id.action_capture);
        frames(activity);
        assertTrue(drawer(activity).isDrawerOpen());
        assertEquals(activity.getString(R.string.error_select_video), ShadowToast.getTextOfLatestToast());

        // Playing: only the toast.
        choose(activity, 0, 5000);
        // A capture during playback only toasts. No service is started, which
        // peekNextStartedService checks.
        shadowOf(activity).clickMenuItem(R.id.action_capture);
        TestSupport.idle();
        assertEquals(activity.getString(R.string.msg_stop_video_grab_frame), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Stopped, but the file has gone: ffmpeg fails and the toast says so.
        activity.findViewById(R.id.btnPlay).performClick();
        new File(videos, "a_clip.mp4").delete();
        shadowOf(activity).clickMenuItem(R.id.action_capture);
        TestSupport.idle();
        DeviceHost.runStartedServices();
        final String failed = activity.getString(R.string.error_grab_frame);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast, the preview layout stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.previewLayout).getVisibility());
    }
}
