/*
 * Prepares each test's device state and makes real media files by running the host's ffmpeg
 * program, blocking until it exits. startDevice() must run before the others, since it empties the
 * storage folder that folder(), photo(), music() and video() write into.
 */
package com.elberio.photoslide;

import android.app.Application;
import android.os.Looper;

import com.elberio.photoslide.stubs.DeviceHost;
import com.elberio.photoslide.utils.AppPreferences;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The device set up for a test, and real media files made with ffmpeg. */
public class TestSupport {

    /** Storage root emptied, preferences singleton dropped, device side started. */
    public static Application startDevice() throws Exception {
        // The private static instance is cleared through reflection so the next access builds
        // fresh preferences; otherwise values from an earlier test would remain.
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        File root = new File(AppPreferences.externalStorageDir);
        // The whole tree is removed and the root made again, so each test starts with empty
        // storage.
        delete(root);
        root.mkdirs();
        SlideshowActivity.selectedImages = new ArrayList<>();
        Application application = RuntimeEnvironment.getApplication();
        // The device side is started after storage is reset, so the media library begins without
        // rows for files that no longer exist.
        DeviceHost.start(application);
        return application;
    }

    public static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children go first because a folder that still has entries cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static File folder(String path) {
        File folder = new File(AppPreferences.externalStorageDir, path);
        folder.mkdirs();
        return folder;
    }

    public static File photo(File folder, String name, String colour) throws Exception {
        File file = new File(folder, name);
        // ffmpeg's lavfi colour source gives a single 320x240 frame; the output format follows the
        // file's extension.
        ffmpeg("-f", "lavfi", "-i", "color=c=" + colour + ":s=320x240", "-frames:v", "1", file.getPath());
        return file;
    }

    public static File music(File folder, String name, int seconds, String title, String artist, String album) throws Exception {
        File file = new File(folder, name);
        // A 440 Hz tone of the given length, with title, artist and album written as tags that the
        // scanner later reads back.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-metadata", "title=" + title,
                "-metadata", "artist=" + artist, "-metadata", "album=" + album, file.getPath());
        return file;
    }

    public static File video(File folder, String name, int seconds) throws Exception {
        File file = new File(folder, name);
        // testsrc at 10 frames per second, so a 3-second clip has 30 frames.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=" + seconds, "-pix_fmt", "yuv420p", file.getPath());
        return file;
    }

    public static void ffmpeg(String... args) throws Exception {
        // "-v error" prints only errors and "-y" overwrites an existing output, so writing the
        // same name twice replaces the file.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        // A non-zero exit fails the test, and the full command is part of the message.
        assertEquals("ffmpeg " + command, 0, process.waitFor());
    }

    /** Runs the main looper's due work, and two seconds of the clock. */
    public static void idle() {
        // The clock moves on two seconds and every task due within that span runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
