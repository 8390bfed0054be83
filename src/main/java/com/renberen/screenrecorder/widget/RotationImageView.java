/*
 * Spins its image around its centre while startRotation's animation is attached, and stopRotation
 * removes that animation.
 */
package com.renberen.screenrecorder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that spins while recording.
 */
public class RotationImageView extends AppCompatImageView {
    public RotationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startRotation() {
        // A running spin isn't restarted, so repeated calls don't make the image jump back to 0°.
        if (getAnimation() == null) {
            RotateAnimation rotation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotation.setDuration(2000);
            rotation.setRepeatCount(Animation.INFINITE);
            // Linear interpolation keeps a constant speed of one turn every 2 s, with no easing
            // between repeats.
            rotation.setInterpolator(new LinearInterpolator());
            startAnimation(rotation);
        }
    }

    public void stopRotation() {
        clearAnimation();
    }
}
