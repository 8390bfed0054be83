/*
 * Queries the media store for the app's videos or images on a background thread and builds a list
 * with a header entry before each new day. start launches run on its own thread; run calls load
 * and posts the list to the UI thread. The listener is called only if cancel was not called before
 * the post runs. load filters on the output folder, using the relative path under scoped storage
 * and the absolute file path before it.
 */
package util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.renberen.screenrecorder.model.MediaDetail;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import listener.OnMediaLoadedListener;

/**
 * Reads the app's recordings or screenshots (its output folder) from the media store off the UI
 * thread, newest first, with a header row for each day, and hands the list to the listener on the
 * UI thread. A cancelled task hands nothing.
 */
public class MediaLoadTask implements Runnable {
    public final Activity activity;
    public final OnMediaLoadedListener listener;
    public final boolean isVideo;
    /**
     * It is volatile because cancel is called from the UI thread while the loader thread reads the
     * flag.
     */
    private volatile boolean cancelled;

    public MediaLoadTask(Activity activity, OnMediaLoadedListener listener, boolean isVideo) {
        this.activity = activity;
        this.listener = listener;
        this.isVideo = isVideo;
    }

    public MediaLoadTask start() {
        new Thread(this, "media-loader").start();
        return this;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        List<MediaDetail> list = load();
        activity.runOnUiThread(() -> {
            if (!cancelled) {
                listener.onLoadFinished(list);
            }
        });
    }

    public List<MediaDetail> load() {
        Uri collection = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection;
        String folder;
        if (StorageUtils.isScopedStorage()) {
            // The filter looks like Movies/<folder>% on the relative path.
            selection = MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?";
            folder = StorageUtils.getRelativePath(activity, isVideo) + "%";
        } else {
            selection = MediaStore.MediaColumns.DATA + " LIKE ?";
            // The filter looks like <absolute folder>/% on the file path.
            folder = StorageUtils.getOutputDirectory(activity, isVideo).getPath() + "/%";
        }
        List<MediaDetail> list = new ArrayList<>();
        DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String day = null;
        try (Cursor cursor = activity.getContentResolver().query(collection, null, selection, new String[]{folder},
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            // A null cursor gives an empty list. Cancelling stops reading early, and the partial
            // list is then dropped by the check in run.
            while (cursor != null && cursor.moveToNext() && !cancelled) {
                MediaDetail media = MediaDetail.from(cursor);
                String mediaDay = dayFormat.format(new Date(media.getDate()));
                // Rows come sorted newest first, so a new header is added each time the formatted
                // day changes from the previous row.
                if (!mediaDay.equals(day)) {
                    day = mediaDay;
                    list.add(MediaDetail.category(day));
                }
                list.add(media);
            }
        }
        return list;
    }
}
