/*
 * Robolectric tests for MainActivity's shell. They cover the three-page pager kept in step with
 * the bottom navigation, the checks that close the app on a small screen or refused permissions,
 * and the back-button sequence with its rate dialog. They also cover the settings rows (choice
 * dialogs, switches, overlay-gated switches, link rows, remove ads) and ads that follow the
 * purchase flag. Tests share state through the AppPreferences singleton, the static paid answer of
 * RecordingController and AppCompat's default night mode, so tearDown resets the paid answer and
 * destroys the one activity a test opened.
 */
package com.renberen.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.media.list.MediaListFragment;

import com.renberen.screenrecorder.activity.MainActivity;
import com.renberen.screenrecorder.model.MediaDetail;

import controller.RecordingController;
import host.Host;
import permission.PermissionHelper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        // The same preference store the app reads, so values put here before start are seen by the
        // activity.
        prefs = AppPreferences.getInstance(app);
    }

    @After
    public void tearDown() {
        // Resets the static paid answer that the remove-ads test sets, so it cannot leak into
        // later tests.
        RecordingController.answerPaid(false);
        // AppCompat recreates every living activity on a theme change: end this test's one
        if (controller != null) {
            // Runs pending main-looper work before the activity is destroyed.
            idle();
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        // Brings the activity to resumed and then runs 100 ms of main-looper work queued during
        // startup.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private String key(int id) {
        // Preference keys are string resources, so the tests read the same names the app does.
        return app.getString(id);
    }

    @Test
    public void startShowsThePagesInStepWithTheNavigation() {
        // Turns the floating button on before start; start turns it off again because the overlay
        // permission is missing.
        prefs.putBoolean(key(R.string.key_show_floating_button), true);
        MainActivity activity = start();
        assertEquals(3, activity.viewPager.getAdapter().getCount());
        assertEquals("Videos", activity.getTitle().toString());

        activity.bottomNavigation.setSelectedItemId(R.id.nav_settings);
        // Choosing the settings tab moves the pager to page 2, and moving the pager to page 1
        // selects the screenshots tab; the title follows in both directions.
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertEquals("Settings", activity.getTitle().toString());
        activity.viewPager.setCurrentItem(1);
        assertEquals(R.id.nav_screenshots, activity.bottomNavigation.getSelectedItemId());
        assertEquals("Screenshots", activity.getTitle().toString());

        Intent command = shadowOf(app).getNextStartedService();
        // Start also starts a service command whose extra_command is 5.
        assertEquals(5, command.getIntExtra("extra_command", -1));
        // No overlay permission: the features that draw over other apps are turned off
        assertFalse(prefs.getBoolean(key(R.string.key_show_floating_button), true));
        assertFalse(prefs.getBoolean(key(R.string.key_countdown_before_start), true));
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void aScreenTooSmallForTheSettingsClosesTheApp() {
        MainActivity activity = start();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        controller = null;
    }

    @Test
    public void refusedMandatoryPermissionsCloseTheApp() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = start();
        assertFalse(activity.isFinishing());
        // Denial alone does not close the app; delivering the refused result does, and the pager
        // is left without an adapter.
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_PERMISSIONS,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(null, activity.viewPager.getAdapter());
    }

    @Test
    public void backReturnsToVideosThenTriesTheRateDialogThenCloses() {
        MainActivity activity = start();
        activity.viewPager.setCurrentItem(2);
        // Back on any page other than Videos first returns to page 0 without finishing.
        activity.onBackPressed();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // On Videos, back first shows the rate dialog; a further back closes the app.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnVideosClosesWhenNoRateDialogIsBuilt() {
        // The user went to rate already
        prefs.putBoolean("show_rate", false);
        MainActivity activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Taps the row, then lays out the dialog's list at 600 px wide and at most 2000 px high so
     * that the holder at the position exists, taps it, and idles so the choice is stored.
     */
    private void choose(MainActivity activity, int row, int position) {
        activity.findViewById(row).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 600, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void choiceRowsStoreTheChoiceAndShowIt() {
        MainActivity activity = start();
        choose(activity, R.id.pref_orientation, 2);
        // Position 2 of the orientation list is stored as 2 and shown as Landscape.
        assertEquals(2, prefs.getInt(key(R.string.key_orientation)));
        assertEquals("Landscape", ((TextView) activity.findViewById(R.id.tv_orientation_value)).getText().toString());

        choose(activity, R.id.pref_bitrate, 3);
        // Position 3 of the bitrate list stores 2500000 bits per second, shown as 2.5 Mbps
        // (2500000 / 1000000).
        assertEquals(2500000, prefs.getInt(key(R.string.key_bitrate), -1));
        assertEquals("2.5 Mbps", ((TextView) activity.findViewById(R.id.tv_bitrate_value)).getText().toString());

        choose(activity, R.id.pref_resolution, 0);
        assertEquals("360x760", prefs.getString(key(R.string.key_resolution), null));
        assertEquals("360x760", ((TextView) activity.findViewById(R.id.tv_resolution_value)).getText().toString());

        // A theme choice applies at once: the activity comes back in the new theme
        choose(activity, R.id.pref_theme, 2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The theme change recreates the activity, so the new instance is read through the
        // controller instead of the old reference.
        assertEquals("Dark", ((TextView) controller.get().findViewById(R.id.tv_theme_value)).getText().toString());
    }

    @Test
    public void switchRowsToggle() {
        MainActivity activity = start();
        SwitchCompat audio = activity.findViewById(R.id.sc_record_audio);
        assertTrue(audio.isChecked());
        // A tap on the row, not on the switch, flips the switch.
        activity.findViewById(R.id.pref_record_audio).performClick();
        assertFalse(audio.isChecked());
        activity.findViewById(R.id.pref_stop_on_screen_off).performClick();
        assertFalse(((SwitchCompat) activity.findViewById(R.id.sc_stop_on_screen_off)).isChecked());
        // The switch shown must match the stored audio preference.
        assertTrue(audio.isChecked() == prefs.getBoolean(key(R.string.key_record_audio), true));
    }

    @Test
    public void overlayRowsAskForTheOverlayPermissionFirst() {
        MainActivity activity = start();
        // Drops the command sent at start, so the next started service is the one this row sends.
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.pref_show_floating_button).performClick();
        idle();
        // Without the overlay permission, the tap asks for it instead of turning the switch on.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.sc_show_floating_button)).isChecked());

        // Grants the permission before the result arrives, so returning from settings turns the
        // switch on and starts service command 7.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        idle();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.sc_show_floating_button)).isChecked());
        assertEquals(7, shadowOf(app).getNextStartedService().getIntExtra("extra_command", -1));

        activity.findViewById(R.id.pref_show_camera).performClick();
        // With the permission now granted, the camera row turns on at the click without asking
        // again.
        assertTrue(((SwitchCompat) activity.findViewById(R.id.sc_show_camera)).isChecked());
    }

    @Test
    public void linkRowsSendTheirIntents() {
        MainActivity activity = start();
        activity.findViewById(R.id.pref_privacy_policy).performClick();
        assertEquals("https", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        activity.findViewById(R.id.pref_rate_app).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        // The rate row opens the store page for the app's package and stops the rate prompt from
        // showing.
        assertEquals("market://details?id=com.renberen.screenrecorder", rate.getDataString());
        assertFalse(prefs.getBoolean("show_rate", true));
        activity.findViewById(R.id.pref_share_app).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.pref_more_apps).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://dev"));
    }

    @Test
    public void removeAdsStaysUnpaidUnlessATestPays() {
        MainActivity activity = start();
        View row = activity.findViewById(R.id.pref_remove_ads);
        // While unpaid, a click leaves the row visible; once answerPaid(true) reports a purchase,
        // the next click hides it.
        row.performClick();
        assertEquals(View.VISIBLE, row.getVisibility());
        RecordingController.answerPaid(true);
        row.performClick();
        assertEquals(View.GONE, row.getVisibility());
    }

    @Test
    public void adsFollowThePurchaseState() {
        MainActivity activity = start();
        MediaListFragment videos = (MediaListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        MediaDetail video = new MediaDetail(1, "a.mp4", "/a.mp4", 1, 1, 1);
        // One video followed by an ad placeholder, so ads are on with two items.
        videos.adapter.setItems(Arrays.asList(video, MediaDetail.adPlaceholder()));
        assertTrue(activity.adsEnabled);

        // Storing the purchase flag turns ads off at once, and the adapter's count drops from 2 to
        // 1, keeping a non-null item at 0.
        prefs.putBoolean("is_pro_version_purchased", true);
        assertFalse(activity.adsEnabled);
        assertEquals(1, videos.adapter.getItemCount());
        assertNotNull(videos.adapter.getItem(0));
    }
}
