/*
 * Links the recorder service to the UI parts that follow its state. notifyStateChanged sends a
 * broadcast, and each registered subclass then reads the service's current state and calls the
 * matching callback. The broadcast carries no data, so the service's static state must be updated
 * before it is sent.
 */
package com.renberen.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.renberen.screenrecorder.service.ScreenRecorderService;

/**
 * Told by the service of each change of the recording state; calls the callback of the state the
 * service is in.
 */
public abstract class RecordingReceiver extends BroadcastReceiver {
    public static final String ACTION_STATE_CHANGED = "com.renberen.screenrecorder.RECORDING_STATE_CHANGED";

    public static void notifyStateChanged(Context context) {
        // setPackage limits delivery to this app.
        context.sendBroadcast(new Intent(ACTION_STATE_CHANGED).setPackage(context.getPackageName()));
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a receiver for a non-system broadcast must say whether other apps
            // may reach it; this one is not exported.
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // was not registered
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Recording is tested before paused, so if both report true the started callback runs.
        if (ScreenRecorderService.isRecording()) {
            onRecordingStarted();
        } else if (ScreenRecorderService.isPaused()) {
            onRecordingPaused();
        } else {
            onRecordingStopped();
        }
    }

    public abstract void onRecordingStarted();

    public abstract void onRecordingPaused();

    public abstract void onRecordingStopped();
}
