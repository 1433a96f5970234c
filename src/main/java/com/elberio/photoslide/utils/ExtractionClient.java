/*
 * Sends frame-grab requests for a video to ConverterService and delivers the results to the UI.
 * startExtraction sends at once when the binder is connected. Otherwise it stores the request and
 * binds, and onServiceConnected sends the request later. startGrab registers resultCallback on the
 * binder and starts the service with the command extras. Results arrive on a binder thread and are
 * posted to the main looper. There, the output file is scanned and shown by the remembered
 * activity, or a failure toast appears.
 */
package com.elberio.photoslide.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.elberio.photoslide.ConverterService;
import com.elberio.photoslide.ExtractorActivity;
import com.elberio.picextractor.R;

/**
 * Asks the converter service for the frame of a video at a given second. The service is bound
 * once and kept; each result comes back on the service's worker thread and is handed to the main
 * thread, where the picture is scanned and shown by the ExtractorActivity that asked last.
 */
public class ExtractionClient {

    /**
     * The single instance for the process, created by getInstance; it keeps the binding and the
     * callback for as long as the process lives.
     */
    private static ExtractionClient instance;

    private Context context;
    /**
     * The last ExtractorActivity passed to getInstance; results are shown there, and no preview is
     * shown while this is null.
     */
    private ExtractorActivity activity;
    private IConverter converter = null;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // The grab waiting for the service connection, if any
    private String pendingVideoPath = null;
    private int pendingSecond = 0;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            converter = IConverter.Stub.asInterface(service);
            // The pending grab is sent before pendingVideoPath is cleared. Only one request can
            // wait, which is the latest one from startExtraction.
            if (pendingVideoPath != null) {
                startGrab(pendingVideoPath, pendingSecond);
                pendingVideoPath = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once converter is null, the next startExtraction stores its request and binds again.
            converter = null;
        }
    };

    private IConverterResult.Stub resultCallback = new IConverterResult.Stub() {
        @Override
        public void onFinished(int command, int result, final String output) throws RemoteException {
            // Other commands report through this same callback interface; only grab-frame results
            // are handled here.
            if (command != ConverterService.COMMAND_GRAB_FRAME) {
                return;
            }
            // onFinished runs on a binder thread, so the media scan and the activity call are
            // posted to the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MediaUtils.scanMediaFile(context, output);
                    if (activity != null) {
                        activity.showPreview(output);
                    }
                }
            });
        }

        @Override
        public void onFailed(int command, String errorMessage) throws RemoteException {
            if (command != ConverterService.COMMAND_GRAB_FRAME) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MediaUtils.showToast(context, context.getString(R.string.error_grab_frame));
                }
            });
        }
    };

    private ExtractionClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The asking activity is remembered on every call, so the latest ExtractorActivity gets the
     * preview.
     */
    public static ExtractionClient getInstance(Context context) {
        if (instance == null) {
            instance = new ExtractionClient(context);
        }
        // A call from a context that is not an ExtractorActivity keeps the activity remembered
        // earlier.
        if (context instanceof ExtractorActivity) {
            instance.activity = (ExtractorActivity) context;
        }
        return instance;
    }

    /**
     * Registers the result callback, then starts the grab-frame command. The service reads the
     * image effect from the preferences itself.
     */
    private void startGrab(String videoPath, int second) {
        try {
            converter.registerCallback(resultCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(context, ConverterService.class);
        intent.putExtra(ConverterService.EXTRA_COMMAND, ConverterService.COMMAND_GRAB_FRAME);
        intent.putExtra(ConverterService.EXTRA_VIDEO_PATH, videoPath);
        intent.putExtra(ConverterService.EXTRA_SECOND, second);
        context.startService(intent);
    }

    /**
     * Grabs the frame at the given whole second. Until the service is connected the request waits
     * and is sent from onServiceConnected.
     */
    public void startExtraction(String videoPath, int second) {
        if (converter != null) {
            startGrab(videoPath, second);
        } else {
            pendingVideoPath = videoPath;
            pendingSecond = second;
            // Each call made while unconnected binds again and overwrites the pending path and
            // second. Only the last request is sent when the connection arrives.
            context.bindService(new Intent(context, ConverterService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }
}
