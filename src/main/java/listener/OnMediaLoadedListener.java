package listener;

import com.renberen.screenrecorder.model.MediaDetail;

import java.util.List;

/**
 * Receives the list a media loader read, on the UI thread.
 */
public interface OnMediaLoadedListener {
    void onLoadFinished(List<MediaDetail> list);
}
