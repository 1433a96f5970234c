/*
 * Tests the slideshow preview. setUp scans three coloured photos and a 20 s song, then adds the
 * photos to SlideshowActivity.selectedImages, and openPreview reaches the preview through the
 * slideshow's next item. The first test watches the preview cycle through the photos, picks the
 * song through AudioPickerActivity, makes the video, and checks its length and streams with
 * ffprobe. The second deletes a photo so the conversion fails, then checks that a later conversion
 * still succeeds. makeVideo runs the started service and polls until a screen opens or a toast
 * appears, and videoListed finds the result in the media store.
 */
package com.elberio.photoslide;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.elberio.photoslide.adapter.ImageModel;
import com.elberio.photoslide.stubs.DeviceHost;
import com.elberio.photoslide.stubs.MediaScanner;
import com.elberio.photoslide.utils.AppPreferences;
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
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    /**
     * The order is red, green, blue, and the tests refer to photos by these indices.
     */
    private File[] photos = new File[3];

    @Before
    public void setUp() throws Exception {
        TestSupport.startDevice();
        File camera = TestSupport.folder("DCIM/Camera");
        photos[0] = TestSupport.photo(camera, "a.jpg", "red");
        // This photo is a PNG while the others are JPEGs, so the slideshow handles both formats.
        photos[1] = TestSupport.photo(camera, "b.png", "green");
        photos[2] = TestSupport.photo(camera, "c.jpg", "blue");
        TestSupport.music(TestSupport.folder("Music"), "song.mp3", 20, "Song", "Singer", "Album");
        // Scanning all of external storage enters the photos and the song into the media store,
        // and the audio picker must list the song as row 0.
        MediaScanner.scanFolder(new File(AppPreferences.externalStorageDir));
        for (File photo : photos) {
            SlideshowActivity.selectedImages.add(new ImageModel(photo.getPath()));
        }
    }

    /** From the slideshow's "next" to the preview. */
    private PreviewActivity openPreview() {
        SlideshowActivity slideshow = Robolectric.setupActivity(SlideshowActivity.class);
        shadowOf(slideshow).clickMenuItem(R.id.action_next);
        Intent intent = shadowOf(slideshow).getNextStartedActivity();
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }

    /** Makes the video as the user does, with the host running the service; returns what the screen opens. */
    private Intent makeVideo(PreviewActivity preview) throws Exception {
        // Making a video shows a ProgressDialog at once, before the service runs.
        shadowOf(preview).clickMenuItem(R.id.action_make_video);
        TestSupport.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        DeviceHost.runStartedServices();
        Intent next = null;
        // Up to 600 rounds of a 50 ms sleep (about 30 s of wall time), each moving the clock 500
        // ms. The loop stops when a screen opens or any toast appears, so a failed conversion
        // returns null.
        for (int i = 0; i < 600 && next == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            next = shadowOf(preview).getNextStartedActivity();
        }
        // Success and failure both dismiss the progress dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return next;
    }

    /** The one video the video list finds under the project folder, once the scan has run. */
    private static File videoListed(Context context) {
        String projectFolder = AppPreferences.getInstance(context).getProjectFolder();
        // LIKE with projectFolder followed by % matches every path starting with that text,
        // including sibling folders with a longer name. The parent check below rules those out.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, MediaStore.Video.Media.DATA + " LIKE ?", new String[]{projectFolder + "%"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        File video = new File(cursor.getString(0));
        cursor.close();
        assertEquals(projectFolder, video.getParent());
        return video;
    }

    private static String colourShown(ImageView image) {
        if (!(image.getDrawable() instanceof GlideBitmapDrawable)) {
            return null;
        }
        Bitmap bitmap = ((GlideBitmapDrawable) image.getDrawable()).getBitmap();
        // The photos are solid colours, so the centre pixel stands for the whole image.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Red is tested first and green has the lower bound of 100. Anything unmatched is "other",
        // and a missing Glide bitmap gives null, so the waits keep polling.
        return Color.red(pixel) > 200 ? "red" : Color.green(pixel) > 100 ? "green" : Color.blue(pixel) > 200 ? "blue" : "other";
    }

    private static String ffprobe(String entries, File file) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", file.getPath()).start();
        // The \A delimiter reads the whole output as one token, and csv=p=0 drops the section
        // names. Newlines become spaces, so two streams read "video audio".
        return new Scanner(process.getInputStream()).useDelimiter("\\A").next().trim().replace('\n', ' ');
    }

    @Test
    public void previewPicksMusicAndMakesTheVideoThatTheListShows() throws Exception {
        PreviewActivity preview = openPreview();
        ImageView image = (ImageView) preview.findViewById(R.id.imgPreview);
        // Each photo in turn, for its time, then the first again; the clock stands while Glide decodes.
        for (String colour : new String[]{"red", "green", "blue", "red"}) {
            for (int i = 0; i < 500 && !colour.equals(colourShown(image)); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(colour, colourShown(image));
            // Moving the clock one photo's time makes the next photo due. After the third photo
            // the first one shows again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ConverterService.SECONDS_PER_PHOTO));
        }

        shadowOf(preview).clickMenuItem(R.id.action_music);
        Intent pick = shadowOf(preview).getNextStartedActivity();
        AudioPickerActivity picker = Robolectric.buildActivity(AudioPickerActivity.class, pick).setup().get();
        TestSupport.idle();
        ListView list = (ListView) picker.findViewById(R.id.listAudio);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The picker's result goes back to the preview as its activity result for the pick intent.
        shadowOf(preview).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("song.mp3", ((TextView) preview.findViewById(R.id.txtMusic)).getText().toString());

        assertEquals(SlideShowOutputActivity.class.getName(), makeVideo(preview).getComponent().getClassName());
        File video = videoListed(preview);
        // The video lasts about 9 s, within 0.2, although the song runs 20 s.
        assertEquals(9.0, Double.parseDouble(ffprobe("format=duration", video)), 0.2);
        // An audio stream after the video stream shows that the chosen song was muxed in.
        assertEquals("video audio", ffprobe("stream=codec_type", video));
    }

    @Test
    public void failureShowsToastAndTheNextVideoIsMade() throws Exception {
        PreviewActivity preview = openPreview();
        assertTrue(photos[1].delete());
        // With b.png gone, no screen opens, and the toast names the missing path.
        assertNull(makeVideo(preview));
        assertEquals(photos[1].getPath() + ": No such file or directory", ShadowToast.getTextOfLatestToast());

        // Without the reset, makeVideo's loop would stop at once on the old toast.
        ShadowToast.reset();
        TestSupport.photo(photos[1].getParentFile(), "b.png", "green");
        assertEquals(SlideShowOutputActivity.class.getName(), makeVideo(preview).getComponent().getClassName());
        // No music was chosen in this test, so the video has no audio stream.
        assertEquals("video", ffprobe("stream=codec_type", videoListed(preview)));
    }
}
