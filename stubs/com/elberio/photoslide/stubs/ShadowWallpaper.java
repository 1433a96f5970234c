/*
 * Stand-in for the device's wallpaper (named in robolectric.properties): keeps the bitmap the app
 * sets. Robolectric 4.18.1's own wallpaper shadow names a class that SDK 35 lacks.
 */
package com.elberio.photoslide.stubs;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps the bitmap only; returns 1, not WallpaperManager's new wallpaper ID.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaper {

    /** The wallpaper last set, null until one is. */
    public static Bitmap bitmap;

    @Implementation
    protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
        bitmap = fullImage;
        return 1;
    }
}
