/*
 * The start (see README): stands in for the device launching the app. Robolectric starts the
 * manifest's launcher activity with storage mounted, the storage permission granted, the media
 * library stand-in filled from the folder given as -Dmedia=..., and the converter service bound;
 * then it prints what the screen shows and saves a screenshot to target/start-screen.png (on x86_64,
 * where Robolectric has native graphics; the pom turns them on for this run only).
 * Run only on request (-Dtest=StartApp); the normal test run leaves it out.
 */
package com.elberio.photoslide.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Unlike a device launch, the launcher activity is resolved through the package manager and driven
 * synchronously by Robolectric's setup() through create, start and resume; the text dump then
 * walks the view tree, skipping any view that is not VISIBLE along with its children, and the
 * screenshot is drawn only when robolectric.graphicsMode is NATIVE.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        DeviceHost.start(application);
        String media = System.getProperty("media");
        if (media != null && !media.isEmpty()) {
            System.out.println("Media library: " + MediaScanner.scanFolder(new File(media)) + " files scanned from " + media);
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
        String launcher = application.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        launch.setClassName(application, launcher);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();

        System.out.println("Screen: " + launcher);
        System.out.println("Title: " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView(), "  ");
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }

        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("Screenshot: none, Robolectric has no native graphics on this machine");
            return;
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File screenshot = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
