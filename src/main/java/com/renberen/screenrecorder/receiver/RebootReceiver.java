package com.renberen.screenrecorder.receiver;

import android.content.Intent;

/**
 * Calls onTriggered when the device shuts down or reboots.
 */
public abstract class RebootReceiver extends ScreenOffReceiver {
    public RebootReceiver() {
        super(Intent.ACTION_SHUTDOWN, Intent.ACTION_REBOOT);
    }
}
