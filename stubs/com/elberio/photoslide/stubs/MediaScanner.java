/*
 * Stand-in for the device's media scanner: adds a real file to the media library stand-in
 * (MediaStoreProvider), reading its duration and tags with ffprobe from Debian's ffmpeg. install()
 * puts the provider over Robolectric's and answers the app's scan requests (the
 * ACTION_MEDIA_SCANNER_SCAN_FILE broadcast; MediaScannerConnection.scanFile goes through
 * ShadowMediaScanner).
 */
package com.elberio.photoslide.stubs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MediaScanner {

    private static Context context;

    /** Registers the media library stand-in and the scan broadcast receiver for this application. */
    public static void install(Application application) {
        context = application;
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scanFile(intent.getData().getPath());
            }
        }, filter);
    }

    /** Scans every file under a folder, folders included; returns how many were added. */
    public static int scanFolder(File folder) {
        int count = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Every file is scanned, including under a folder that holds a .nomedia file,
                // which Android's media scanner skips.
                count += file.isDirectory() ? scanFolder(file) : (scanFile(file.getAbsolutePath()) != null ? 1 : 0);
            }
        }
        return count;
    }

    /** Adds or refreshes one file's row; null when the file is missing or not a photo, audio or video. */
    public static Uri scanFile(String path) {
        File file = new File(path);
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        Uri uri;
        String mimeType;
        if (extension.matches("jpe?g|png|gif|bmp|webp")) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            mimeType = "image/" + (extension.equals("jpg") ? "jpeg" : extension);
        } else if (extension.matches("mp3|m4a|aac|ogg|wav|flac")) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            mimeType = "audio/" + (extension.equals("mp3") ? "mpeg" : extension);
        } else if (extension.matches("mp4|3gp|mkv|webm|avi|mov")) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // Video MIME types are the extension appended, so mkv gives video/mkv and 3gp gives
            // video/3gp, where Android's scanner reports video/x-matroska and video/3gpp.
            mimeType = "video/" + extension;
        } else {
            return null;
        }
        if (!file.isFile()) {
            return null;
        }
        String name = file.getName();
        File folder = file.getParentFile();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put("bucket_id", String.valueOf(folder.getAbsolutePath().toLowerCase(Locale.US).hashCode()));
        values.put("bucket_display_name", folder.getName());
        Map<String, String> tags = probe(file);
        String title = tags.get("title");
        values.put(MediaStore.MediaColumns.TITLE, title != null ? title : name.substring(0, name.lastIndexOf('.')));
        if (uri != MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
            values.put("artist", tags.get("artist"));
            values.put("album", tags.get("album"));
            values.put("duration", Math.round(Double.parseDouble(tags.getOrDefault("duration", "0")) * 1000));
        }
        // Every audio file is marked as music, whereas Android's scanner leaves is_music at 0 for
        // audio under folders such as Ringtones, Notifications, Alarms or Podcasts.
        values.put("is_music", uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI ? 1 : 0);
        return context.getContentResolver().insert(uri, values);
    }

    /** ffprobe's duration and title, artist and album tags, lower-case keys. */
    private static Map<String, String> probe(File file) {
        Map<String, String> result = new HashMap<>();
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration:format_tags=title,artist,album", "-of", "default=noprint_wrappers=1",
                    file.getAbsolutePath()).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                int equals = line.indexOf('=');
                if (equals > 0 && !line.endsWith("=N/A")) {
                    result.put(line.substring(0, equals).replace("TAG:", "").toLowerCase(Locale.US), line.substring(equals + 1));
                }
            }
            process.waitFor();
        } catch (Exception e) {
            // no tags: the file name stands as the title
        }
        return result;
    }
}
