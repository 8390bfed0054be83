/*
 * Base for settings screens hosted by MainActivity: it keeps the host activity and ties the
 * shared-preference listener to the view's lifetime, registering it once the view exists and
 * removing it before the view goes away.
 */
package app.media.list;

import util.AppPreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renberen.screenrecorder.activity.MainActivity;

public abstract class BaseSettingsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public MainActivity activity;

    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if any other host attaches this fragment.
        this.activity = (MainActivity) context;
    }

    public void onDestroyView() {
        AppPreferences.getInstance(this.activity).unregisterListener(this);
        super.onDestroyView();
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        AppPreferences.getInstance(this.activity).registerListener(this);
    }
}
