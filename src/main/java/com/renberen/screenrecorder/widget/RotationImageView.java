package com.renberen.screenrecorder.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that spins while recording.
 */
public class RotationImageView extends AppCompatImageView {
    public final ObjectAnimator rotation = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);

    public RotationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rotation.setDuration(2000);
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
    }

    public void startRotation() {
        if (!rotation.isStarted()) {
            rotation.start();
        }
    }

    public void stopRotation() {
        rotation.cancel();
        setRotation(0f);
    }
}
