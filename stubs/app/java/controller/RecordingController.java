// Stand-in for the store's billing flow that removes the ads (billing is a service this project
// does not rebuild): a purchase answers unpaid. Only a test's own call to answerPaid changes that.
package controller;

import android.app.Activity;

public class RecordingController {
    public interface RecordingStateListener {
        /** The purchase went through. */
        void onRecordingStarted();

        /** No purchase. */
        void onRecordingStopped();
    }

    private static boolean paid;
    private RecordingStateListener listener;

    public RecordingController(Activity activity, RecordingStateListener listener) {
        this.listener = listener;
    }

    /** For tests alone. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public void launch() {
        if (listener == null) {
            return;
        }
        if (paid) {
            listener.onRecordingStarted();
        } else {
            listener.onRecordingStopped();
        }
    }

    public void release() {
        listener = null;
    }
}
