/*
 * Static helpers for media handling: formatting durations, timestamps and file sizes, parsing
 * h:m:s strings, reading and deleting MediaStore rows, resolving URIs to paths and checking free
 * space. Further helpers load images into views with Glide and map an effect number to an FFmpeg
 * video filter string. The methods share no state. The space check and the default project folder
 * in AppPreferences both use AppPreferences.externalStorageDir. Several methods catch every
 * exception and fall back to a default value instead of reporting the error.
 */
package com.elberio.photoslide.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaUtils {

    /**
     * Adds a leading zero only to single-digit values, so 5 becomes "05" and 123 stays "123".
     */
    private static String padTwoDigits(long value) {
        String str = "" + value;
        if (str.length() < 2) {
            return "0" + value;
        } else {
            return "" + value;
        }
    }

    /**
     * Splits whole seconds into hours, minutes and seconds and shows hours only when non-zero, for
     * example 3725000 ms gives 3725 s, then 1 h, 2 min, 5 s, and finally "1:02:05". Under one
     * second the result is "00:00", and a remainder under one second is dropped.
     */
    public static String formatDuration(long milliseconds) {
        String result = "00:00";
        try {
            if (milliseconds < 1000) {
                result = "00:00";
            } else {
                long sec = milliseconds / 1000;
                long hour = sec / 3600;
                long min = (sec - 3600 * hour) / 60;
                long second = sec - (3600 * hour + 60 * min);
                if (hour == 0) {
                    result = padTwoDigits(min) + ":" + padTwoDigits(second);
                } else {
                    result = hour + ":" + padTwoDigits(min) + ":" + padTwoDigits(second);
                }
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Always includes hours and three-digit milliseconds, for example 3723045 gives
     * "01:02:03.045". Hours are not wrapped, so 100 hours shows as "100".
     */
    public static String formatTimestamp(final long timestamp) {
        long milliseconds = timestamp % 1000;
        long totalSeconds = timestamp / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        String formattedHoursString = String.valueOf(hours);
        String formattedMinutesString = String.valueOf(minutes);
        String formattedSecondsString = String.valueOf(seconds);
        String formattedMillisecondsString = String.valueOf(milliseconds);

        if (formattedHoursString.length() == 1) {
            formattedHoursString = "0" + formattedHoursString;
        }

        if (formattedMinutesString.length() == 1) {
            formattedMinutesString = "0" + formattedMinutesString;
        }

        if (formattedSecondsString.length() == 1) {
            formattedSecondsString = "0" + formattedSecondsString;
        }

        if (formattedMillisecondsString.length() == 1) {
            formattedMillisecondsString = "00" + formattedMillisecondsString;
        } else if (formattedMillisecondsString.length() == 2) {
            formattedMillisecondsString = "0" + formattedMillisecondsString;
        }

        return formattedHoursString + ":" + formattedMinutesString + ":" + formattedSecondsString + "." + formattedMillisecondsString;
    }

    /**
     * Broadcasts a scan request for one file so the media provider indexes it and gallery apps can
     * list it.
     */
    public static void scanMediaFile(Context context, String filePath) {
        File file = new File(filePath);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * Shows the largest unit whose value exceeds 1024 and cuts off the decimals, for example
     * 1536000 bytes gives 1500 KB, then 1.46 MB, then "1 MB". Exactly 1024 KB stays "1024 KB"
     * because the comparison is strict.
     */
    public static String formatFileSize(long size) {
        // whole kilobytes, the remainder is dropped before the comparison
        double kb = size / 1024;
        String result;
        if (kb > 1024) {
            double mb = kb / 1024;
            if (mb > 1024) {
                double gb = mb / 1024;
                result = String.valueOf(gb).split("\\.")[0] + " GB";
            } else {
                result = String.valueOf(mb).split("\\.")[0] + " MB";
            }
        } else {
            result = String.valueOf(kb).split("\\.")[0] + " KB";
        }
        return result;
    }

    /**
     * Reports space only when free megabytes exceed twice the request, for example a request for
     * 100 MB needs more than 200 MB free. If StatFs throws, the method answers true.
     */
    public static boolean hasEnoughSpace(final int requiredSpaceMB) {
        boolean hasEnoughSpace = true;
        try {
            StatFs stat = new StatFs(AppPreferences.externalStorageDir);

            // The long casts keep the block-size times block-count product from overflowing int on
            // large volumes.
            long bytesAvailable = ((long)stat.getBlockSize() * (long)stat.getAvailableBlocks());
            long megAvailable = bytesAvailable / (1024 * 1024);

            if (megAvailable <= requiredSpaceMB * 2) {
                hasEnoughSpace = false;
            }
        } catch (Exception e) {
            // ignore
        }
        return hasEnoughSpace;
    }

    // Parses "h:m:s" into a number of seconds
    public static int parseDurationToSeconds(String duration) {
        int seconds = 0;
        try {
            duration = duration.trim();
            if (duration.length() == 0) {
                return 0;
            }

            String[] sliced = duration.split(":");
            if (sliced.length >= 3) {
                seconds = Integer.parseInt(sliced[2]) + (60 * 60 * Integer.parseInt(sliced[0])) + (60 * Integer.parseInt(sliced[1]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return seconds;
    }

    public static String sanitizeFileName(final String fileName) {
        // The characters / : ? * " < > | each become an underscore; backslash is not in the set.
        return fileName.replaceAll("[\\/:?*\"<>|]", "_");
    }

    public static void deleteVideoFromMediaStore(final Context context, final String filePath) {
        try {
            // Removes every video row whose _data column equals the path exactly; errors are
            // swallowed, so a failed delete gives no signal.
            context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{filePath});
        } catch (Exception e) {
            // ignore
        }
    }

    public static void deleteImageFromMediaStore(final Context context, final String filePath) {
        try {
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{filePath});
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Content URIs are resolved through the DATA column, and any other scheme returns the URI path
     * as is. A null URI, or a query with no cursor or no row, gives null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String result = null;
        if (uri != null) {
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                // Only the DATA column is requested, so getString(0) reads it.
                Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Files.FileColumns.DATA},
                        null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(0);
                    }
                    // The cursor is closed whether or not a row was found.
                    cursor.close();
                }
            } else {
                result = uri.getPath();
            }
        }
        return result;
    }

    /**
     * Returns the text between the first start and the next end after it, for example ("a[b]",
     * "[", "]") gives "b". A start found at position 0 counts as missing and gives "", as does a
     * missing end.
     */
    public static String substringBetween(String text, String start, String end) {
        int index = text.indexOf(start, 0);
        if (index <= 0) {
            return "";
        } else {
            int startIndex = index + start.length();
            int endIndex = text.indexOf(end, startIndex);
            if (endIndex > 0) {
                return text.substring(startIndex, endIndex);
            } else {
                return "";
            }
        }
    }

    public static boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        return extStorageState.equals(Environment.MEDIA_MOUNTED);
    }

    public static void deleteFile(final String filePath) {
        File file = new File(filePath);
        file.delete();
    }

    public static void ensureDirectory(File path) {
        if (!path.exists()) {
            path.mkdirs();
        }
    }

    public static void showToast(final Context context, final String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The product is truncated rather than rounded, for example 3 dp at density 1.5 gives 4.5 and
     * becomes 4.
     */
    public static int dpToPx(final Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Looks up the video by its exact file path and returns its size and duration as strings under
     * the keys "_size" and "duration", or null when no row matches.
     */
    public static Map<String, String> getVideoInfo(Context context, String fileName) {
        Map<String, String> result = null;
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DURATION },
                MediaStore.Video.VideoColumns.DATA + "=?", new String[] { fileName }, null);
        if (cursor.moveToFirst()) {
            result = new HashMap<>();
            result.put("_size", cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE)));
            result.put("duration", cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)));
        }
        cursor.close();
        return result;
    }

    /**
     * Skipping the disk cache makes Glide decode the file again on each load, so a file rewritten
     * at the same path shows its new content. The placeholder is shown while loading, on error and
     * for a null name. The image is center-cropped to fill the view.
     */
    public static void loadImage(final Context context, final String fileName, final int placeholder, final ImageView target) {
        Glide.with(context)
                .load(fileName)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(placeholder)
                .centerCrop()
                .dontAnimate()
                .error(placeholder)
                .fallback(placeholder)
                .into(target);
    }

    /**
     * Same as loadImage except that no centerCrop is applied, so the view's own scale type decides
     * the fit.
     */
    public static void loadThumbnail(final Context context, final String fileName, final int placeholder, final ImageView target) {
        Glide.with(context)
                .load(fileName)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(placeholder)
                .dontAnimate()
                .error(placeholder)
                .fallback(placeholder)
                .into(target);

    }

    /**
     * Returns the text after the last dot, for example "clip.mp4" gives "mp4"; ".hidden" and
     * "name." give "" because a dot at the start or end does not count.
     */
    public static String getFileExtension(String file) {
        String result = "";
        int index = file.lastIndexOf(".");
        if (index > 0 && index < file.length() - 1) {
            result = file.substring(index + 1);
        }
        return result;
    }

    /**
     * Maps effect numbers 1 to 12 to FFmpeg filter expressions; 0 and any other number give "",
     * meaning no filter.
     */
    public static String getFfmpegFilter(int filterNo) {
        String videoFilter;
        switch (filterNo) {
            case 1:
                videoFilter = "curves=preset=cross_process";
                break;
            case 2:
                videoFilter = "hflip";
                break;
            case 3:
                videoFilter = "lutyuv='y=2*val'";
                break;
            case 4:
                videoFilter = "lutyuv='u=128:v=128'";
                break;
            case 5:
                videoFilter = "negate=negate_alpha=1";
                break;
            case 6:
                videoFilter = "edgedetect=low=0.1:high=0.4";
                break;
            case 7:
                videoFilter = "swapuv";
                break;
            case 8:
                videoFilter = "tile=2x2";
                break;
            case 9:
                videoFilter = "unsharp=7:7:-2:7:7:-2";
                break;
            case 10:
                videoFilter = "unsharp=luma_msize_x=7:luma_msize_y=7:luma_amount=2.5";
                break;
            case 11:
                videoFilter = "vignette='PI/4+random(1)*PI/50':eval=frame";
                break;
            case 12:
                videoFilter = "curves=preset=vintage";
                break;
            default:
                videoFilter = "";
                break;
        }
        return videoFilter;
    }
}
