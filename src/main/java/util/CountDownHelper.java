/*
 * Shows a numeric countdown on a TextView, one step a second on the main thread, and then runs an
 * action. start resets the remaining count and cancels any countdown already running. tick shows
 * the number, decrements it and reposts itself until it reaches zero. For example, count 3 shows
 * 3, 2 and 1, and runs the action about three seconds after start.
 */
package util;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * Counts down once a second on the TextView, then runs the action.
 */
public class CountDownHelper {
    private final TextView textView;
    private final Runnable action;
    /**
     * Ticks run on the main looper, so the TextView is updated on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int count = 3;
    private int remaining;

    public CountDownHelper(TextView textView, Runnable action) {
        this.textView = textView;
        this.action = action;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void start() {
        // Cancelling first prevents a second start from leaving two tick chains running.
        cancel();
        remaining = count;
        tick();
    }

    public void cancel() {
        // A null token removes every pending tick this private handler holds.
        handler.removeCallbacksAndMessages(null);
    }

    private void tick() {
        // A count of 0 or less runs the action immediately and synchronously.
        if (remaining <= 0) {
            action.run();
            return;
        }
        textView.setText(String.valueOf(remaining));
        remaining--;
        handler.postDelayed(this::tick, 1000);
    }
}
