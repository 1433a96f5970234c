package com.elberio.photoslide;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.elberio.photoslide.utils.AppPreferences;
import com.elberio.photoslide.utils.IConverter;
import com.elberio.photoslide.utils.IConverterResult;
import com.elberio.photoslide.utils.MediaUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs ffmpeg commands one at a time on a single worker thread. Commands arrive through
 * startService intents; clients bind to read the progress and register the callback that receives
 * each command's result, from the worker thread.
 */
public class ConverterService extends Service {

    public static final String EXTRA_COMMAND = "EXTRA_COMMAND";
    public static final int COMMAND_SLIDESHOW = 1;
    public static final int COMMAND_GRAB_FRAME = 2;
    public static final String EXTRA_IMAGES = "EXTRA_IMAGES";
    public static final String EXTRA_AUDIO = "EXTRA_AUDIO";
    public static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";
    public static final String EXTRA_SECOND = "EXTRA_SECOND";

    /** Every photo is shown this long in the slideshow. */
    public static final int SECONDS_PER_PHOTO = 3;
    private static final int VIDEO_WIDTH = 640;
    private static final int VIDEO_HEIGHT = 480;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile IConverterResult converterResult = null;
    /** Commands started and not yet ended, the waiting ones included. */
    private volatile int pendingCommands = 0;
    private volatile int progress = 0;
    private int totalSeconds = 0;

    private final IConverter.Stub binder = new IConverter.Stub() {
        @Override
        public int getProgress() throws RemoteException {
            return progress;
        }

        @Override
        public void registerCallback(IConverterResult result) throws RemoteException {
            converterResult = result;
        }

        @Override
        public boolean isConverting() throws RemoteException {
            return pendingCommands > 0;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // An intent without a command does nothing.
        if (intent != null && intent.hasExtra(EXTRA_COMMAND)) {
            synchronized (this) {
                pendingCommands++;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    int command = intent.getIntExtra(EXTRA_COMMAND, 0);
                    String output = null;
                    String error = null;
                    progress = 0;
                    try {
                        if (command == COMMAND_SLIDESHOW) {
                            output = makeSlideshow(intent.getStringArrayListExtra(EXTRA_IMAGES), intent.getStringExtra(EXTRA_AUDIO));
                        } else if (command == COMMAND_GRAB_FRAME) {
                            output = grabFrame(intent.getStringExtra(EXTRA_VIDEO_PATH), intent.getIntExtra(EXTRA_SECOND, 0));
                        }
                    } catch (Exception e) {
                        error = e.getMessage();
                    }
                    // Done before the result goes out, so the client sees isConverting() false.
                    synchronized (ConverterService.this) {
                        pendingCommands--;
                    }
                    reportResult(command, output, error);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Each photo is looped for SECONDS_PER_PHOTO, fitted into VIDEO_WIDTH x VIDEO_HEIGHT with black
     * bars, and the pieces are joined in order. The music, if any, is cut where the photos end.
     * ffmpeg writes into the temp folder; only a finished video is moved into the project folder.
     */
    private String makeSlideshow(ArrayList<String> images, String audioPath) throws Exception {
        AppPreferences preferences = AppPreferences.getInstance(this);
        File projectFolder = new File(preferences.getProjectFolder());
        MediaUtils.ensureDirectory(projectFolder);
        File outputFile = newFile(projectFolder, "Slideshow_", ".mp4");
        File tempFile = new File(preferences.getTempDirectory(true), outputFile.getName());

        List<String> args = new ArrayList<>();
        StringBuilder filter = new StringBuilder();
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < images.size(); i++) {
            args.add("-loop");
            args.add("1");
            args.add("-t");
            args.add("" + SECONDS_PER_PHOTO);
            args.add("-i");
            args.add(images.get(i));
            filter.append("[" + i + ":v]scale=" + VIDEO_WIDTH + ":" + VIDEO_HEIGHT + ":force_original_aspect_ratio=decrease,pad="
                    + VIDEO_WIDTH + ":" + VIDEO_HEIGHT + ":(ow-iw)/2:(oh-ih)/2,setsar=1,format=yuv420p[v" + i + "];");
            joined.append("[v" + i + "]");
        }
        filter.append(joined).append("concat=n=" + images.size() + ":v=1:a=0[v]");
        if (audioPath != null) {
            args.add("-i");
            args.add(audioPath);
        }
        args.add("-filter_complex");
        args.add(filter.toString());
        args.add("-map");
        args.add("[v]");
        if (audioPath != null) {
            args.add("-map");
            args.add(images.size() + ":a");
            args.add("-c:a");
            args.add("aac");
        }
        args.add("-c:v");
        args.add("libx264");
        args.add("-pix_fmt");
        args.add("yuv420p");
        args.add("-t");
        args.add("" + images.size() * SECONDS_PER_PHOTO);
        args.add(tempFile.getAbsolutePath());

        // The length is known, so the inputs' own "Duration:" lines are not read.
        totalSeconds = images.size() * SECONDS_PER_PHOTO;
        try {
            runFfmpeg(args);
        } catch (Exception e) {
            MediaUtils.deleteFile(tempFile.getAbsolutePath());
            throw e;
        }
        if (!tempFile.renameTo(outputFile)) {
            throw new Exception("Cannot move " + tempFile + " to " + outputFile);
        }
        MediaUtils.scanMediaFile(this, outputFile.getAbsolutePath());
        return outputFile.getAbsolutePath();
    }

    /**
     * Writes the frame at the given second as a JPEG into the extracted picture folder, with the
     * chosen image effect when there is one.
     */
    private String grabFrame(String videoPath, int second) throws Exception {
        AppPreferences preferences = AppPreferences.getInstance(this);
        File outputFile = newFile(new File(preferences.getExtractedPictureDirectory()), "Picture_", ".jpg");
        String effect = MediaUtils.getFfmpegFilter(preferences.getImageEffect());

        List<String> args = new ArrayList<>();
        args.add("-ss");
        args.add("" + second);
        args.add("-i");
        args.add(videoPath);
        args.add("-frames:v");
        args.add("1");
        if (!TextUtils.isEmpty(effect)) {
            args.add("-vf");
            args.add(effect);
        }
        args.add(outputFile.getAbsolutePath());

        // The video's "Duration:" line gives the length.
        totalSeconds = 0;
        String lastLine = runFfmpeg(args);
        // A second past the end gives no picture, though ffmpeg ends well.
        if (!outputFile.exists()) {
            throw new Exception(lastLine);
        }
        return outputFile.getAbsolutePath();
    }

    /** A name not yet taken in the folder, from the current time. */
    private static File newFile(File folder, String prefix, String extension) {
        String name = prefix + System.currentTimeMillis();
        File file = new File(folder, name + extension);
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, name + "_" + i + extension);
        }
        return file;
    }

    /**
     * Runs ffmpeg and follows its output for the progress. Returns its last output line; when it
     * fails, throws that line.
     */
    private String runFfmpeg(List<String> args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-y");
        command.addAll(args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // ffmpeg ends its progress lines with '\r', which readLine also takes as a line end.
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String lastLine = "";
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().length() > 0) {
                lastLine = line.trim();
            }
            readProgress(line);
        }
        reader.close();
        if (process.waitFor() != 0) {
            throw new Exception(lastLine);
        }
        progress = 100;
        return lastLine;
    }

    /**
     * "  Duration: 00:00:09.00, start: ..." gives the length and "... time=00:00:05.12 ..." the
     * position, both in whole seconds: here 55 percent.
     */
    void readProgress(String line) {
        if (totalSeconds == 0 && line.contains("Duration:")) {
            totalSeconds = MediaUtils.parseDurationToSeconds(wholeSeconds(MediaUtils.substringBetween(line, "Duration: ", ",")));
        } else if (totalSeconds > 0 && line.contains("time=")) {
            int seconds = MediaUtils.parseDurationToSeconds(wholeSeconds(MediaUtils.substringBetween(line, "time=", " ")));
            progress = Math.min(100, seconds * 100 / totalSeconds);
        }
    }

    /** parseDurationToSeconds takes whole seconds, so "00:00:05.12" is cut to "00:00:05". */
    private static String wholeSeconds(String time) {
        int dot = time.indexOf('.');
        return dot >= 0 ? time.substring(0, dot) : time;
    }

    /** Tells the registered callback, if any, how the command ended. */
    private void reportResult(int command, String output, String error) {
        IConverterResult result = converterResult;
        if (result != null) {
            try {
                if (output != null) {
                    result.onFinished(command, 0, output);
                } else {
                    result.onFailed(command, error);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
