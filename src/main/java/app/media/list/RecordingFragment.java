/*
 * Shows the recordings list and switches it into a recording display while the screen recorder
 * service is not idle. On view creation it reads the service's current state to set up the
 * buttons, then registers a receiver whose callbacks keep the view in step with later starts,
 * pauses and stops. The receiver is unregistered when the view is destroyed. The main button
 * requests permissions and then opens the recorder. On Android N and later, the pause button sends
 * pause or resume commands to the service.
 */
package app.media.list;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renberen.screenrecorder.R;
import com.renberen.screenrecorder.activity.MediaProjectionCreator;
import com.renberen.screenrecorder.activity.ScreenRecorder;
import com.renberen.screenrecorder.receiver.RecordingReceiver;
import com.renberen.screenrecorder.service.ScreenRecorderService;
import com.renberen.screenrecorder.widget.RotationImageView;

public class RecordingFragment extends MediaListFragment {
    /**
     * Bound in onViewCreated, so receiver callbacks that use it rely on registration happening
     * after binding.
     */
    public RotationImageView recordingView;
    public FloatingActionButton pauseButton;

    @Override
    public int mediaType() {
        return 0;
    }

    /**
     * Each callback updates the same set of views for one state, so the three must stay consistent
     * with the checks in onViewCreated.
     */
    public final RecordingReceiver receiver = new RecordingReceiver() {
        @Override
        public void onRecordingPaused() {
            // The pause button is only shown or wired on Android N and later; on older versions it
            // keeps its layout visibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pauseButton.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(R.drawable.ic_record);
            }
            fab.setImageResource(R.drawable.fab_stop);
            recordingView.setVisibility(View.VISIBLE);
            // Paused keeps the indicator visible but still, unlike started, which rotates it.
            recordingView.stopRotation();
            emptyView.setVisibility(View.GONE);
            // Swipe refresh is disabled so the hidden list cannot be refreshed during a recording.
            recyclerView.setVisibility(View.GONE);
            swipeRefresh.setEnabled(false);
        }

        @Override
        public void onRecordingStarted() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pauseButton.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(R.drawable.fab_pause);
            }
            fab.setImageResource(R.drawable.fab_stop);
            recordingView.setVisibility(View.VISIBLE);
            recordingView.startRotation();
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            swipeRefresh.setEnabled(false);
        }

        @Override
        public void onRecordingStopped() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pauseButton.setVisibility(View.GONE);
            }
            fab.setImageResource(R.drawable.ic_record);
            recordingView.stopRotation();
            recordingView.setVisibility(View.GONE);
            // The list and empty views are not made visible here; only reloadMedia runs after the
            // indicator is hidden.
            reloadMedia();
        }
    };

    @Override
    public void onDestroyView() {
        // Balances the register call at the end of onViewCreated, before the parent tears the view
        // down.
        receiver.unregister(activity);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recordingView = view.findViewById(R.id.recording_view);
        pauseButton = view.findViewById(R.id.btn_pause);
        // Restores the recording display when the view is recreated while the service is still
        // recording or paused.
        if (!ScreenRecorderService.isIdle()) {
            // recorder is running
            fab.setImageResource(R.drawable.fab_stop);
            swipeRefresh.setEnabled(false);
            recordingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            // its state
            if (ScreenRecorderService.isRecording()) {
                // A paused service leaves the indicator visible but not rotating.
                recordingView.startRotation();
            }
        }

        fab.setOnClickListener(this::onRecordClicked);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pauseButton.setOnClickListener(this::onPauseClicked);
            if (ScreenRecorderService.isPaused()) {
                pauseButton.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(R.drawable.ic_record);
            } else if (ScreenRecorderService.isRecording()) {
                pauseButton.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(R.drawable.fab_pause);
            } else if (ScreenRecorderService.isIdle()) {
                pauseButton.setVisibility(View.GONE);
            }
        }
        // Registered last, after every view is bound and set up, so a broadcast cannot reach a
        // callback with null views.
        receiver.register(activity);
    }

    /**
     * Opens the screen recorder through the media projection request.
     *
     * @param isAllow result passed by the permission callback, not used
     */
    private void start(boolean isAllow) {
        startActivity(MediaProjectionCreator.createIntent(activity, ScreenRecorder.class));
    }

    private void onRecordClicked(View view) {
        // The helper calls start once permissions are handled, and start ignores the result it is
        // given.
        permissionHelper.requestPermissions(this::start);
    }

    private void onPauseClicked(View view) {
        // When the service is idle neither branch runs, so the click sends nothing.
        if (ScreenRecorderService.isRecording()) {
            // pause
            Intent pause = new Intent(activity, ScreenRecorderService.class);
            pause.putExtra("extra_command", 3);
            activity.startService(pause);
        } else if (ScreenRecorderService.isPaused()) {
            // resume
            Intent resume = new Intent(activity, ScreenRecorderService.class);
            resume.putExtra("extra_command", 2);
            activity.startService(resume);
        }
    }
}
