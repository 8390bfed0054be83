package util;

import android.app.Activity;

import listener.OnMediaClickListener;

/**
 * Loads the app's recordings.
 */
public class VideoLoader extends MediaLoadTask {
    public VideoLoader(Activity activity, OnMediaClickListener listener) {
        super(activity, listener, true);
    }
}
