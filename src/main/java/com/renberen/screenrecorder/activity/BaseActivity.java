package com.renberen.screenrecorder.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity that sets up its views once the permissions it asked for are granted, and closes
 * when they are refused.
 */
public abstract class BaseActivity extends AppCompatActivity {
    public boolean adsEnabled = true;

    public abstract void setupViews();

    public abstract void closeActivity();

    public void onGranted() {
        setupViews();
    }

    public void onDenied() {
        closeActivity();
    }

    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }
}
