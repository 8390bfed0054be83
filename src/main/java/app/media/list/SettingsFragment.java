/*
 * Settings screen for the screen recorder. onViewCreated builds resolution choices from the
 * display, finds every row, wires click handlers and draws each value from AppPreferences once.
 * Switch and picker clicks never redraw rows directly: they write a preference or open a
 * ChoiceSettingDialog, and onSharedPreferenceChanged maps the changed key back to its update
 * method. Three options are toggled only after PermissionHelper reports the overlay permission,
 * and their switches also read that permission. A RecordingReceiver swaps the settings list for a
 * recording panel while the service records, and onDestroyView releases what onViewCreated set up.
 */
package app.media.list;

import util.AppPreferences;
import util.ShakeDetector;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import ui.ChoiceSettingDialog;

import com.renberen.screenrecorder.MainApplication;
import com.renberen.screenrecorder.R;
import com.renberen.screenrecorder.receiver.RecordingReceiver;
import com.renberen.screenrecorder.service.ScreenRecorderService;
import com.renberen.screenrecorder.widget.RotationImageView;

import java.util.ArrayList;
import java.util.List;

import billing.CameraSupport;

import controller.RecordingController;

import permission.PermissionListener;
import permission.PermissionHelper;

public class SettingsFragment extends BaseSettingsFragment {
    public TextView bitrateText;
    public TextView countdownText;
    public ConstraintLayout removeAdsLayout;
    public SwitchCompat countdownBeforeStartSwitch;
    /**
     * Last entry of getResolutionOptions, the screen's own short x long size; shown when no
     * resolution is stored.
     */
    public String defaultResolution;
    public TextView frameRateText;
    public SwitchCompat hideWhileRecordingSwitch;
    public NestedScrollView contentScroll;
    public TextView orientationText;
    public PermissionHelper permissionHelper;
    public FrameLayout recordingContainer;
    public RecordingController recordingController;
    public RotationImageView recordingView;
    public SwitchCompat recordAudioSwitch;
    public TextView resolutionText;
    public SwitchCompat showCameraSwitch;
    public SwitchCompat showFloatingButtonSwitch;
    public TextView shakeText;
    public SwitchCompat stopOnScreenOffSwitch;
    public TextView themeText;
    /**
     * Recording broadcasts switch the screen between the settings list and the recording panel;
     * registered at the end of onViewCreated.
     */
    public final RecordingReceiver recordingReceiver = new RecordingReceiver() {
        @Override
        public void onRecordingPaused() {
            // A paused recording keeps the panel up but halts the spinning view.
            contentScroll.setVisibility(View.GONE);
            recordingContainer.setVisibility(View.VISIBLE);
            recordingView.stopRotation();
        }

        @Override
        public void onRecordingStarted() {
            contentScroll.setVisibility(View.GONE);
            recordingContainer.setVisibility(View.VISIBLE);
            recordingView.startRotation();
        }

        @Override
        public void onRecordingStopped() {
            // Stopping restores the settings list and hides the panel.
            contentScroll.setVisibility(View.VISIBLE);
            recordingView.stopRotation();
            recordingContainer.setVisibility(View.GONE);
        }
    };

    /**
     * Row click for the three plain switches: pref_hide_while_recording and
     * pref_stop_on_screen_off pick their own keys, and any other row falls back to record audio.
     * The stored flag is inverted with a missing value read as true, so the first tap writes
     * false; the switch is redrawn by onSharedPreferenceChanged, not here.
     */
    private void toggleSwitchPref(View view) {
        String key = getString(R.string.key_record_audio);
        int id = view.getId();
        if (id != R.id.pref_hide_while_recording) {
            if (id == R.id.pref_stop_on_screen_off) {
                key = getString(R.string.key_stop_on_screen_off);
            }
        } else {
            key = getString(R.string.key_hide_while_recording);
        }
        AppPreferences.getInstance(activity).putBoolean(key, !AppPreferences.getInstance(activity).getBoolean(key, true));
    }

    // These options draw over other apps, so they need the overlay permission first
    private void onOverlayOptionClicked(final View view) {
        // The toggle runs only in onGranted, after the helper reports the overlay permission.
        this.permissionHelper.request(new PermissionListener() {
            @Override
            public void onGranted() {
                String key = getString(R.string.key_countdown_before_start);
                // Every key defaults to true except show camera, whose first tap therefore writes
                // true. An id outside the three cases keeps the countdown key.
                boolean defaultValue = true;
                switch (view.getId()) {
                    case R.id.pref_countdown_before_start:
                        key = getString(R.string.key_countdown_before_start);
                        break;
                    case R.id.pref_show_camera:
                        key = getString(R.string.key_show_camera);
                        defaultValue = false;
                        break;
                    case R.id.pref_show_floating_button:
                        key = getString(R.string.key_show_floating_button);
                        break;
                }
                AppPreferences.getInstance(activity).putBoolean(key, !AppPreferences.getInstance(activity).getBoolean(key, defaultValue));
                // Only the floating button change is also pushed to the recorder service.
                if (getString(R.string.key_show_floating_button).equals(key)) {
                    ScreenRecorderService.sendShowFloatingButton(activity);
                }
            }

            @Override
            public void onDenied() {
                // Nothing is written on denial; redrawing shows the three switches unchecked while
                // the permission is missing, whatever is stored.
                updateCountdownSwitch();
                updateFloatingSwitch();
                updateCameraSwitch();
            }
        }, PermissionHelper.OVERLAY);
    }

    /**
     * Maps the clicked row to its preference key resource and opens a choice dialog for it;
     * pref_resolution and any unlisted row use the resolution key. The chosen value shows up
     * through onSharedPreferenceChanged once the key changes.
     */
    private void onOptionPickerClicked(View view) {
        int keyId;
        switch (view.getId()) {
            case R.id.pref_bitrate:
                keyId = R.string.key_bitrate;
                break;
            case R.id.pref_countdown_value:
                keyId = R.string.key_countdown_value;
                break;
            case R.id.pref_frame_rate:
                keyId = R.string.key_frame_rate;
                break;
            case R.id.pref_orientation:
                keyId = R.string.key_orientation;
                break;
            case R.id.pref_shake:
                keyId = R.string.key_shake;
                break;
            case R.id.pref_theme:
                keyId = R.string.key_theme;
                break;
            default:
                keyId = R.string.key_resolution;
                break;
        }
        new ChoiceSettingDialog(activity, keyId).show();
    }

    private void onRemoveAdsClicked(View view) {
        // Hands the click to the controller created in onViewCreated.
        this.recordingController.launch();
    }

    private void onPrivacyPolicyClicked(View view) {
        // A failure to start the viewer, such as no activity able to open the link, is logged and
        // ignored.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sites.google.com/view/sample-studio")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRateAppClicked(View view) {
        try {
            // Tries the store app first by pinning the intent to its package; if that start
            // throws, the web page is tried. show_rate is cleared only after a start succeeds, so
            // a total failure leaves it untouched.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())).setPackage("com.android.vending"));
            AppPreferences.getInstance(activity).putBoolean("show_rate", false);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                AppPreferences.getInstance(activity).putBoolean("show_rate", false);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private void onShareAppClicked(View view) {
        try {
            // Shares a plain-text message through the system chooser; failures are only logged.
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)).putExtra(Intent.EXTRA_TEXT, "Hey check out my app at: https://play.google.com/store/apps/details?id=" + activity.getPackageName()).setType("text/plain"), getString(R.string.share_with)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onMoreAppsClicked(View view) {
        try {
            // Same store-app-then-web fallback as the rate action, without touching any
            // preference.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=1234567890123456789")).setPackage("com.android.vending"));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789")));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The stored bitrate is in bits per second, and -1, also the default, means automatic; e.g.
     * 2500000 shows "2.5 Mbps". A value outside these cases returns without setText, leaving the
     * previous text.
     */
    public final void updateBitrateText() {
        switch (AppPreferences.getInstance(activity).getInt(getString(R.string.key_bitrate), -1)) {
            case -1:
                bitrateText.setText(R.string.auto);
                return;
            case 1000000:
                bitrateText.setText("1 Mbps");
                return;
            case 1500000:
                bitrateText.setText("1.5 Mbps");
                return;
            case 2500000:
                bitrateText.setText("2.5 Mbps");
                return;
            case 4000000:
                bitrateText.setText("4 Mbps");
                return;
            case 5000000:
                bitrateText.setText("5 Mbps");
                return;
            case 7500000:
                bitrateText.setText("7.5 Mbps");
                return;
            case 8000000:
                bitrateText.setText("8 Mbps");
                return;
            case 12000000:
                bitrateText.setText("12 Mbps");
                return;
            case 16000000:
                bitrateText.setText("16 Mbps");
                return;
            case 24000000:
                bitrateText.setText("24 Mbps");
                return;
            default:
                return;
        }
    }

    public final void updateCountdownText() {
        // Default is 3 seconds; only 3, 5, 10, 20 and 30 get a label, and any other value leaves
        // the text as it was.
        int countdownValue = AppPreferences.getInstance(activity).getInt(getString(R.string.key_countdown_value), 3);
        if (countdownValue != 3) {
            if (countdownValue != 5) {
                if (countdownValue != 10) {
                    if (countdownValue != 20) {
                        if (countdownValue == 30) {
                            countdownText.setText("30s");
                            return;
                        }
                        return;
                    }
                    countdownText.setText("20s");
                    return;
                }
                countdownText.setText("10s");
                return;
            }
            countdownText.setText("5s");
            return;
        }
        countdownText.setText("3s");
    }

    public final void updateCountdownSwitch() {
        // Checked only when the overlay permission is held and the flag, default true, is set;
        // losing the permission unchecks it without changing the stored flag.
        countdownBeforeStartSwitch.setChecked(PermissionHelper.hasPermission(activity, PermissionHelper.OVERLAY) && AppPreferences.getInstance(activity).getBoolean(getString(R.string.key_countdown_before_start), true));
    }

    public final void updateFrameRateText() {
        // Default is 30; 24, 25, 30, 48, 50 and 60 are labelled, and other values leave the text
        // unchanged.
        int frameRate = AppPreferences.getInstance(activity).getInt(getString(R.string.key_frame_rate), 30);
        if (frameRate != 24) {
            if (frameRate != 25) {
                if (frameRate != 30) {
                    if (frameRate != 48) {
                        if (frameRate != 50) {
                            if (frameRate == 60) {
                                frameRateText.setText("60 FPS");
                                return;
                            }
                            return;
                        }
                        frameRateText.setText("50 FPS");
                        return;
                    }
                    frameRateText.setText("48 FPS");
                    return;
                }
                frameRateText.setText("30 FPS");
                return;
            }
            frameRateText.setText("25 FPS");
            return;
        }
        frameRateText.setText("24 FPS");
    }

    public final void updateHideWhileRecordingSwitch() {
        hideWhileRecordingSwitch.setChecked(AppPreferences.getInstance(activity).getBoolean(getString(R.string.key_hide_while_recording), true));
    }

    public final void updateOrientationText() {
        // Read with AppPreferences' own default; 0 is auto, 1 portrait and 2 landscape, and any
        // other value changes nothing.
        int orientationOption = AppPreferences.getInstance(activity).getInt(getString(R.string.key_orientation));
        if (orientationOption != 0) {
            if (orientationOption != 1) {
                if (orientationOption == 2) {
                    orientationText.setText(getString(R.string.landscape));
                    return;
                }
                return;
            }
            orientationText.setText(getString(R.string.portrait));
        } else {
            orientationText.setText(getString(R.string.auto));
        }
    }

    public final void updateRemoveAdsVisibility(boolean isRecording) {
        // Hides the row when the argument is true or CameraSupport reports it unavailable.
        // onViewCreated passes the purchase check, while the controller listener passes the
        // recording state, so either a purchase or a running recording hides it.
        removeAdsLayout.setVisibility((isRecording || !CameraSupport.getInstance(activity).isAvailable()) ? View.GONE : View.VISIBLE);
    }

    public final void updateRecordAudioSwitch() {
        recordAudioSwitch.setChecked(AppPreferences.getInstance(activity).getBoolean(getString(R.string.key_record_audio), true));
    }

    public final void updateResolutionText() {
        // defaultResolution must be set first; onViewCreated assigns it before the first call.
        this.resolutionText.setText(AppPreferences.getInstance(this.activity).getString(getString(R.string.key_resolution), this.defaultResolution));
    }

    public final void updateShakeText() {
        // 0 shows none, 1 recording the screen and 2 taking a screenshot; other values leave the
        // text.
        int option = AppPreferences.getInstance(activity).getInt(getString(R.string.key_shake));
        if (option != 0) {
            if (option != 1) {
                if (option == 2) {
                    shakeText.setText(getString(R.string.take_screenshot));
                    return;
                }
                return;
            }
            shakeText.setText(getString(R.string.record_the_screen));
        } else {
            shakeText.setText(getString(R.string.none));
        }
    }

    public final void updateCameraSwitch() {
        // Same permission gate as the countdown switch, but the stored flag is read through
        // isEnabled instead of getBoolean with a true default.
        showCameraSwitch.setChecked(PermissionHelper.hasPermission(activity, PermissionHelper.OVERLAY) && AppPreferences.getInstance(activity).isEnabled(getString(R.string.key_show_camera)));
    }

    public final void updateFloatingSwitch() {
        // Also requires the overlay permission; the flag defaults to true.
        showFloatingButtonSwitch.setChecked(PermissionHelper.hasPermission(activity, PermissionHelper.OVERLAY) && AppPreferences.getInstance(activity).getBoolean(getString(R.string.key_show_floating_button), true));
    }

    public final void updateStopOnScreenOffSwitch() {
        stopOnScreenOffSwitch.setChecked(AppPreferences.getInstance(activity).getBoolean(getString(R.string.key_stop_on_screen_off), true));
    }

    public final void updateThemeText() {
        // Default 1 is light; 0 follows the system and 2 is dark.
        int themeMode = AppPreferences.getInstance(activity).getInt(getString(R.string.key_theme), 1);
        if (themeMode != 0) {
            if (themeMode != 1) {
                if (themeMode == 2) {
                    themeText.setText(getString(R.string.dark));
                    return;
                }
                return;
            }
            themeText.setText(getString(R.string.light));
        } else {
            themeText.setText(getString(R.string.system_default));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is passed on, letting the helper handle results of the requests it
        // started; resultCode and data are unused here.
        this.permissionHelper.onActivityResult(requestCode);
    }

    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_settings, viewGroup, false);
    }

    public void onDestroyView() {
        // Releases the controller and stops recording broadcasts before the view goes away. A
        // screen too small for the settings made no controller.
        if (this.recordingController != null) {
            this.recordingController.release();
        }
        this.recordingReceiver.unregister(activity);
        super.onDestroyView();
    }

    /**
     * Routes each changed key to the one update method that redraws its row; unknown keys are
     * ignored.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (getString(R.string.key_resolution).equals(key)) {
            updateResolutionText();
        } else if (getString(R.string.key_orientation).equals(key)) {
            updateOrientationText();
        } else if (getString(R.string.key_shake).equals(key)) {
            updateShakeText();
        } else if (getString(R.string.key_theme).equals(key)) {
            updateThemeText();
            // A theme change also reapplies the theme through the application, not only the label.
            MainApplication.applyTheme(activity);
        } else if (getString(R.string.key_frame_rate).equals(key)) {
            updateFrameRateText();
        } else if (getString(R.string.key_bitrate).equals(key)) {
            updateBitrateText();
        } else if (getString(R.string.key_countdown_value).equals(key)) {
            updateCountdownText();
        } else if (getString(R.string.key_record_audio).equals(key)) {
            updateRecordAudioSwitch();
        } else if (getString(R.string.key_countdown_before_start).equals(key)) {
            updateCountdownSwitch();
        } else if (getString(R.string.key_show_floating_button).equals(key)) {
            updateFloatingSwitch();
        } else if (getString(R.string.key_hide_while_recording).equals(key)) {
            updateHideWhileRecordingSwitch();
        } else if (getString(R.string.key_stop_on_screen_off).equals(key)) {
            updateStopOnScreenOffSwitch();
        } else if (getString(R.string.key_show_camera).equals(key)) {
            updateCameraSwitch();
        }
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Created before the support check, so the helper exists even when the method returns
        // early below.
        permissionHelper = new PermissionHelper(this);
        List<String> resolutionOptions = getResolutionOptions();
        // A null list means the display's short edge is under 360 pixels: the user is told and the
        // activity finishes before any row, controller or receiver is set up.
        if (resolutionOptions == null) {
            Toast.makeText(activity, R.string.msg_not_support_device, Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
        }
        recordingContainer = view.findViewById(R.id.fl_recording_view);
        recordingView = view.findViewById(R.id.recording_view);
        contentScroll = view.findViewById(R.id.nsv_content);
        ConstraintLayout shakeLayout = view.findViewById(R.id.pref_shake);
        removeAdsLayout = view.findViewById(R.id.pref_remove_ads);
        // The detector is built with no listener just to ask whether shake detection works here;
        // if not, the shake row is hidden but still gets its click handler below.
        if (!new ShakeDetector(activity, null).isSupported()) {
            shakeLayout.setVisibility(View.GONE);
        }

        updateRemoveAdsVisibility(CameraSupport.isProPurchased(activity));
        // The listener hides the remove-ads row while a recording runs and shows it again after it
        // stops, subject to the availability check.
        recordingController = new RecordingController(activity, new RecordingController.RecordingStateListener() {
            @Override
            public void onRecordingStopped() {
                updateRemoveAdsVisibility(false);
            }

            @Override
            public void onRecordingStarted() {
                updateRemoveAdsVisibility(true);
            }
        });
        // Restores the recording panel if the service was already busy when the view was made; the
        // view spins only while recording, so a busy but non-recording state shows it still.
        if (!ScreenRecorderService.isIdle()) {
            contentScroll.setVisibility(View.GONE);
            recordingContainer.setVisibility(View.VISIBLE);
            if (ScreenRecorderService.isRecording()) {
                recordingView.startRotation();
            }
        }
        // The list is never empty here and always ends with the native size, which becomes the
        // fallback resolution.
        defaultResolution = resolutionOptions.get(resolutionOptions.size() - 1);
        view.findViewById(R.id.pref_remove_ads).setOnClickListener(this::onRemoveAdsClicked);
        view.findViewById(R.id.pref_privacy_policy).setOnClickListener(this::onPrivacyPolicyClicked);
        view.findViewById(R.id.pref_rate_app).setOnClickListener(this::onRateAppClicked);
        view.findViewById(R.id.pref_share_app).setOnClickListener(this::onShareAppClicked);
        view.findViewById(R.id.pref_more_apps).setOnClickListener(this::onMoreAppsClicked);
        resolutionText = view.findViewById(R.id.tv_resolution_value);
        orientationText = view.findViewById(R.id.tv_orientation_value);
        shakeText = view.findViewById(R.id.tv_shake_value);
        themeText = view.findViewById(R.id.tv_theme_value);
        frameRateText = view.findViewById(R.id.tv_frame_rate_value);
        bitrateText = view.findViewById(R.id.tv_bitrate_value);
        countdownText = view.findViewById(R.id.tv_countdown_value_value);
        recordAudioSwitch = view.findViewById(R.id.sc_record_audio);
        countdownBeforeStartSwitch = view.findViewById(R.id.sc_countdown_before_start);
        showFloatingButtonSwitch = view.findViewById(R.id.sc_show_floating_button);
        hideWhileRecordingSwitch = view.findViewById(R.id.sc_hide_while_recording);
        stopOnScreenOffSwitch = view.findViewById(R.id.sc_stop_on_screen_off);
        showCameraSwitch = view.findViewById(R.id.sc_show_camera);
        view.findViewById(R.id.pref_record_audio).setOnClickListener(this::toggleSwitchPref);
        view.findViewById(R.id.pref_hide_while_recording).setOnClickListener(this::toggleSwitchPref);
        view.findViewById(R.id.pref_stop_on_screen_off).setOnClickListener(this::toggleSwitchPref);
        view.findViewById(R.id.pref_countdown_before_start).setOnClickListener(this::onOverlayOptionClicked);
        view.findViewById(R.id.pref_show_floating_button).setOnClickListener(this::onOverlayOptionClicked);
        view.findViewById(R.id.pref_show_camera).setOnClickListener(this::onOverlayOptionClicked);
        view.findViewById(R.id.pref_resolution).setOnClickListener(this::onOptionPickerClicked);
        view.findViewById(R.id.pref_orientation).setOnClickListener(this::onOptionPickerClicked);
        shakeLayout.setOnClickListener(this::onOptionPickerClicked);
        view.findViewById(R.id.pref_theme).setOnClickListener(this::onOptionPickerClicked);
        view.findViewById(R.id.pref_frame_rate).setOnClickListener(this::onOptionPickerClicked);
        view.findViewById(R.id.pref_bitrate).setOnClickListener(this::onOptionPickerClicked);
        view.findViewById(R.id.pref_countdown_value).setOnClickListener(this::onOptionPickerClicked);
        // Every row is drawn once from stored values; later changes arrive through
        // onSharedPreferenceChanged.
        updateResolutionText();
        updateOrientationText();
        updateShakeText();
        updateThemeText();
        updateFrameRateText();
        updateBitrateText();
        updateCountdownText();
        updateRecordAudioSwitch();
        updateCountdownSwitch();
        updateFloatingSwitch();
        updateHideWhileRecordingSwitch();
        updateStopOnScreenOffSwitch();
        updateCameraSwitch();
        // Registered last, after every view the receiver touches has been found.
        recordingReceiver.register(activity);
    }

    /**
     * Rounds to the nearest even number, e.g. 1066.67 / 2 = 533.33, rounded to 533, times 2 gives
     * 1066.
     */
    public final int roundToEven(float value) {
        return Math.round(value / 2.0f) * 2;
    }

    // Builds "short x long" resolutions that keep the screen's aspect ratio; null if the screen is too small
    public final List<String> getResolutionOptions() {
        // getRealSize gives the full display size including system bars, in the current
        // orientation; taking the max and min below makes the result independent of orientation.
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        int width = size.x;
        int height = size.y;
        int longEdge = width > height ? width : height;
        int shortEdge = width < height ? width : height;
        if (shortEdge < 360 || longEdge < (longEdge * 360) / shortEdge) {
            return null;
        }
        List<String> options = new ArrayList<>();
        // For a 1080x2400 display this yields 360x800, 480x1066, 720x1600 and 1080x2400; the 1440
        // tier is skipped since 1080 < 1440.
        options.add("360x" + roundToEven(360.0f * longEdge / shortEdge));
        if (shortEdge >= 480) {
            options.add("480x" + roundToEven(480.0f * longEdge / shortEdge));
        }
        if (shortEdge >= 720) {
            options.add("720x" + roundToEven(720.0f * longEdge / shortEdge));
        }
        if (shortEdge >= 1080) {
            options.add("1080x" + roundToEven(1080.0f * longEdge / shortEdge));
        }
        if (shortEdge >= 1440) {
            options.add("1440x" + roundToEven(longEdge * 1440.0f / shortEdge));
        }
        // The native size is added unless a tier already produced it, as 1080x2400 does above, so
        // it ends the list exactly once.
        if (!options.contains(shortEdge + "x" + longEdge)) {
            options.add(shortEdge + "x" + longEdge);
        }
        return options;
    }
}
