/*
 * Recording variant of MediaProjectionCreator: with no prompt needed it sends "extra_command" 1 to
 * ScreenRecorderService at once, and after a granted prompt it sends 2 along with the projection
 * result code and data.
 */
package com.renberen.screenrecorder.activity;

import android.content.Intent;

import com.renberen.screenrecorder.service.ScreenRecorderService;

public class ScreenRecorder extends MediaProjectionCreator
{
    @Override
    public void startRecordingService()
    {
        final Intent intent = new Intent(this,ScreenRecorderService.class);
        intent.putExtra("extra_command",1);
        startService(intent);
    }

    @Override
    public void startRecordingWithData(int resultCode, Intent data)
    {
        final Intent intent = new Intent(this,ScreenRecorderService.class);
        intent.putExtra("extra_command",2);
        intent.putExtra("recorder_intent_data",data);
        intent.putExtra("recorder_intent_result",resultCode);
        startService(intent);
    }
}
