/*
 * Stores the application context in a static field when the app process starts, so code without
 * its own Context can get one through getAppContext.
 */
package com.elberio.photoslide;

import android.app.Application;
import android.content.Context;

public class PhotoSlideApp extends Application {

    private static Context appContext;

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

}
