/*
 * Stand-in for the device's MediaScannerConnection.scanFile (named in robolectric.properties):
 * the files go to MediaScanner, the media library stand-in's scanner.
 */
package com.elberio.photoslide.stubs;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            // Scans at once on the calling thread; Android scans later and calls back on another
            // thread.
            android.net.Uri uri = MediaScanner.scanFile(path);
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
