/*
 * Fixes the base load task's third constructor argument to true and leaves all loading and
 * delivery to the base task.
 */
package util;

import android.app.Activity;

import listener.OnMediaLoadedListener;

/**
 * Loads the app's recordings.
 */
public class VideoLoader extends MediaLoadTask {
    public VideoLoader(Activity activity, OnMediaLoadedListener listener) {
        super(activity, listener, true);
    }
}
