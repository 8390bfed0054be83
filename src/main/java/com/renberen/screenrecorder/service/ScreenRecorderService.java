/*
 * Runs a started service that records the screen to MP4 through MediaProjection and MediaRecorder,
 * takes one-frame screenshots through an ImageReader, and keeps a foreground notification and
 * draggable overlay controls in step with a static recording state. Commands arrive as integer
 * "extra_command" extras in onStartCommand, sent by notification buttons, the floating widget,
 * shake gestures and other components, and each branch checks state and storage permission before
 * it starts, pauses, resumes or stops recording or captures a screenshot. Every state change sets
 * recordingState and then refreshes both the notification and the widget, so they read the same
 * value. Virtual-display callbacks and projection teardown run on a private looper thread created
 * in onCreate.
 */
package com.renberen.screenrecorder.service;

import util.AppPreferences;
import util.CountDownHelper;
import util.ShakeDetector;
import util.StorageUtils;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.renberen.cameraview.CameraView;
import com.renberen.screenrecorder.R;
import com.renberen.screenrecorder.activity.MainActivity;
import com.renberen.screenrecorder.activity.MediaActionDialog;
import com.renberen.screenrecorder.activity.MediaProjectionCreator;
import com.renberen.screenrecorder.activity.ScreenCapture;
import com.renberen.screenrecorder.activity.ScreenRecorder;
import com.renberen.screenrecorder.model.MediaDetail;
import com.renberen.screenrecorder.receiver.RebootReceiver;
import com.renberen.screenrecorder.receiver.RecordingReceiver;
import com.renberen.screenrecorder.receiver.ScreenOffReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import permission.PermissionHelper;

/**
 * Registers itself as a preference listener in onCreate and unregisters in onDestroy, so
 * onSharedPreferenceChanged only fires while the service is alive and can show or hide the widget
 * and shake detector at runtime.
 */
public class ScreenRecorderService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    // 1 = idle, 2 = recording, 3 = paused
    public static int recordingState = 1;

    /**
     * The three system-service fields are filled lazily by their getters, so code should call
     * getProjectionManager, getNotificationManager and getWindowManager rather than read them
     * directly.
     */
    public MediaProjectionManager projectionManager;
    public NotificationManager notificationManager;
    public WindowManager windowManager;
    /**
     * Set in startRecording and cleared in releaseProjection; a screenshot taken during recording
     * reuses mediaProjection but creates its own local display.
     */
    public VirtualDisplay virtualDisplay;
    public MediaProjection mediaProjection;
    /**
     * Open only while a scoped-storage recording is in progress; stopRecording or
     * onRecordingFailed closes it and sets it back to null.
     */
    public ParcelFileDescriptor parcelFd;
    public MediaRecorder mediaRecorder;
    /**
     * Describes the current recording's output; screenshots build their own local MediaDetail so
     * they never replace this one mid-recording.
     */
    public MediaDetail mediaDetail;
    public ShakeDetector shakeDetector;
    /**
     * Bound to the looper thread started in onCreate; it receives virtual-display callbacks,
     * ImageReader frames and the posted projection release.
     */
    public Handler handler;
    /**
     * A single RemoteViews that updateNotificationView edits in place and then reposts, so every
     * notification shows the latest button layout.
     */
    public RemoteViews notificationView;
    /**
     * Each overlay view is inflated once and reused; removing it from the window keeps the
     * instance so the next show re-adds the same view with its listeners.
     */
    public View floatingView, countDownView, cameraFloatView;
    /**
     * Holds the pending countdown so a later start command, or a start without countdown, can
     * cancel it before it fires a second recording.
     */
    public CountDownHelper countDown;
    /**
     * Created on first show and kept afterwards; the x and y of the widget and camera params are
     * what removeFloatingView persists.
     */
    public WindowManager.LayoutParams widgetParams, countDownParams, cameraParams;
    public LinearLayout actionLayout;
    public ImageView recordButton, stopButton, pauseButton;
    public CameraView cameraView;
    /**
     * isForeground decides whether a notification update can use notify or must first call
     * startForeground; channelCreated stops buildNotification from re-registering the channel in
     * this instance.
     */
    public boolean isForeground, channelCreated;

    /**
     * The three predicates compare the shared state with the codes listed above recordingState;
     * any code other than 1, 2 or 3 makes all three false.
     */
    public static boolean isPaused() {
        return recordingState == 3;
    }

    public static boolean isRecording() {
        return recordingState == 2;
    }

    public static boolean isIdle() {
        return recordingState == 1;
    }

    /**
     * Sends command 7 through startService, which also creates the service if it is not running;
     * the command then re-shows the widget only if the show-floating-button preference is on.
     */
    public static void sendShowFloatingButton(Context context) {
        context.startService(new Intent(context, ScreenRecorderService.class)
                .putExtra("extra_command", 7));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only; callers talk to it with intents carrying "extra_command",
        // never through a binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before any overlay is shown so a preference change made during startup is
        // still delivered.
        AppPreferences.getInstance(this).registerListener(this);

        // A dedicated thread gets its own looper; the handler is assigned on that thread once it
        // runs, not synchronously in onCreate.
        new Thread() {
            @Override
            public void run() {
                // Looper.prepare must come before new Handler(), because the no-argument
                // constructor binds to the calling thread's looper.
                Looper.prepare();
                handler = new Handler();
                Looper.loop();
            }
        }.start();

        notificationView = new RemoteViews(getPackageName(), R.layout.notification_remote_view);
        // The gallery button opens MainActivity on a cleared task so it replaces any existing app
        // stack instead of stacking on it.
        notificationView.setOnClickPendingIntent(R.id.btn_gallery, PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION), PendingIntent.FLAG_UPDATE_CURRENT));
        // The screenshot button starts ScreenCapture through MediaProjectionCreator rather than
        // sending command 6 directly.
        notificationView.setOnClickPendingIntent(R.id.btn_screenshot, PendingIntent.getActivity(this, 0,
                MediaProjectionCreator.createIntent(this, ScreenCapture.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // Close, stop and pause map to commands 4, 1 and 3; createActionIntent uses the command as
        // request code so these PendingIntents stay distinct.
        notificationView.setOnClickPendingIntent(R.id.btn_close, createActionIntent(4));
        notificationView.setOnClickPendingIntent(R.id.btn_stop, createActionIntent(1));
        notificationView.setOnClickPendingIntent(R.id.btn_pause, createActionIntent(3));
        // With isForeground still false, this first update calls startForeground, so the service
        // enters the foreground as soon as it is created.
        updateNotificationView();

        // The widget is shown before updateControls runs, because updateControls does nothing
        // unless the widget is attached to a window.
        showFloatingWidget(AppPreferences.getInstance(this).getBoolean(getString(R.string.key_show_floating_button), true));
        updateControls();
        updateShakeDetector();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an extra outside the listed commands (default -1), falls through and
        // the service just returns.
        if (intent != null) {
            switch (intent.getIntExtra("extra_command", -1)) {
                case 1: // stop recording
                    // Storage permission is only checked below Android Q; from Q on, output goes
                    // through MediaStore. Stop is ignored when already idle.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            || PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            && !isIdle()) {
                        stopRecording();
                    }
                    break;
                case 2: // start or resume recording
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            || PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // A start command while recording does nothing; while paused it resumes
                        // the existing recording instead of opening a new file.
                        if (!isIdle()) {
                            if (isPaused()) {
                                resumeRecording();
                            }
                        } else {
                            // The countdown preference defaults to true, so a missing value still
                            // shows the countdown overlay.
                            if (AppPreferences.getInstance(this).getBoolean(getString(R.string.key_countdown_before_start), true)) {
                                // Centered, non-focusable overlay params are built once and reused
                                // for every later countdown.
                                if (countDownParams == null) {
                                    countDownParams = new WindowManager.LayoutParams(
                                            WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.WRAP_CONTENT,
                                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                            PixelFormat.TRANSLUCENT);
                                    countDownParams.gravity = Gravity.CENTER;
                                }

                                if (countDownView == null) {
                                    countDownView = LayoutInflater.from(this).inflate(R.layout.floating_count_down, null, false);
                                }

                                // addViewToWindow removes the view first, so a countdown already
                                // on screen is re-added rather than rejected as attached twice.
                                addViewToWindow(countDownView, countDownParams);

                                // An existing countdown is cancelled and a new one starts from the
                                // full count for this command, so repeated start commands do not
                                // stack and each records with its own consent result.
                                if (countDown != null) {
                                    countDown.cancel();
                                }
                                // The callback captures this command's intent, so the recording
                                // started when the count ends uses this command's consent result
                                // extras.
                                countDown = new CountDownHelper(countDownView.findViewById(R.id.tv_count_down),
                                        () -> startRecording(intent));

                                try {
                                    // A NumberFormatException is caught and printed, and the
                                    // countdown is still started.
                                    countDown.setCount(AppPreferences.getInstance(this).getInt(getString(R.string.key_countdown_value), 3));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                                countDown.start();
                            } else {
                                // Without a countdown, any pending one is cancelled first so its
                                // callback cannot start a second recording after this one.
                                if (countDown != null) {
                                    countDown.cancel();
                                }
                                startRecording(intent);
                            }
                        }
                    }
                    break;
                case 3: // pause recording
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            || PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            && isRecording()) {
                        pauseRecording();
                    }
                    break;
                case 6: // take screenshot
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            || PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // With no recording projection available, a one-off projection is built
                        // from the command's consent extras and flagged for stopping after
                        // capture; during a recording the existing projection is reused and left
                        // running.
                        if (isIdle() || mediaProjection == null) {
                            if (intent.hasExtra("recorder_intent_result") && intent.hasExtra("recorder_intent_data")) {
                                Intent data = intent.getParcelableExtra("recorder_intent_data");
                                mediaProjection = getProjectionManager().getMediaProjection(intent.getIntExtra("recorder_intent_result", -1), data);
                                startScreenshotCapture(true);
                            } else {
                                // Without consent extras, the ScreenCapture intent from
                                // MediaProjectionCreator is started instead and no capture happens
                                // in this call.
                                startActivity(MediaProjectionCreator.createIntent(this, ScreenCapture.class));
                            }
                        } else {
                            startScreenshotCapture(false);
                        }
                    }
                    break;
                case 4: // close notification
                    // Notification id 13 is shared by every post; stopForeground(true) also
                    // removes it, otherwise it is cancelled directly.
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    } else {
                        getNotificationManager().cancel(13);
                    }
                    break;
                case 5: // show notification
                    // Showing the notification either reposts it or, if the service left the
                    // foreground, promotes it again with startForeground.
                    if (isForeground) {
                        getNotificationManager().notify(13, buildNotification());
                    } else {
                        startForeground(13, buildNotification());
                        isForeground = true;
                    }
                    break;
                case 7: // show floating widget
                    // The widget is only re-shown when the preference allows it; updateControls
                    // then fixes the buttons for the current state.
                    if (AppPreferences.getInstance(this).getBoolean(getString(R.string.key_show_floating_button), true)) {
                        showFloatingWidget(true);
                        updateControls();
                    }
                    break;
            }
        }
        // START_NOT_STICKY: if the process is killed the service is not recreated with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AppPreferences.getInstance(this).unregisterListener(this);
        // Teardown order: stop sensors and the recorder first, which posts projection release to
        // the handler thread, then drop overlays and the notification.
        releaseShakeDetector();
        releaseRecorder();
        recordingState = 1;
        // Each removal also persists the widget and camera positions from their params, so they
        // reappear where the user left them.
        removeFloatingView(floatingView);
        removeFloatingView(countDownView);
        removeFloatingView(cameraFloatView);

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        } else {
            getNotificationManager().cancel(13);
        }
        // The looper thread ends once the projection release posted above has run.
        handler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the floating-button and shake keys are handled; any other key is ignored here and
        // read fresh wherever it is used.
        if (key.equals(getString(R.string.key_show_floating_button))) {
            showFloatingWidget(AppPreferences.getInstance(this).getBoolean(key, true));
            updateControls();
        } else if (key.equals(getString(R.string.key_shake))) {
            updateShakeDetector();
        }
    }

    private void onFloatingButtonClick(ImageView close, View v) {
        // A tap on an action collapses the menu first; while recording the widget fades back to
        // 0.3 alpha.
        if (actionLayout.getVisibility() == View.VISIBLE) {
            actionLayout.setVisibility(View.GONE);
            close.setVisibility(View.GONE);
            if (isRecording()) {
                floatingView.setAlpha(0.3f);
            }
        }

        switch (v.getId()) {
            case R.id.btn_record:
                // Record while paused resumes through command 2; otherwise the ScreenRecorder
                // consent intent starts a new recording flow.
                if (isPaused()) {
                    startService(new Intent(this, ScreenRecorderService.class)
                            .putExtra("extra_command", 2));
                } else {
                    startActivity(MediaProjectionCreator.createIntent(this, ScreenRecorder.class));
                }
                break;
            case R.id.btn_screenshot:
                startActivity(MediaProjectionCreator.createIntent(this, ScreenCapture.class));
                break;
            case R.id.btn_stop:
                // The stop button starts the ScreenRecorder intent from MediaProjectionCreator
                // rather than sending command 1 itself.
                startActivity(MediaProjectionCreator.createIntent(this, ScreenRecorder.class));
                break;
            case R.id.btn_pause:
                startService(new Intent(this, ScreenRecorderService.class)
                        .putExtra("extra_command", 3));
                break;
            case R.id.btn_gallery:
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
                break;
            case R.id.btn_close:
                // Writing the preference to false fires onSharedPreferenceChanged, which then
                // removes the widget; the button does not remove it directly.
                AppPreferences.getInstance(this).putBoolean(getString(R.string.key_show_floating_button), false);
                break;
        }
    }

    private void onSwitchCameraClick(View v) {
        // toggles between facing 1 and facing 0
        cameraView.setFacing(cameraView.getFacing() == 1 ? 0 : 1);
        // Persisted so the next camera overlay, and the next inflation, starts with the facing the
        // user last picked.
        AppPreferences.getInstance(this).setInt("floating_camera_facing", cameraView.getFacing());
    }

    private void onCameraCloseClick(View v) {
        // The camera is stopped before its view leaves the window.
        cameraView.stop();
        removeFloatingView(cameraFloatView);
    }

    public final void onRecordingFailed() {
        // The output's descriptor is closed on a failed start or stop too, not only on success.
        if (parcelFd != null) {
            try {
                parcelFd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            parcelFd = null;
        }
        // Scoped storage removes the pending MediaStore entry through requestDelete; legacy
        // storage deletes the file at the MediaDetail path.
        if (mediaDetail != null) {
            if (StorageUtils.isScopedStorage()) {
                mediaDetail.requestDelete(this);
            } else {
                mediaDetail.deleteFile(this);
            }
        }
        Toast.makeText(this, R.string.msg_recording_failed, Toast.LENGTH_SHORT).show();
    }

    public final void onRecordingStopped() {
        // The widget is only re-shown if hide-while-recording had hidden it, and then only if the
        // show-floating-button preference is on.
        if (AppPreferences.getInstance(this).getBoolean(getString(R.string.key_hide_while_recording), true)) {
            showFloatingWidget(AppPreferences.getInstance(this).getBoolean(getString(R.string.key_show_floating_button), true));
        }
        if (AppPreferences.getInstance(this).isEnabled(getString(R.string.key_show_camera))) {
            showCameraView(false);
        }
        // State drops to idle before the notification and widget refresh, so both show the record
        // button; the receiver then announces the change.
        recordingState = 1;
        updateNotificationView();
        updateControls();
        RecordingReceiver.notifyStateChanged(this);
    }

    private void onShake() {
        // Preference value 1 means shake to record, 2 shake to capture; updateShakeDetector never
        // starts the detector for 0.
        switch (AppPreferences.getInstance(this).getInt(getString(R.string.key_shake))) {
            case 1: // shake to record
                if (isPaused()) {
                    startService(new Intent(this, ScreenRecorderService.class)
                            .putExtra("extra_command", 2));
                } else {
                    startActivity(MediaProjectionCreator.createIntent(this, ScreenRecorder.class));
                }
                break;
            case 2: // shake to capture
                startActivity(MediaProjectionCreator.createIntent(this, ScreenCapture.class));
                break;
        }
        // The vibration runs for every shake, including values that match no case.
        vibrate();
    }

    /**
     * Called from the media-scanner callback; the scanner's URI is used directly, and only when it
     * is null is a Video row inserted by hand.
     */
    private void onVideoScanned(String path, Uri uri) {
        if (uri == null) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                // The title is the file name without extension, e.g. "/sdcard/Movies/rec_1.mp4"
                // gives "rec_1"; a path with no dot makes substring throw, the catch skips the
                // insert, and the dialog still opens.
                values.put(MediaStore.MediaColumns.TITLE, path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
                values.put(MediaStore.MediaColumns.SIZE, new File(path).length());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mediaDetail.getMimeType());
                values.put(MediaStore.Video.VideoColumns.DURATION, StorageUtils.getVideoDuration(this, path));

                Uri videoUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (videoUri != null) {
                    // The row id is the URI's last segment, e.g. ".../video/media/42" gives 42,
                    // which lets refresh reload the entry.
                    mediaDetail.setId(Long.parseLong(videoUri.getLastPathSegment()));
                    mediaDetail.refresh(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mediaDetail.setId(Long.parseLong(uri.getLastPathSegment()));
            mediaDetail.refresh(this);
        }
        // The action dialog opens even when the manual insert failed, with whatever the
        // MediaDetail holds.
        startActivity(MediaActionDialog.createIntent(this, mediaDetail));
    }

    /**
     * Same flow as onVideoScanned but for Images, and it takes the screenshot's own MediaDetail
     * because the field belongs to the recording.
     */
    private void onImageScanned(MediaDetail mediaDetail, String path, Uri uri) {
        if (uri == null) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, mediaDetail.getName());
                values.put(MediaStore.MediaColumns.TITLE, mediaDetail.getTitle());
                values.put(MediaStore.MediaColumns.SIZE, new File(path).length());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mediaDetail.getMimeType());

                Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                if (imageUri != null) {
                    mediaDetail.setId(Long.parseLong(imageUri.getLastPathSegment()));
                    mediaDetail.refresh(this);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mediaDetail.setId(Long.parseLong(uri.getLastPathSegment()));
            mediaDetail.refresh(this);
        }
        startActivity(MediaActionDialog.createIntent(this, mediaDetail));
    }

    public final MediaDetail createMediaDetail(boolean isVideo) {
        // Builds the target name and directory; the id stays 0 until a MediaStore insert or scan
        // supplies one.
        String fileName = StorageUtils.createFileName(isVideo);
        File parent = StorageUtils.getOutputDirectory(this, isVideo);
        // Below Q the path is written directly, so the directory must exist; from Q on the
        // directory is not created here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!parent.exists()) {
                parent.mkdirs();
            }
        }
        File file = new File(parent, fileName);
        return new MediaDetail(0, fileName, file.getPath(), 0, 0, 0);
    }

    public final void startRecording(Intent intent) {
        // The countdown overlay is removed before the virtual display starts mirroring the screen.
        removeFloatingView(countDownView);

        try {
            mediaRecorder = new MediaRecorder();

            // MediaRecorder needs its sources set before setOutputFormat, and the output file and
            // encoders after it; the audio preference is read twice and both reads must agree, so
            // the encoder is set only when an audio source was set.
            if (AppPreferences.getInstance(this).getBoolean(getString(R.string.key_record_audio), true)) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }

            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            mediaDetail = createMediaDetail(true);
            // Scoped storage inserts a pending row (IS_PENDING 1) and writes through a "w"
            // descriptor, which stays open until stopRecording clears the pending flag.
            if (StorageUtils.isScopedStorage()) {
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, mediaDetail.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mediaDetail.getMimeType());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, StorageUtils.getRelativePath(this, true));
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                // A null insert result throws here and lands in the catch, which runs the failure
                // cleanup.
                mediaDetail.setId(Long.parseLong(uri.getLastPathSegment()));

                parcelFd = resolver.openFileDescriptor(uri, "w", null);

                mediaRecorder.setOutputFile(parcelFd.getFileDescriptor());
            } else {
                mediaRecorder.setOutputFile(mediaDetail.getPath());
            }

            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            if (AppPreferences.getInstance(this).getBoolean(getString(R.string.key_record_audio), true)) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }

            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics gives the full display size including system bars, which is the
            // default resolution and the density for the virtual display.
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            // The resolution preference is "WxH", defaulting to the current screen, e.g.
            // "1080x2340" gives width 1080 and height 2340.
            String[] resolutions = AppPreferences.getInstance(this).getString(getString(R.string.key_resolution), screenWidth + "x" + screenHeight).split("x");
            int width = Integer.parseInt(resolutions[0]);
            int height = Integer.parseInt(resolutions[1]);

            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // Orientation 2 always swaps width and height, 0 swaps only when the display is
            // rotated 90 or 270, and any other value keeps the stored order; e.g. 1080x2340 with
            // mode 0 at ROTATION_90 records 2340x1080.
            int orientation = AppPreferences.getInstance(this).getInt(getString(R.string.key_orientation));

            switch (orientation) {
                case 2: // always swapped
                    width = Integer.parseInt(resolutions[1]);
                    height = Integer.parseInt(resolutions[0]);
                    break;
                case 0: // follow current display rotation
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                        width = Integer.parseInt(resolutions[0]);
                        height = Integer.parseInt(resolutions[1]);
                    } else {
                        width = Integer.parseInt(resolutions[1]);
                        height = Integer.parseInt(resolutions[0]);
                    }
                    break;
            }

            mediaRecorder.setVideoSize(width, height);

            // Frame rate defaults to 30 when unset.
            int frameRate = AppPreferences.getInstance(this).getInt(getString(R.string.key_frame_rate), 30);
            mediaRecorder.setVideoFrameRate(frameRate);

            int bitrate = AppPreferences.getInstance(this).getInt(getString(R.string.key_bitrate), -1);
            // A bitrate of zero or less is derived as width*height*frameRate*4*0.07, e.g.
            // 1080*2340*30*4*0.07 ≈ 21,228,480 bits per second.
            if (bitrate <= 0) {
                bitrate = (int) (width * height * frameRate * 4 * 0.07);
            }

            mediaRecorder.setVideoEncodingBitRate(bitrate);
            // prepare must come before getSurface, since the recorder's input surface only exists
            // once prepared.
            mediaRecorder.prepare();

            Intent data = intent.getParcelableExtra("recorder_intent_data");
            // The projection comes from the consent result extras; a missing result code defaults
            // to -1.
            mediaProjection = getProjectionManager().getMediaProjection(intent.getIntExtra("recorder_intent_result", -1), data);
            // The virtual display mirrors the screen at the encoder size into the recorder
            // surface, with callbacks on the handler thread.
            virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder", width, height, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, handler);

            // The widget is hidden before start so it is not recorded, if hide-while-recording is
            // on (default true).
            if (AppPreferences.getInstance(this).getBoolean(getString(R.string.key_hide_while_recording), true)) {
                showFloatingWidget(false);
            }
            if (AppPreferences.getInstance(this).isEnabled(getString(R.string.key_show_camera))) {
                showCameraView(true);
            }

            // State becomes 2 only after start succeeds, so any earlier exception leaves the
            // service idle.
            mediaRecorder.start();
            recordingState = 2;
            updateNotificationView();
            updateControls();

            // The screen-off receiver is only registered when its preference is on; the reboot
            // receiver is registered on every start.
            if (AppPreferences.getInstance(this).getBoolean(getString(R.string.key_stop_on_screen_off), true)) {
                screenOffReceiver.register(this);
            }
            rebootReceiver.register(this);
            RecordingReceiver.notifyStateChanged(this);
        } catch (Exception e) {
            // Failure cleanup order: close the descriptor and delete the output, release recorder
            // and projection, then reset the UI to idle.
            onRecordingFailed();
            releaseRecorder();
            onRecordingStopped();
        }
    }

    public final void stopRecording() {
        try {
            // Receivers are unregistered first so a screen-off or reboot event during stop cannot
            // call stopRecording again.
            if (AppPreferences.getInstance(this).getBoolean(getString(R.string.key_stop_on_screen_off), true)) {
                screenOffReceiver.unregister(this);
            }
            rebootReceiver.unregister(this);
            if (mediaRecorder != null) {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
                // which takes the failure path and deletes the output.
                mediaRecorder.stop();
            }

            if (mediaDetail != null) {
                if (StorageUtils.isScopedStorage()) {
                    // The descriptor is closed before IS_PENDING is cleared, so the file is
                    // complete when the entry becomes visible to other apps.
                    if (parcelFd != null) {
                        parcelFd.close();
                        parcelFd = null;
                    }
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(mediaDetail.getUri(), values, null, null);
                    mediaDetail.refresh(this);

                    startActivity(MediaActionDialog.createIntent(this, mediaDetail));
                } else {
                    // Legacy storage asks the media scanner to index the file; onVideoScanned then
                    // sets the id and opens the action dialog.
                    MediaScannerConnection.scanFile(this, new String[]{mediaDetail.getPath()}, null,
                            (path, uri) -> onVideoScanned(path, uri));
                }
            }
        } catch (Exception e) {
            onRecordingFailed();
        } finally {
            // The recorder and projection are released on both success and failure.
            releaseRecorder();
        }
        // Runs after success and failure alike, so state always returns to idle.
        onRecordingStopped();
    }

    /**
     * Reads mediaProjection from the field, so the caller must have set it; a null projection
     * throws inside the try and shows the capture-failed toast.
     */
    public final void startScreenshotCapture(boolean shouldStopProjection) {
        try {
            if (AppPreferences.getInstance(this).getBoolean(getString(R.string.key_hide_while_recording), true)) {
                showFloatingWidget(false);
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            String[] resolutions = AppPreferences.getInstance(this).getString(getString(R.string.key_resolution), screenWidth + "x" + screenHeight).split("x");
            int width = Integer.parseInt(resolutions[0]);
            int height = Integer.parseInt(resolutions[1]);

            // Unlike recording, the swap here follows the configuration's landscape flag, e.g.
            // 1080x2340 in landscape captures 2340x1080.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = Integer.parseInt(resolutions[1]);
                height = Integer.parseInt(resolutions[0]);
            }

            // RGBA_8888 with room for one image; saveScreenshot reads the latest frame and then
            // detaches the listener.
            ImageReader imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
            VirtualDisplay display = mediaProjection.createVirtualDisplay("ScreenCapture", width, height,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(),
                    null, handler);

            // Copied into effectively final locals so the lambda can capture them.
            int imageWidth = width;
            int imageHeight = height;
            // The first frame delivered on the handler thread triggers the save; saveScreenshot
            // then removes the listener so later frames are ignored.
            imageReader.setOnImageAvailableListener(reader -> saveScreenshot(imageWidth, imageHeight, display, imageReader, shouldStopProjection, reader), handler);
        } catch (Exception e) {
            Toast.makeText(this, R.string.msg_capture_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * imageReader and reader are the same ImageReader. One is used to detach the listener, the
     * other to read the frame.
     */
    private void saveScreenshot(int width, int height, VirtualDisplay display, ImageReader imageReader, boolean shouldStopProjection, ImageReader reader) {
        Bitmap bitmap = null;
        // the action dialog is shown here unless the media scanner callback will show it or saving
        // failed
        boolean showDialog = true;

        // A local MediaDetail keeps a screenshot taken mid-recording from overwriting the
        // recording's field.
        MediaDetail mediaDetail = createMediaDetail(false);

        // try-with-resources closes the Image; a null image (no frame ready) saves nothing but
        // still releases the display and may open the dialog.
        try (Image image = reader.acquireLatestImage()) {
            if (image != null) {
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Rows can be wider than the image, e.g. width 1080, pixelStride 4 and rowStride
                // 4352 gives 32 padding bytes, i.e. 8 extra pixels per row.
                int rowPadding = rowStride - pixelStride * width;

                // The bitmap is made padded-width wide so copyPixelsFromBuffer consumes full rows,
                // then cropped back to width by height.
                bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);

                // Scoped storage inserts a pending Images row, writes JPEG at quality 80, then
                // clears IS_PENDING to publish it.
                if (StorageUtils.isScopedStorage()) {
                    ContentResolver resolver = getContentResolver();

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, mediaDetail.getName());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mediaDetail.getMimeType());
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, StorageUtils.getRelativePath(this, false));
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                    Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                    mediaDetail.setId(Long.parseLong(uri.getLastPathSegment()));

                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    }

                    // Cleared so the update changes only IS_PENDING and not the name, type or
                    // path.
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);

                    resolver.update(uri, values, null, null);
                    mediaDetail.refresh(this);
                } else {
                    try (FileOutputStream out = new FileOutputStream(mediaDetail.getFile())) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        // The dialog is left to onImageScanned, which opens it once the scanner
                        // reports back.
                        showDialog = false;

                        MediaScannerConnection.scanFile(this, new String[]{mediaDetail.getPath()}, null,
                                (path, uri) -> onImageScanned(mediaDetail, path, uri));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing was saved, so there is no image to offer.
            showDialog = false;
        } finally {
            // The bitmap is recycled whether or not saving succeeded.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        // Releasing the display and detaching the listener stops further frames from starting
        // another save.
        display.release();
        imageReader.setOnImageAvailableListener(null, null);

        // Only a projection created just for this capture is stopped; a recording's projection
        // keeps running.
        if (shouldStopProjection && mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (showDialog) {
            startActivity(MediaActionDialog.createIntent(this, mediaDetail));
        }

        // The widget comes back only when idle; during a recording hide-while-recording keeps it
        // hidden.
        if (AppPreferences.getInstance(this).getBoolean(getString(R.string.key_hide_while_recording), true)) {
            if (isIdle()) {
                showFloatingWidget(
                        AppPreferences.getInstance(this).getBoolean(getString(R.string.key_show_floating_button), true));
            }
        }
    }

    public final void resumeRecording() {
        // MediaRecorder.resume needs Android N; below that nothing happens, and pauseRecording
        // never sets state 3 there either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mediaRecorder != null) {
                mediaRecorder.resume();
            }
            // On resume the widget is hidden and the camera shown again, mirroring what
            // startRecording does.
            if (AppPreferences.getInstance(this).getBoolean(getString(R.string.key_hide_while_recording), true)) {
                showFloatingWidget(false);
            }
            if (AppPreferences.getInstance(this).isEnabled(getString(R.string.key_show_camera))) {
                showCameraView(true);
            }
            recordingState = 2;
            updateNotificationView();
            updateControls();
            RecordingReceiver.notifyStateChanged(this);
        }
    }

    /**
     * Pausing shows the widget and hides the camera so the user can resume or stop; state becomes
     * 3 only on N and above.
     */
    public final void pauseRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mediaRecorder != null) {
                mediaRecorder.pause();
            }
            if (AppPreferences.getInstance(this).getBoolean(getString(R.string.key_hide_while_recording), true)) {
                showFloatingWidget(
                        AppPreferences.getInstance(this).getBoolean(getString(R.string.key_show_floating_button), true));
            }
            if (AppPreferences.getInstance(this).isEnabled(getString(R.string.key_show_camera))) {
                showCameraView(false);
            }
            recordingState = 3;
            updateNotificationView();
            updateControls();
            RecordingReceiver.notifyStateChanged(this);
        }
    }

    public final void releaseRecorder() {
        if (mediaRecorder != null) {
            // reset before release returns the recorder to its initial state; calling this again
            // finds null and skips straight to the post.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        // Projection teardown runs on the handler thread, after any display callbacks already
        // queued there.
        handler.post(this::releaseProjection);
    }

    private void releaseProjection() {
        // The virtual display is released before the projection that created it is stopped.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    public final void releaseShakeDetector() {
        if (shakeDetector != null) {
            shakeDetector.stop();
            shakeDetector = null;
        }
    }

    /**
     * Removing first lets an attached view be re-added; returns false when addView throws, so
     * showCameraView starts the camera only on success.
     */
    public final boolean addViewToWindow(View view, WindowManager.LayoutParams params) {
        removeFloatingView(view);

        try {
            getWindowManager().addView(view, params);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both positions are saved on every removal, whichever view is removed; removing a view not in
     * the window throws, which is caught and printed.
     */
    public final void removeFloatingView(View view) {
        try {
            if (widgetParams != null) {
                AppPreferences.getInstance(this).setInt("floating_widget_last_position_x", widgetParams.x);
                AppPreferences.getInstance(this).setInt("floating_widget_last_position_y", widgetParams.y);
            }
            if (cameraParams != null) {
                AppPreferences.getInstance(this).setInt("floating_camera_last_position_x", cameraParams.x);
                AppPreferences.getInstance(this).setInt("floating_camera_last_position_y", cameraParams.y);
            }
            getWindowManager().removeView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showFloatingWidget(boolean shouldShow) {
        // Without overlay permission on M and later, the call returns and leaves the widget as it
        // is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }
        if (shouldShow) {
            if (widgetParams == null) {
                widgetParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                widgetParams.gravity = Gravity.TOP | Gravity.START;
            }

            // Position is restored from preferences on every show, defaulting to (0, 300).
            widgetParams.x = AppPreferences.getInstance(this).getInt("floating_widget_last_position_x", 0);
            widgetParams.y = AppPreferences.getInstance(this).getInt("floating_widget_last_position_y", 300);

            if (floatingView == null) {
                floatingView = LayoutInflater.from(this).inflate(R.layout.floating_widget, null, false);

                actionLayout = floatingView.findViewById(R.id.ll_action_button);
                recordButton = floatingView.findViewById(R.id.btn_record);
                stopButton = floatingView.findViewById(R.id.btn_stop);
                pauseButton = floatingView.findViewById(R.id.btn_pause);
                ImageView closeButton = floatingView.findViewById(R.id.btn_close);
                ImageView galleryButton = floatingView.findViewById(R.id.btn_gallery);
                ImageView dragButton = floatingView.findViewById(R.id.btn_floating_view);
                ImageView captureButton = floatingView.findViewById(R.id.btn_screenshot);

                // One listener serves every action button and carries the close button so the
                // click handler can hide it with the menu.
                View.OnClickListener l = v -> onFloatingButtonClick(closeButton, v);

                recordButton.setOnClickListener(l);
                stopButton.setOnClickListener(l);
                pauseButton.setOnClickListener(l);
                closeButton.setOnClickListener(l);
                galleryButton.setOnClickListener(l);
                captureButton.setOnClickListener(l);

                dragButton.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float touchX;
                    private float touchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // ACTION_DOWN records the window origin and raw touch point; later
                                // events move relative to these.
                                initialX = widgetParams.x;
                                initialY = widgetParams.y;
                                touchX = event.getRawX();
                                touchY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_UP:
                                // Movement under 10 px on both axes is a tap, e.g. a 6 by 4 px
                                // drift toggles the menu while 12 px only moves the widget.
                                int diffX = (int) (event.getRawX() - touchX);
                                int diffY = (int) (event.getRawY() - touchY);
                                // a short movement counts as a tap that toggles the action buttons
                                if (Math.abs(diffX) < 10 && Math.abs(diffY) < 10) {
                                    if (actionLayout.getVisibility() == View.VISIBLE) {
                                        actionLayout.setVisibility(View.GONE);
                                        closeButton.setVisibility(View.GONE);
                                        if (isRecording()) {
                                            floatingView.setAlpha(0.3f);
                                        }
                                    } else {
                                        actionLayout.setVisibility(View.VISIBLE);
                                        closeButton.setVisibility(View.VISIBLE);
                                        if (isRecording()) {
                                            floatingView.setAlpha(1f);
                                        }
                                    }
                                }
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                // The new position is applied at once but only persisted to
                                // preferences when the view is next removed.
                                widgetParams.x = initialX + (int) (event.getRawX() - touchX);
                                widgetParams.y = initialY + (int) (event.getRawY() - touchY);
                                getWindowManager().updateViewLayout(floatingView, widgetParams);
                                return true;
                        }
                        return false;
                    }
                });
            }
            addViewToWindow(floatingView, widgetParams);
        } else {
            removeFloatingView(floatingView);
        }
    }

    public final void showCameraView(boolean shouldShow) {
        // The camera overlay needs overlay permission and any camera; without either it neither
        // shows nor hides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return;
        }
        if (shouldShow) {
            if (cameraParams == null) {
                cameraParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                cameraParams.gravity = Gravity.TOP | Gravity.START;
            }

            // Position defaults to (20, 400) and is restored from preferences on each show.
            cameraParams.x = AppPreferences.getInstance(this).getInt("floating_camera_last_position_x", 20);
            cameraParams.y = AppPreferences.getInstance(this).getInt("floating_camera_last_position_y", 400);

            if (cameraFloatView == null) {
                cameraFloatView = LayoutInflater.from(this).inflate(R.layout.floating_camera, null, false);
                cameraView = cameraFloatView.findViewById(R.id.camera_view);

                ImageView switchButton = cameraFloatView.findViewById(R.id.btn_switch_camera);
                // With a front camera, the switch button works and facing defaults to 1; without
                // one, the button is hidden and facing defaults to 0.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                    switchButton.setOnClickListener(this::onSwitchCameraClick);
                    cameraView.setFacing(AppPreferences.getInstance(this).getInt("floating_camera_facing", 1));
                } else {
                    switchButton.setVisibility(View.GONE);
                    cameraView.setFacing(AppPreferences.getInstance(this).getInt("floating_camera_facing", 0));
                }

                View closeButton = cameraFloatView.findViewById(R.id.btn_close);

                closeButton.setOnClickListener(this::onCameraCloseClick);

                // The whole camera overlay is the drag handle; unlike the widget it has no tap
                // handling on release.
                cameraFloatView.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float touchX;
                    private float touchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = cameraParams.x;
                                initialY = cameraParams.y;
                                touchX = event.getRawX();
                                touchY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                cameraParams.x = initialX + (int) (event.getRawX() - touchX);
                                cameraParams.y = initialY + (int) (event.getRawY() - touchY);
                                getWindowManager().updateViewLayout(cameraFloatView, cameraParams);
                                return true;
                        }
                        return false;
                    }
                });
            }
            // The camera starts only if the view was actually added to the window.
            if (addViewToWindow(cameraFloatView, cameraParams)) {
                cameraView.start();
            }
        } else {
            // Hiding stops the camera before its view leaves the window.
            if (cameraView != null) {
                cameraView.stop();
            }
            removeFloatingView(cameraFloatView);
        }
    }

    public final void updateControls() {
        // Controls are only updated while the widget is attached; a later show calls
        // updateControls again.
        if (floatingView != null && floatingView.getParent() != null) {
            if (recordButton != null) {
                // Pause exists only from Android N, so below it the pause button stays hidden and
                // only record and stop toggle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    switch (recordingState) {
                        case 3: // paused
                            recordButton.setVisibility(View.VISIBLE);
                            stopButton.setVisibility(View.VISIBLE);
                            pauseButton.setVisibility(View.GONE);
                            floatingView.setAlpha(1f);
                            break;
                        case 2: // recording
                            recordButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                            pauseButton.setVisibility(View.VISIBLE);
                            // While recording, the widget dims to 0.3 alpha only when the action
                            // menu is collapsed.
                            if (actionLayout.getVisibility() != View.VISIBLE) {
                                floatingView.setAlpha(0.3f);
                            }
                            break;
                        case 1: // idle
                            recordButton.setVisibility(View.VISIBLE);
                            stopButton.setVisibility(View.GONE);
                            pauseButton.setVisibility(View.GONE);
                            floatingView.setAlpha(1f);
                            break;
                    }
                } else {
                    pauseButton.setVisibility(View.GONE);
                    switch (recordingState) {
                        case 2: // recording
                            recordButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                            if (actionLayout.getVisibility() != View.VISIBLE) {
                                floatingView.setAlpha(0.3f);
                            }
                            break;
                        case 1: // idle
                            recordButton.setVisibility(View.VISIBLE);
                            stopButton.setVisibility(View.GONE);
                            floatingView.setAlpha(1f);
                            break;
                    }
                }
            }
        }
    }

    /**
     * The command doubles as request code, so each command gets its own PendingIntent instead of
     * replacing another's extras under FLAG_UPDATE_CURRENT.
     */
    public final PendingIntent createActionIntent(int command) {
        return PendingIntent.getService(this, command,
                new Intent(this, ScreenRecorderService.class).putExtra("extra_command", command), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final void updateNotificationView() {
        // The notification's record button opens the consent flow when idle, resumes with command
        // 2 when paused, and has no action while recording.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            switch (recordingState) {
                case 2: // recording
                    notificationView.setOnClickPendingIntent(R.id.btn_record, null);
                    notificationView.setViewVisibility(R.id.fl_app_icon, View.GONE);
                    notificationView.setViewVisibility(R.id.fl_record, View.GONE);
                    notificationView.setViewVisibility(R.id.fl_pause, View.VISIBLE);
                    notificationView.setViewVisibility(R.id.fl_stop, View.VISIBLE);
                    break;
                case 3: // paused
                    notificationView.setOnClickPendingIntent(R.id.btn_record, createActionIntent(2));
                    notificationView.setViewVisibility(R.id.fl_app_icon, View.GONE);
                    notificationView.setViewVisibility(R.id.fl_record, View.VISIBLE);
                    notificationView.setViewVisibility(R.id.fl_pause, View.GONE);
                    notificationView.setViewVisibility(R.id.fl_stop, View.VISIBLE);
                    break;
                case 1: // idle
                    notificationView.setOnClickPendingIntent(R.id.btn_record, PendingIntent.getActivity(this, 0,
                            MediaProjectionCreator.createIntent(this, ScreenRecorder.class), PendingIntent.FLAG_UPDATE_CURRENT));
                    notificationView.setViewVisibility(R.id.fl_app_icon, View.VISIBLE);
                    notificationView.setViewVisibility(R.id.fl_record, View.VISIBLE);
                    notificationView.setViewVisibility(R.id.fl_pause, View.GONE);
                    notificationView.setViewVisibility(R.id.fl_stop, View.GONE);
                    break;
            }
        } else {
            // Below N there is no pause, so only idle and recording layouts apply.
            notificationView.setViewVisibility(R.id.fl_pause, View.GONE);
            switch (recordingState) {
                case 2: // recording
                    notificationView.setViewVisibility(R.id.fl_app_icon, View.GONE);
                    notificationView.setViewVisibility(R.id.fl_record, View.GONE);
                    notificationView.setViewVisibility(R.id.fl_stop, View.VISIBLE);
                    break;
                case 1: // idle
                    notificationView.setViewVisibility(R.id.fl_app_icon, View.VISIBLE);
                    notificationView.setViewVisibility(R.id.fl_record, View.VISIBLE);
                    notificationView.setViewVisibility(R.id.fl_stop, View.GONE);
                    break;
            }
        }

        // Reposting the same id updates the shown notification; the first call promotes the
        // service to the foreground.
        if (isForeground) {
            getNotificationManager().notify(13, buildNotification());
        } else {
            startForeground(13, buildNotification());
            isForeground = true;
        }
    }

    public final Notification buildNotification() {
        // The channel is created at most once per instance; low importance and no badge keep it
        // quiet, while PRIORITY_MAX applies below O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelCreated) {
            NotificationChannel channel = new NotificationChannel("com.renberen.screenrecorder.channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            getNotificationManager().createNotificationChannel(channel);

            channelCreated = true;
        }
        return new NotificationCompat.Builder(this, "com.renberen.screenrecorder.channel")
                .setSmallIcon(R.drawable.ic_menu_videocam)
                .setOngoing(true)
                .setCustomContentView(notificationView)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
    }

    public final void updateShakeDetector() {
        // Any non-zero shake mode keeps one detector and starts it; mode 0 stops and drops it.
        if (AppPreferences.getInstance(this).getInt(getString(R.string.key_shake)) != 0) {
            if (shakeDetector == null) {
                shakeDetector = new ShakeDetector(this, this::onShake);
            }
            shakeDetector.start();
        } else {
            releaseShakeDetector();
        }
    }

    public final void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Vibrates for 500 ms, using VibrationEffect on O and later and the deprecated
            // duration call below it.
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(500);
        }
    }

    /**
     * Each getter looks up its system service on first use and caches it in the public field.
     */
    public MediaProjectionManager getProjectionManager() {
        if (projectionManager == null) {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        return projectionManager;
    }

    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    public final ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver() {
        @Override
        public void onTriggered(Context context) {
            // Re-reads the preference when the screen turns off, so turning it off after
            // registration keeps the recording running.
            if (AppPreferences.getInstance(context).getBoolean(getString(R.string.key_stop_on_screen_off), true)
                    && !isIdle()) {
                stopRecording();
            }
        }
    };
    public final RebootReceiver rebootReceiver = new RebootReceiver() {
        @Override
        public void onTriggered(Context context) {
            // Stops any active or paused recording when triggered, running the same finalize path
            // as a user stop.
            if (!isIdle()) {
                stopRecording();
            }
        }
    };
}
