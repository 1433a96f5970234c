/*
 * Keeps the app's settings in the default SharedPreferences behind one shared instance: an image
 * effect number, a sort order string and a project folder path. Each is read with a fallback and
 * written with a blocking commit. The extracted-picture and temp directories are built under
 * whatever project folder is stored at call time, so changing the folder changes where both are
 * created.
 */
package com.elberio.photoslide.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class AppPreferences {

    private static final String IMAGE_EFFECT = "IMAGE_EFFECT";
    private static final String SORT_ORDER = "SORT_ORDER";

    private static final String PROJECT_FOLDER = "PROJECT_FOLDER";
    /**
     * Read once when the class loads; it is the base of the default project folder and the volume
     * MediaUtils.hasEnoughSpace measures.
     */
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    @SuppressLint("StaticFieldLeak")
    private static AppPreferences instance = null;
    private SharedPreferences preferences = null;

    private AppPreferences(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only the first caller's context is used to open the preferences; contexts passed on later
     * calls are ignored.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public int getImageEffect() {
        return preferences.getInt(IMAGE_EFFECT, 0);
    }

    public void setImageEffect(int effect) {
        // commit() writes to disk before returning, so a read right after sees the new value.
        preferences.edit().putInt(IMAGE_EFFECT, effect).commit();
    }

    public String getSortOrder() {
        // "ImageCount" is the value returned until setSortOrder has stored one.
        return preferences.getString(SORT_ORDER, "ImageCount");
    }

    public void setSortOrder(String value) {
        this.preferences.edit().putString(SORT_ORDER, value).commit();
    }

    public String getProjectFolder() {
        return preferences.getString(PROJECT_FOLDER, AppPreferences.externalStorageDir + File.separator + "PhotoMovieMaker");
    }

    public void setProjectFolder(String folder) {
        this.preferences.edit().putString(PROJECT_FOLDER, folder).commit();
    }

    /**
     * The directory is created on every call when absent, so callers get a path they can write
     * into at once.
     */
    public String getExtractedPictureDirectory() {
        File extractedPictureDirectory = new File(getProjectFolder(), "ExtractedPicture");
        MediaUtils.ensureDirectory(extractedPictureDirectory);
        return extractedPictureDirectory.getAbsolutePath();
    }

    /**
     * Passing false gives the path without touching the file system, for example to check or clean
     * it.
     */
    public File getTempDirectory(boolean createDirectory) {
        File tempDirectory = new File(getProjectFolder(), "Temp");
        if (createDirectory) {
            MediaUtils.ensureDirectory(tempDirectory);
        }
        return tempDirectory;
    }

}
