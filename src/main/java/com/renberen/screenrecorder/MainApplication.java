/*
 * Applies the saved theme when the process starts, before any activity is shown, and offers the
 * same mapping to code that changes the setting later.
 */
package com.renberen.screenrecorder;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import util.AppPreferences;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        applyTheme(this);
    }

    /**
     * key_theme 0 follows the system, 1 is light (the default), 2 dark.
     */
    public static void applyTheme(Context context) {
        switch (AppPreferences.getInstance(context).getInt(context.getString(R.string.key_theme), 1)) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            // Any stored value other than 0 or 2, including the default 1, gives the light theme.
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }
    }
}
