// Stand-in for the system's screen capture (a host service): what the consent screen hands the app
// when the user taps "Start now" (its result Intent) and the MediaProjection behind it, as
// Robolectric shadows that the start and tests register. Its virtual display mirrors a stand-in
// screen, one solid colour, into the Surface it is given, a frame every 100 ms until the display is
// released or the projection stopped. As on this SDK, a consent result serves one projection only.
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaProjectionManager.class)
public class ScreenCaptureStandIn {
    public static final String ACTION_CONSENT = "host.action.SCREEN_CAPTURE_CONSENT";
    public static final String EXTRA_TOKEN = "host.extra.PROJECTION_TOKEN";
    /** The colour of the stand-in screen. */
    public static final int SCREEN_COLOR = 0xFF2060A0;
    private static int nextToken;
    private static final Set<Integer> used = new HashSet<>();

    /** The consent screen's result when the user taps "Start now". */
    public static Intent startNow() {
        return new Intent().putExtra(EXTRA_TOKEN, ++nextToken);
    }

    /** The intent of the consent screen, which the test or the start answers with startNow(). */
    @Implementation
    protected Intent createScreenCaptureIntent() {
        return new Intent(ACTION_CONSENT);
    }

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null || !resultData.hasExtra(EXTRA_TOKEN)) {
            return null;
        }
        Context context = RuntimeEnvironment.getApplication();
        MediaProjection projection = Shadow.newInstance(MediaProjection.class,
                new Class<?>[]{Context.class, IMediaProjection.class, DisplayManager.class},
                new Object[]{context, null, context.getSystemService(DisplayManager.class)});
        Projection shadow = Shadow.extract(projection);
        shadow.context = context;
        shadow.reused = !used.add(resultData.getIntExtra(EXTRA_TOKEN, 0));
        return projection;
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        Context context;
        boolean reused;
        volatile boolean stopped;

        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            if (reused || stopped) {
                throw new SecurityException("Don't re-use the resultData to retrieve the same projection instance");
            }
            DisplayManager displayManager = context.getSystemService(DisplayManager.class);
            VirtualDisplay display = displayManager.createVirtualDisplay(name, width, height, dpi, surface, 0);
            int displayId = display.getDisplay().getDisplayId();
            Handler mirror = handler != null ? handler : new Handler(Looper.getMainLooper());
            mirror.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (stopped || displayManager.getDisplay(displayId) == null) {
                        return;
                    }
                    try {
                        Canvas canvas = surface.lockHardwareCanvas();
                        canvas.drawColor(SCREEN_COLOR);
                        surface.unlockCanvasAndPost(canvas);
                    } catch (RuntimeException e) {
                        // the consumer has not taken the last frame yet
                    }
                    mirror.postDelayed(this, 100);
                }
            }, 100);
            return display;
        }

        @Implementation
        protected void stop() {
            stopped = true;
        }
    }
}
