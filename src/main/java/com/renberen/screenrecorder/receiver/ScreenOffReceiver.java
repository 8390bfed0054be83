/*
 * Turns a set of system broadcasts into one onTriggered call. The default is the screen turning
 * off, and subclasses such as RebootReceiver pass their own actions. register must come before
 * events can arrive, and unregister may be called even when register never was.
 */
package com.renberen.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Calls onTriggered when the screen turns off.
 */
public abstract class ScreenOffReceiver extends BroadcastReceiver {
    private final String[] actions;

    public ScreenOffReceiver() {
        this(Intent.ACTION_SCREEN_OFF);
    }

    protected ScreenOffReceiver(String... actions) {
        this.actions = actions;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        context.registerReceiver(this, filter);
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
        // The action isn't checked, so every action in the filter is handled alike.
        onTriggered(context);
    }

    public abstract void onTriggered(Context context);
}
