package util;

import android.app.Activity;

import listener.OnMediaClickListener;

/**
 * Loads the app's screenshots.
 */
public class ScreenshotLoader extends MediaLoadTask {
    public ScreenshotLoader(Activity activity, OnMediaClickListener listener) {
        super(activity, listener, false);
    }
}
