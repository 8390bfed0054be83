/*
 * Helpers for output locations, file names, media intents and durations, shared by the loader, the
 * dialogs and the recording code. The output folder name comes from the key_file_location setting,
 * or the app name when that is unset. Under scoped storage the folder is addressed by its relative
 * path; before that it is addressed by an absolute File. Intents are started through start, which
 * swallows a missing handler.
 */
package util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.renberen.screenrecorder.R;
import com.renberen.screenrecorder.model.MediaDetail;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Where recordings and screenshots are kept, and how they are opened and shared. The folder is
 * key_file_location (the app's name by default) under Movies for videos and Pictures for
 * screenshots.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * From Android 10 media is written through the media store.
     */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean supportsDeleteRequest() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    private static String getFolderName(Context context) {
        // Reads the folder name from preferences on every call, so a changed setting applies to
        // the next path built.
        return AppPreferences.getInstance(context).getString(context.getString(R.string.key_file_location), context.getString(R.string.app_name));
    }

    public static String getRelativePath(Context context, boolean isVideo) {
        // For example, Movies/<folder>, the form that RELATIVE_PATH queries match.
        return (isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/" + getFolderName(context);
    }

    public static File getOutputDirectory(Context context, boolean isVideo) {
        return new File(Environment.getExternalStoragePublicDirectory(isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), getFolderName(context));
    }

    public static String createFileName(boolean isVideo) {
        // Millisecond precision keeps two files made within the same second apart; Locale.US keeps
        // the digits ASCII.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return (isVideo ? "Record_" : "Screenshot_") + time + (isVideo ? ".mp4" : ".jpg");
    }

    /**
     * The video's length in milliseconds, 0 when it can't be read.
     */
    public static int getVideoDuration(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // A missing duration makes extractMetadata return null, and parseInt then throws
            // NumberFormatException, which is caught below like a bad data source.
            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // release runs on every path, including the early returns.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void openMedia(Context context, MediaDetail media) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(media.getUri(), media.getMimeType())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        start(context, intent);
    }

    public static void shareMedia(Context context, MediaDetail media) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(media.getMimeType())
                .putExtra(Intent.EXTRA_STREAM, media.getUri())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, Intent.createChooser(intent, context.getString(R.string.share_with)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void shareMediaList(Context context, List<MediaDetail> list) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (MediaDetail media : list) {
            uris.add(media.getUri());
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType(list.isEmpty() ? "*/*" : list.get(0).getMimeType())
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, Intent.createChooser(intent, context.getString(R.string.share_with)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Remembers that a save goes on in the background.
     */
    public static void setBackgroundSaving(Context context, boolean saving) {
        AppPreferences.getInstance(context).putBoolean("background_saving", saving);
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // For example, 3725000 ms gives 1:02:05.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        // For example, 65000 ms gives 1:05; durations under a second give 0:00.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
