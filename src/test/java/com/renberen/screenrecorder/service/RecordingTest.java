/*
 * Drives the recorder app under Robolectric, from the main screen's buttons through
 * ScreenRecorderService and its overlays, and checks the MediaRecorder settings, the MediaStore
 * rows, the notifications and the follow-up dialog. Each test starts from setUp, which launches
 * MainActivity and then runs the services it started, so service() can find the running
 * ScreenRecorderService in Host.services. Screen-capture consent is answered by consent(). The
 * main looper is moved forward by idle(), because timers such as the countdown fire only when the
 * simulated clock advances. Settings are written through AppPreferences before the button that
 * reads them is clicked.
 */
package com.renberen.screenrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renberen.screenrecorder.R;
import com.renberen.screenrecorder.activity.MainActivity;
import com.renberen.screenrecorder.activity.MediaActionDialog;
import com.renberen.screenrecorder.activity.ScreenCapture;
import com.renberen.screenrecorder.activity.ScreenRecorder;
import com.renberen.screenrecorder.model.MediaDetail;

import app.media.list.RecordingFragment;
import app.media.list.MediaListFragment;
import app.media.list.SettingsFragment;

import host.Host;
import host.ScreenCaptureStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;

import util.AppPreferences;

/**
 * Native graphics mode draws bitmaps for real, which the screenshot pixel check needs; the config
 * shadows the capture classes with ScreenCaptureStandIn and its Projection, so consent can succeed
 * with ScreenCaptureStandIn.startNow() data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ScreenCaptureStandIn.class, ScreenCaptureStandIn.Projection.class})
public class RecordingTest {
    private Application app;
    private AppPreferences prefs;
    // The activity and its controller live for the whole test; the controller is kept so tearDown
    // can take the activity through pause, stop and destroy.
    private MainActivity main;
    private ActivityController<MainActivity> mainController;

    @Before
    public void setUp() throws Exception {
        // Host.setUp must come first, since it yields the Application that every later call uses.
        app = Host.setUp();
        prefs = AppPreferences.getInstance(app);
        // Overlay permission is granted before the activity starts, so the service can add its
        // floating windows; the shown() checks on overlays depend on it.
        ShadowSettings.setCanDrawOverlays(true);
        // setup() runs create, start and resume, but services started during that are only created
        // by the Host.runStartedServices call that follows.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        Host.runStartedServices();
        idle(100);
    }

    @After
    public void tearDown() {
        // Every service controller Host collected is destroyed first, then the activity is taken
        // down in lifecycle order.
        for (var controller : Host.services.values()) {
            controller.destroy();
        }
        mainController.pause().stop().destroy();
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by the given time and runs each task that falls
        // due, which is how countdown ticks and delayed posts fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier condition) {
        // SystemClock here is the Robolectric clock, which idle() advances, so the ten-second
        // deadline is counted in simulated time: about 200 rounds of idle(50).
        long end = SystemClock.uptimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (SystemClock.uptimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(50);
            try {
                // The real sleep gives work on other threads wall-clock time to progress, since
                // idling the looper runs only main-thread tasks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private ScreenRecorderService service() {
        // The controller is looked up by class name and is present only after
        // Host.runStartedServices has created the service.
        return (ScreenRecorderService) Host.services.get(ScreenRecorderService.class.getName()).get();
    }

    private RecordingFragment videos() {
        // Relies on MainActivity's fragment order, as the other tests also do: index 0 is the
        // recording list, 1 the screenshot list and 2 the settings.
        return (RecordingFragment) main.getSupportFragmentManager().getFragments().get(0);
    }

    /** Runs the consent activity the app started, answering as the user does. */
    private void consent(boolean startNow) throws Exception {
        // Started intents for other activities are discarded until one for ScreenRecorder or
        // ScreenCapture appears.
        Intent started = shadowOf(app).getNextStartedActivity();
        while (started != null && !started.getComponent().getClassName().endsWith("ScreenRecorder")
                && !started.getComponent().getClassName().endsWith("ScreenCapture")) {
            started = shadowOf(app).getNextStartedActivity();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        // The consent activity is built from the very intent the app started, so it sees the same
        // extras.
        Activity consent = Robolectric.buildActivity(type, started).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(consent).getNextStartedActivityForResult();
        // An activity that asked for no result is left alone; otherwise its request is answered
        // with RESULT_OK and ScreenCaptureStandIn.startNow() data, or with RESULT_CANCELED and no
        // data.
        if (asked != null) {
            shadowOf(consent).receiveResult(asked.intent, startNow ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    startNow ? ScreenCaptureStandIn.startNow() : null);
        }
        // The 600 ms idle lets the activity pass its answer on, and runStartedServices then
        // delivers whatever service start that answer produced.
        idle(600);
        Host.runStartedServices();
    }

    private void record() throws Exception {
        // Starts a recording and idles 3.1 s, so with the default settings the countdown must end
        // within that time for the assertion to hold.
        videos().fab.performClick();
        consent(true);
        idle(3100);
        assertTrue(ScreenRecorderService.isRecording());
    }

    private Cursor videoRow(long id) {
        // Queries the single row by its content URI and moves to it; the caller must close the
        // cursor.
        Cursor cursor = app.getContentResolver().query(MediaStore.Video.Media.getContentUri("external", id), null, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void recordCountsDownThenRecordsAsTheSettingsSay() throws Exception {
        // A countdown of 5, 60 fps and 360x760 set what the MediaRecorder shadow must report once
        // recording starts.
        prefs.setInt(app.getString(R.string.key_countdown_value), 5);
        prefs.setInt(app.getString(R.string.key_frame_rate), 60);
        prefs.setString(app.getString(R.string.key_resolution), "360x760");
        videos().fab.performClick();
        consent(true);
        // Right after consent the count shows the full value 5; one second later it shows 4 while
        // the service is still idle, and recording starts only after the remaining 4.1 s.
        TextView count = service().countDownView.findViewById(R.id.tv_count_down);
        assertEquals("5", count.getText().toString());
        assertTrue(shown(service().countDownView));
        idle(1000);
        assertEquals("4", count.getText().toString());
        assertTrue(ScreenRecorderService.isIdle());
        idle(4100);

        assertTrue(ScreenRecorderService.isRecording());
        ShadowMediaRecorder recorder = Shadow.extract(service().mediaRecorder);
        assertEquals(360, recorder.getVideoWidth());
        assertEquals(760, recorder.getVideoHeight());
        assertEquals(60, recorder.getVideoFrameRate());
        // With no bitrate set, the expected rate is width × height × frame rate × 4 × 0.07:
        // 360·760·60·4·0.07 = 4,596,480 after the int cast.
        assertEquals((int) (360 * 760 * 60 * 4 * 0.07), recorder.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        // While recording, the video row stays pending (IS_PENDING 1); the stop test checks that
        // it turns to 0.
        try (Cursor row = videoRow(service().mediaDetail.getId())) {
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
        }
        // Notification id 13 is the same one the notification test reads.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(13));
        assertFalse(shown(service().countDownView));
        idle(100);
        // After a short idle, the recording list shows its animated recording view and pause
        // button, and the settings page swaps its scrolling content for its recording container.
        assertEquals(View.VISIBLE, videos().recordingView.getVisibility());
        assertNotNull(videos().recordingView.getAnimation());
        assertEquals(View.VISIBLE, videos().pauseButton.getVisibility());
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().getFragments().get(2);
        assertEquals(View.GONE, settings.contentScroll.getVisibility());
        assertEquals(View.VISIBLE, settings.recordingContainer.getVisibility());
    }

    @Test
    public void withoutCountdownOrAudioTheBitrateSettingIsUsed() throws Exception {
        // With the countdown off, recording is already running when consent returns, with no idle,
        // and the bitrate preference is used as is. Orientation 2 puts the larger resolution value
        // in the width. With audio off, no source is set, so the shadow reports 0.
        prefs.putBoolean(app.getString(R.string.key_countdown_before_start), false);
        prefs.putBoolean(app.getString(R.string.key_record_audio), false);
        prefs.setInt(app.getString(R.string.key_bitrate), 4000000);
        prefs.setInt(app.getString(R.string.key_orientation), 2);
        prefs.setString(app.getString(R.string.key_resolution), "360x760");
        videos().fab.performClick();
        consent(true);
        assertTrue(ScreenRecorderService.isRecording());
        ShadowMediaRecorder recorder = Shadow.extract(service().mediaRecorder);
        assertEquals(4000000, recorder.getVideoEncodingBitRate());
        assertEquals(760, recorder.getVideoWidth());
        assertEquals(0, recorder.getAudioSource());
    }

    @Test
    public void refusedConsentRecordsNothing() throws Exception {
        // A cancelled consent must leave the service idle even after the time a countdown would
        // take.
        videos().fab.performClick();
        consent(false);
        idle(3100);
        assertTrue(ScreenRecorderService.isIdle());
    }

    @Test
    public void pauseResumeThenStopPublishesTheVideoAndOpensTheDialog() throws Exception {
        record();
        // Each pause-button click only starts the service with a command, so runStartedServices is
        // needed to deliver it; pausing clears the recording animation, and a second click
        // resumes.
        videos().pauseButton.performClick();
        Host.runStartedServices();
        idle(100);
        assertTrue(ScreenRecorderService.isPaused());
        assertEquals(null, videos().recordingView.getAnimation());
        videos().pauseButton.performClick();
        Host.runStartedServices();
        assertTrue(ScreenRecorderService.isRecording());

        // The id is read while the recording is live, so its row and its dialog can be matched
        // after the stop.
        long id = service().mediaDetail.getId();
        // Stopping also goes through the fab and consent(), which finds the ScreenRecorder
        // activity the fab starts; afterwards the row is no longer pending and MediaActionDialog
        // is started with that MediaDetail.
        videos().fab.performClick();
        consent(true);
        assertTrue(ScreenRecorderService.isIdle());
        try (Cursor row = videoRow(id)) {
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
        }
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaActionDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals(id, ((MediaDetail) dialog.getParcelableExtra("extra_media")).getId());
        // The list fills asynchronously, so the test polls until it holds the one video.
        waitFor(() -> videos().adapter.countMediaItems() == 1);

        // A second recording in the same service life, with its own consent
        record();
    }

    @Test
    public void notificationAndWidgetSendTheirCommands() throws Exception {
        ScreenRecorderService service = service();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Commands go straight to onStartCommand: command 4 leaves notification 13 absent and
        // command 5 posts it; the notification's RemoteViews are then inflated so its buttons can
        // be clicked.
        service.onStartCommand(new Intent().putExtra("extra_command", 4), 0, 1);
        assertEquals(null, shadowOf(notifications).getNotification(13));
        service.onStartCommand(new Intent().putExtra("extra_command", 5), 0, 1);
        Notification notification = shadowOf(notifications).getNotification(13);
        View buttons = notification.contentView.apply(app, new FrameLayout(app));
        // Started services are cleared so that each getNextStartedService reads the intent from
        // the click just made: 3 from pause and 1 from stop.
        shadowOf(app).clearStartedServices();
        buttons.findViewById(R.id.btn_pause).performClick();
        assertEquals(3, shadowOf(app).getNextStartedService().getIntExtra("extra_command", -1));
        buttons.findViewById(R.id.btn_stop).performClick();
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("extra_command", -1));

        View widget = service.floatingView;
        assertTrue(shown(widget));
        View handle = widget.findViewById(R.id.btn_floating_view);
        // Dragging the handle by (+50, +80) must leave the widget at x 50 and y 380, while a press
        // and release two pixels apart counts as a tap that opens the action layout.
        touch(handle, MotionEvent.ACTION_DOWN, 100, 100);
        touch(handle, MotionEvent.ACTION_MOVE, 150, 180);
        touch(handle, MotionEvent.ACTION_UP, 150, 180);
        assertEquals(50, service.widgetParams.x);
        assertEquals(380, service.widgetParams.y);
        touch(handle, MotionEvent.ACTION_DOWN, 10, 10);
        touch(handle, MotionEvent.ACTION_UP, 12, 12);
        assertEquals(View.VISIBLE, service.actionLayout.getVisibility());

        // The widget's pause button sends command 3 like the notification's, the screenshot button
        // starts ScreenCapture, and close removes the widget and keeps its last x position, 50, in
        // preferences.
        widget.findViewById(R.id.btn_pause).performClick();
        assertEquals(3, shadowOf(app).getNextStartedService().getIntExtra("extra_command", -1));
        widget.findViewById(R.id.btn_screenshot).performClick();
        assertEquals(ScreenCapture.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.btn_close).performClick();
        assertFalse(shown(widget));
        assertEquals(50, prefs.getInt("floating_widget_last_position_x", 0));
    }

    private static boolean shown(View view) {
        // A view counts as shown when it has a parent, that is, while it is attached to a window
        // or container.
        return view != null && view.getParent() != null;
    }

    private static void touch(View view, int action, float x, float y) {
        // Event and down times are 0 for every event here; the event is recycled after dispatch
        // because it came from obtain().
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void cameraOverlayShowsWhileRecordingAndSwitchesFacing() throws Exception {
        // The camera setting is turned on before recording so the overlay opens with it. The
        // overlay starts on facing 1; the switch button stores facing 0 and reopens a camera, and
        // close releases the camera and removes the overlay.
        prefs.putBoolean(app.getString(R.string.key_show_camera), true);
        record();
        View overlay = service().cameraFloatView;
        assertTrue(shown(overlay));
        Camera front = service().cameraView.camera;
        assertNotNull(front);
        assertEquals(1, service().cameraView.getFacing());
        overlay.findViewById(R.id.btn_switch_camera).performClick();
        assertEquals(0, prefs.getInt("floating_camera_facing", 1));
        assertNotNull(service().cameraView.camera);
        overlay.findViewById(R.id.btn_close).performClick();
        assertEquals(null, service().cameraView.camera);
        assertFalse(shown(overlay));
    }

    @Test
    public void shakeRecordsOrTakesAScreenshot() throws Exception {
        // Setting the shake preference to 1 registers the service's detector with the sensor
        // manager.
        SensorManager sensors = app.getSystemService(SensorManager.class);
        ShadowSensorManager shadow = shadowOf(sensors);
        prefs.setInt(app.getString(R.string.key_shake), 1);
        assertTrue(shadow.hasListener(service().shakeDetector));
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A reading of gravity alone starts nothing, while 40 on the x axis is enough to start the
        // ScreenRecorder activity.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.8f}).build());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{40f, 0f, 9.8f}).build();
        shadow.sendSensorEventToListeners(event);
        assertEquals(ScreenRecorder.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Mode 2 turns the same shake into a screenshot; the clock is moved on by more than a
        // second before the second shake is sent.
        prefs.setInt(app.getString(R.string.key_shake), 2);
        idle(1100);
        shadow.sendSensorEventToListeners(event);
        assertEquals(ScreenCapture.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Mode 0 unregisters the detector and clears the field.
        prefs.setInt(app.getString(R.string.key_shake), 0);
        assertEquals(null, service().shakeDetector);
    }

    @Test
    public void screenOffAndShutdownStopTheRecording() throws Exception {
        record();
        // By default, screen-off stops the recording; with the stop-on-screen-off preference false
        // the recording keeps going, but a shutdown broadcast still stops it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertTrue(ScreenRecorderService.isIdle());

        prefs.putBoolean(app.getString(R.string.key_stop_on_screen_off), false);
        record();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertTrue(ScreenRecorderService.isRecording());
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle(100);
        assertTrue(ScreenRecorderService.isIdle());
    }

    @Test
    public void screenshotSavesTheScreenAsJpegAndOpensTheDialog() throws Exception {
        // Fragment 1 is the screenshot list; its fab takes a screenshot after consent, and the
        // image row appears asynchronously.
        MediaListFragment screenshots = (MediaListFragment) main.getSupportFragmentManager().getFragments().get(1);
        screenshots.fab.performClick();
        consent(true);
        waitFor(() -> {
            try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                return cursor.getCount() == 1;
            }
        });
        // The one-element array lets the lambda hand back the intent it consumed; other started
        // activities are skipped until MediaActionDialog comes.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            started[0] = shadowOf(app).getNextStartedActivity();
            return started[0] != null && started[0].getComponent() != null
                    && started[0].getComponent().getClassName().equals(MediaActionDialog.class.getName());
        });
        Intent dialog = started[0];
        MediaDetail shot = dialog.getParcelableExtra("extra_media");
        assertEquals("image/jpeg", shot.getMimeType());
        Bitmap saved = BitmapFactory.decodeFile(shot.getPath());
        // Only the centre pixel is read; green is checked alone within 8, and red and blue are
        // checked as a sum within 16, so swapping the two does not matter.
        int pixel = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // the stand-in screen's colour (the host's canvas may swap red and blue)
        assertEquals(0x60, (pixel >> 8) & 0xFF, 8);
        assertEquals(0xC0, ((pixel >> 16) & 0xFF) + (pixel & 0xFF), 16);
        waitFor(() -> screenshots.adapter.countMediaItems() == 1);

        // For an image the play icon is hidden; the thumbnail opens a VIEW intent and share opens
        // a chooser, while delete finishes the dialog and empties the list.
        MediaActionDialog actions = Robolectric.buildActivity(MediaActionDialog.class, dialog).setup().get();
        assertEquals(View.GONE, actions.findViewById(R.id.iv_video_play).getVisibility());
        actions.findViewById(R.id.iv_thumbnail).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(actions).getNextStartedActivity().getAction());
        actions.findViewById(R.id.iv_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(actions).getNextStartedActivity().getAction());
        actions.findViewById(R.id.iv_delete).performClick();
        assertTrue(actions.isFinishing());
        waitFor(() -> screenshots.adapter.hasNoMediaItems());
    }
}
