package com.renberen.screenrecorder.activity;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renberen.screenrecorder.R;
import com.renberen.screenrecorder.service.ScreenRecorderService;

/**
 * Base for activities that ask for screen-capture consent and then hand off to
 * ScreenRecorderService. Subclasses choose the command sent in each case.
 */
public abstract class MediaProjectionCreator extends AppCompatActivity
{

    /**
     * Bound to the main looper, so posted work runs on the UI thread even after this activity has
     * finished.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public abstract void startRecordingWithData(int resultCode, Intent data);

    public abstract void startRecordingService();

    /**
     * Create the intent that starts the given <b>MediaProjectionCreator</b>
     * in a new, cleared task without an animation.
     *
     * @param context Application context
     * @return Intent The intent of the {@link MediaProjectionCreator}
     */
    public static Intent createIntent(@NonNull Context context, Class<? extends MediaProjectionCreator> clazz)
    {
        final Intent intent = new Intent(context, clazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Handle the result.<br/>
     * If the user grant the permission, pass the data to
     * the sub class to control the service. Finish this activity finally.<br/>
     * Otherwise finish the activity with message.
     */
    private void handleResult(ActivityResult result)
    {
        // Any result other than RESULT_CANCELED is passed to the subclass as is, together with its
        // data.
        final int resultCode = result.getResultCode();
        final Intent data = result.getData();
        // A cancelled result means the permission was denied
        if (resultCode == RESULT_CANCELED)
        {
            Toast.makeText(this, R.string.msg_permission_denied, Toast.LENGTH_SHORT).show();
            finishWithResult(false);
        }
        else
        {
            startRecordingWithData(resultCode, data);
            finishWithResult(true);
        }
    }
    
    public void postDelayed(Runnable runnable, long delayMillis){
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Complete this activity without a transition animation.
     *
     * @param success RESULT_OK if we can pass valid data to the service
     */
    public final void finishWithResult(boolean success)
    {
        // The result is set before finish so the caller receives it. overridePendingTransition(0,
        // 0) after finish suppresses the exit animation.
        setResult(success ? RESULT_OK : RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // close other system dialogs/windows
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // If the recording is already running, just start the recording service directly
        if (ScreenRecorderService.isIdle())
        {
            final MediaProjectionManager manager =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // A missing projection manager ends as a failure, with no message shown.
            if (manager != null)
            {
                // registerForActivityResult must be called before the activity is started; calling
                // it in onCreate meets that. A recreated activity gets the first request's result
                // and does not ask again.
                ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleResult(result));
                if (savedInstanceState == null)
                {
                    launcher.launch(manager.createScreenCaptureIntent());
                }
            }
            else
            {
                finishWithResult(false);
            }
        }
        else
        {
            startRecordingService();
            // Finishes right away; work a subclass posts to the handler still runs afterwards on
            // the main looper.
            finishWithResult(true);
        }
    }
}
