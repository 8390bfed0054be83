/*
 * Screenshot variant of MediaProjectionCreator: both callbacks send ScreenRecorderService an
 * intent with "extra_command" 6. The one after the permission prompt also carries the result code
 * and data, and each is posted on the main-thread handler after 500 ms.
 */
package com.renberen.screenrecorder.activity;

import android.content.Intent;

import com.renberen.screenrecorder.service.ScreenRecorderService;

public class ScreenCapture extends MediaProjectionCreator
{
    private void startCaptureService()
    {
        final Intent intent = new Intent(this,ScreenRecorderService.class);
        intent.putExtra("extra_command",6);
        startService(intent);
    }

    private void startCaptureWithData(Intent data, int resultCode)
    {
        final Intent intent = new Intent(this,ScreenRecorderService.class);
        intent.putExtra("extra_command",6);
        intent.putExtra("recorder_intent_data",data);
        intent.putExtra("recorder_intent_result",resultCode);
        startService(intent);
    }

    @Override
    public synchronized void startRecordingService()
    {
        // finishWithResult runs as soon as this returns, so the service is started only after the
        // activity has already begun finishing.
        postDelayed(()->startCaptureService(),500);
    }

    @Override
    public synchronized void startRecordingWithData(int resultCode, Intent data)
    {
        postDelayed(()->{startCaptureWithData(data,resultCode);},500);
    }
}
