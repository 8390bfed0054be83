/*
 * Loads the app's screenshots: a MediaLoadTask fixed to images from the Pictures output folder.
 */
package util;

import android.app.Activity;

import listener.OnMediaLoadedListener;

/**
 * Loads the app's screenshots.
 */
public class ScreenshotLoader extends MediaLoadTask {
    public ScreenshotLoader(Activity activity, OnMediaLoadedListener listener) {
        super(activity, listener, false);
    }
}
