/*
 * Wraps the app's default SharedPreferences behind a lazily created singleton with typed getters
 * and setters. Writes use apply, which commits in the background and returns at once. Change
 * listeners are registered directly on the held preferences object.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences. List settings (orientation, shake)
 * are stored as ints.
 */
public class AppPreferences {
    private static AppPreferences instance;
    public final SharedPreferences preferences;

    private AppPreferences(Context context) {
        // The application context keeps the singleton from holding an activity.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized AppPreferences getInstance(Context context) {
        // The instance is rebuilt when the default preferences for the given context's application
        // are a different object from the one held.
        if (instance == null || instance.preferences != PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Off unless it was turned on, as the camera overlay is.
     */
    public boolean isEnabled(String key) {
        return getBoolean(key, false);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * A list setting's stored index, 0 when never set.
     */
    public int getInt(String key) {
        // Missing keys read as 0, the first entry of a list setting.
        return getInt(key, 0);
    }

    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
