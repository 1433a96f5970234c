/*
 * Stand-in for the device's own part around the app, done through Robolectric: storage mounted,
 * the storage permission granted as the user would, the media library stand-in installed, and the
 * converter service created and bound. The system runs a started service's commands;
 * runStartedServices() does that here.
 */
package com.elberio.photoslide.stubs;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.elberio.photoslide.ConverterService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class DeviceHost {

    private static Application application;
    private static ServiceController<ConverterService> converter;
    private static int startId = 0;

    public static void start(Application app) {
        application = app;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaScanner.install(app);
        Intent intent = new Intent(app, ConverterService.class);
        converter = Robolectric.buildService(ConverterService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConverterService.class),
                converter.get().onBind(intent));
    }

    /** Hands every intent the app passed to startService to the converter service, in order. */
    public static void runStartedServices() {
        ShadowApplication shadow = shadowOf(application);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            // Robolectric records bindService's intent here too; a device starts no command for it.
            if (!intent.hasExtra(ConverterService.EXTRA_COMMAND)) {
                continue;
            }
            converter.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
