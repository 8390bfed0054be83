/*
 * Lets the user pick the part of a video to keep. The TextureVideoView plays the video, the
 * TimeLineView shows its frames, and dispatchDraw draws the two FrameHandles over the strip, the
 * first for the start and the second for the end. startPosition and endPosition, in milliseconds,
 * are the shared state: onPrepared sets them to the whole video, touches on the strip move them,
 * and playback with checkEnd polling on the main-thread handler stays within them. The listener
 * hears when saving can begin and when playback fails.
 */
package com.renberen.screenrecorder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.renberen.screenrecorder.R;

import java.util.List;

import ui.FrameHandle;

/**
 * Plays a video above a strip of its frames, with a handle at each end of the strip that is
 * dragged to choose the range to keep. A tap on the video plays or pauses it within the range.
 */
public class VideoTrimmerView extends LinearLayout {
    public interface VideoListener {
        /** The video is ready to trim. */
        void enableSave();

        /** The video can't be played. */
        void onTrimError(int what, int extra);
    }

    public final TextureVideoView videoView;
    public final TimeLineView timeLine;
    public final List<FrameHandle> handles;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public VideoListener listener;
    public int duration;
    public int startPosition;
    public int endPosition;
    private FrameHandle dragged;

    public VideoTrimmerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        LayoutInflater.from(context).inflate(R.layout.view_video_trimmer, this, true);
        videoView = findViewById(R.id.video_view);
        timeLine = findViewById(R.id.time_line_view);
        handles = FrameHandle.createHandles(context);
        // The strip is inset by a handle's width on each side, so both handles fit at its ends.
        int handleWidth = FrameHandle.getFirstWidth(handles);
        LayoutParams params = (LayoutParams) timeLine.getLayoutParams();
        params.leftMargin = handleWidth;
        params.rightMargin = handleWidth;
        videoView.setOnPreparedListener(mp -> onPrepared());
        // Returning true tells the player the error was handled here.
        videoView.setOnErrorListener((mp, what, extra) -> {
            if (listener != null) {
                listener.onTrimError(what, extra);
            }
            return true;
        });
        videoView.setOnClickListener(v -> togglePlayback());
    }

    public void setOnVideoListener(VideoListener listener) {
        this.listener = listener;
    }

    public void setVideoURI(Uri uri) {
        videoView.setVideoURI(uri);
        timeLine.setVideo(uri);
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    private void onPrepared() {
        duration = videoView.getDuration();
        startPosition = 0;
        // The range starts as the whole video, and duration > 0 from here on enables touch on the
        // strip.
        endPosition = duration;
        if (listener != null) {
            listener.enableSave();
        }
    }

    public void togglePlayback() {
        if (videoView.isPlaying()) {
            pausePlayback();
        } else {
            int position = videoView.getCurrentPosition();
            // A position outside the range, such as the end left by the last play, restarts
            // playback from the start.
            if (position < startPosition || position >= endPosition) {
                videoView.seekTo(startPosition);
            }
            videoView.start();
            // Starts polling for the end of the range; pausePlayback stops it by removing every
            // queued callback.
            handler.post(this::checkEnd);
        }
    }

    public void pausePlayback() {
        handler.removeCallbacksAndMessages(null);
        videoView.pause();
    }

    /**
     * Playback stops at the end of the range, ready to play it again from its start.
     */
    private void checkEnd() {
        if (videoView.getCurrentPosition() >= endPosition) {
            pausePlayback();
            videoView.seekTo(startPosition);
        } else if (videoView.isPlaying()) {
            // Polling every 100 ms lets playback run up to about that long past endPosition before
            // it stops; once playback is paused, the polling just ends.
            handler.postDelayed(this::checkEnd, 100);
        }
    }

    private float stripLeft() {
        return timeLine.getLeft();
    }

    private float stripWidth() {
        // At least 1, so positions can be computed before layout without dividing by zero.
        return Math.max(1, timeLine.getWidth());
    }

    private float xOf(int position) {
        // For a strip at left 40 that is 1000 wide, 5000 ms of a 20000 ms video maps to 40 + 250 =
        // 290.
        return stripLeft() + (duration > 0 ? stripWidth() * position / duration : 0);
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        // Drawn after the children so the handles sit on top of the strip; the start handle ends
        // at the start's x and the end handle begins at the end's x, both outside the range.
        super.dispatchDraw(canvas);
        FrameHandle left = handles.get(0);
        FrameHandle right = handles.get(1);
        canvas.drawBitmap(left.getBitmap(), xOf(startPosition) - left.getWidth(), timeLine.getTop(), null);
        canvas.drawBitmap(right.getBitmap(), xOf(endPosition), timeLine.getTop(), null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Once a duration is known, touches in the strip's vertical band are taken from the
        // children, while taps on the video still reach its click listener.
        return event.getY() >= timeLine.getTop() && event.getY() <= timeLine.getBottom() && duration > 0;
    }

    /**
     * The handle nearer the touch follows the finger; the start never passes the end.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (duration <= 0) {
            return false;
        }
        // The x position becomes milliseconds, clamped to 0..duration, so a drag past either end
        // pins the handle there.
        int position = (int) ((event.getX() - stripLeft()) / stripWidth() * duration);
        position = Math.max(0, Math.min(duration, position));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A tie goes to the start handle; with start 0 and end 20000, a touch at 5000
                // picks the start.
                dragged = Math.abs(position - startPosition) <= Math.abs(position - endPosition) ? handles.get(0) : handles.get(1);
                // Playback stops first so checkEnd's seeks don't compete with the handle's seeks.
                pausePlayback();
                // fall through
            case MotionEvent.ACTION_MOVE:
                // Falling through, the chosen handle jumps to the touch at once; each handle is
                // bounded by the other, and the video seeks so that position's frame shows.
                if (dragged == handles.get(0)) {
                    startPosition = Math.min(position, endPosition);
                    videoView.seekTo(startPosition);
                } else if (dragged != null) {
                    endPosition = Math.max(position, startPosition);
                    videoView.seekTo(endPosition);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = null;
                return true;
        }
        return false;
    }
}
