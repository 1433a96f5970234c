/*
 * Checks and requests the external storage write permission for an activity.
 * requestStoragePermission asks the system for it, first showing a dialog with the caller's
 * rationale when the system says an explanation is due. The activity receives the answer under the
 * given request code, and isGranted reads the result array passed back to it. hasStoragePermission
 * checks the current grant without asking.
 */
package com.elberio.photoslide.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.elberio.picextractor.R;

public final class PermissionUtils {

    public static void requestStoragePermission(final Activity activity, final int requestCode, String rationale) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        requestPermission(activity, permission, requestCode, rationale);
    }

    /**
     * The request code is passed through unchanged, so the activity's result callback can tell
     * this request apart from others.
     */
    private static void requestPermission(final Activity activity, final String permission, final int requestCode, String rationale) {
        // The system returns true here after the user has refused once without choosing never to
        // be asked again; the rationale is shown before asking again in that case.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.permission_title)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The system request is sent only when the user presses OK in the
                            // dialog; the dialog sets no other button, so any other way of closing
                            // it sends no request.
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public static boolean hasStoragePermission(Context context) {
        return checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static boolean checkPermission(Context context, String permission) {
        // Compares the current grant state to PERMISSION_GRANTED, and any other state counts as
        // not granted.
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGranted(int[] grantResults) {
        // Looks only at the first result, which is enough for the single permission this class
        // requests; an empty array, given when the request was cancelled, counts as not granted.
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

}
