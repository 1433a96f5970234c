/*
 * Loads a photo file as a Bitmap, shrunk by power-of-two sampling to no more than is needed to
 * fill the screen. It uses the screen size that SlideshowActivity keeps.
 */
package com.elberio.photoslide.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elberio.photoslide.SlideshowActivity;

import java.io.IOException;

/**
 * Decodes photos from files at no more than the size the screen can show.
 */
public final class BitmapLoader {

    /**
     * Reads the size first, then decodes with the largest power-of-two sample size that still
     * leaves both sides at least the screen's. A 4000x3000 photo on a 1080x1920 screen is sampled
     * by 1 (3000 / 2 is below 1920), a 4320x7680 one by 4. A file that is missing or not an image
     * throws IOException.
     */
    public static Bitmap decodeForScreen(Context context, String path) throws IOException {
        // Fills SlideshowActivity.screenWidth and screenHeight, which the loop below reads, so
        // they are set before their first use.
        SlideshowActivity.storeScreenSize(context);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // When the bounds pass cannot decode the file, BitmapFactory sets outWidth to -1, so a
        // missing or unreadable file fails here.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + path);
        }

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= SlideshowActivity.screenWidth
                && options.outHeight / (sampleSize * 2) >= SlideshowActivity.screenHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        // Second pass: the real decode with the chosen sample size. It can still return null if
        // decoding fails at this point.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("Not an image: " + path);
        }
        return bitmap;
    }
}
