/*
 * Shows a single-choice dialog for one app setting, chosen by its preference key. The constructor
 * picks the option labels, stored values, title and current value for that key. show builds the
 * dialog once and fills its list through OptionAdapter, and tapping an option dismisses the dialog
 * and writes the chosen value back to AppPreferences. Resolution is stored as a string built from
 * the display size; every other setting is stored as an int parsed from its values array.
 */
package ui;

import util.AppPreferences;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.screenrecorder.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChoiceSettingDialog {
    public final Context context;
    public final List<String> entries;
    public final List<String> values;
    /**
     * Held as text so it can be compared with the string values list when marking the checked row;
     * int settings are converted with String.valueOf.
     */
    public final String currentValue;
    public final String key;
    public final String title;
    /**
     * Created on the first show call and reused by later calls.
     */
    public AlertDialog dialog;

    public ChoiceSettingDialog(@NonNull Context context, @NonNull String key) {
        this.context = context;
        this.key = key;
        // The key is compared against string resources in turn, so any key not matched by an
        // earlier branch falls through to the countdown options.
        if (context.getString(R.string.key_resolution).equals(key)) {
            entries = buildResolutionList();
            // For resolution, the label shown and the value stored are the same text.
            values = entries;

            // When unset, it defaults to the last list entry, which is either the display's real
            // size or the highest preset that fits.
            this.currentValue = AppPreferences.getInstance(context).getString(key, entries.get(entries.size() - 1));
            this.title = context.getString(R.string.resolution);
        } else if (context.getString(R.string.key_orientation).equals(key)) {
            entries = Arrays.asList(context.getResources().getStringArray(R.array.orientation_entries));
            values = Arrays.asList(context.getResources().getStringArray(R.array.orientation_values));

            this.currentValue = String.valueOf(AppPreferences.getInstance(context)
                    .getInt(key));
            this.title = context.getString(R.string.orientation);
        } else if (context.getString(R.string.key_shake).equals(key)) {
            entries = Arrays.asList(context.getResources().getStringArray(R.array.shake_entries));
            values = Arrays.asList(context.getResources().getStringArray(R.array.shake_values));

            this.currentValue = String.valueOf(AppPreferences.getInstance(context)
                    .getInt(key));
            this.title = context.getString(R.string.shake_the_phone);
        } else if (context.getString(R.string.key_theme).equals(key)) {
            entries = Arrays.asList(context.getResources().getStringArray(R.array.theme_entries));
            values = Arrays.asList(context.getResources().getStringArray(R.array.theme_values));

            this.currentValue = String.valueOf(AppPreferences.getInstance(context)
                    .getInt(key, 1));
            this.title = context.getString(R.string.theme);
        } else if (context.getString(R.string.key_frame_rate).equals(key)) {
            entries = Arrays.asList(context.getResources().getStringArray(R.array.frame_rate_entries));
            values = Arrays.asList(context.getResources().getStringArray(R.array.frame_rate_values));

            this.currentValue = String.valueOf(AppPreferences.getInstance(context)
                    .getInt(key, 30));
            this.title = context.getString(R.string.frame_rate);
        } else if (context.getString(R.string.key_bitrate).equals(key)) {
            entries = Arrays.asList(context.getResources()
                    .getStringArray(R.array.bitrate_entries));
            values = Arrays.asList(context.getResources()
                    .getStringArray(R.array.bitrate_values));

            this.currentValue = String.valueOf(AppPreferences.getInstance(context)
                    .getInt(key, -1));
            this.title = context.getString(R.string.bitrate);
        } else {
            entries = Arrays.asList(context.getResources()
                    .getStringArray(R.array.countdown_value_entries));
            values = Arrays.asList(context.getResources()
                    .getStringArray(R.array.countdown_value_values));

            this.currentValue = String.valueOf(AppPreferences.getInstance(context)
                    .getInt(key, 3));
            this.title = context.getString(R.string.countdown_value);
        }
    }

    /**
     * Convenience form that takes the preference key as a string resource ID.
     */
    public ChoiceSettingDialog(@NonNull Context context, @StringRes int keyId) {
        this(context, context.getString(keyId));
    }

    /**
     * Rounds to the nearest even number: for example 1041 gives round(520.5) = 521, times 2 =
     * 1042.
     */
    public final int roundToEven(float value) {
        return Math.round(value / 2) * 2;
    }

    // Resolutions keeping the screen's aspect ratio, from 360p up to the real size
    public final List<String> buildResolutionList() {
        Point realSize = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealSize(realSize);
        // Working with long and short edges makes the list the same in portrait and landscape.
        int longEdge = Math.max(realSize.x, realSize.y);
        int shortEdge = Math.min(realSize.x, realSize.y);

        // Integer division truncates before roundToEven runs. For example, 720x1519 gives
        // 1519*360/720 = 759, which rounds to 760.
        int longEdgeAt360 = (longEdge * 360) / shortEdge;

        // A short edge below 360 yields null instead of a list.
        if (shortEdge < 360 || longEdge < longEdgeAt360) {
            return null;
        }

        // Worked case, a 1080x2340 display: 2340*360/1080 = 780, 2340*480/1080 = 1040,
        // 2340*720/1080 = 1560, and 1080 gives 2340, while 1440 is skipped. The result is 360x780,
        // 480x1040, 720x1560, 1080x2340.
        List<String> resolutionList = new ArrayList<>();
        resolutionList.add("360x" + roundToEven(longEdgeAt360));
        // Each higher preset is added only when the display's short edge reaches it, so no preset
        // exceeds the real size.
        if (shortEdge >= 480) {
            int longEdgeAt480 = (longEdge * 480) / shortEdge;
            resolutionList.add("480x" + roundToEven(longEdgeAt480));
        }
        if (shortEdge >= 720) {
            int longEdgeAt720 = (longEdge * 720) / shortEdge;
            resolutionList.add("720x" + roundToEven(longEdgeAt720));
        }
        if (shortEdge >= 1080) {
            int longEdgeAt1080 = (longEdge * 1080) / shortEdge;
            resolutionList.add("1080x" + roundToEven(longEdgeAt1080));
        }
        if (shortEdge >= 1440) {
            int longEdgeAt1440 = (longEdge * 1440) / shortEdge;
            resolutionList.add("1440x" + roundToEven(longEdgeAt1440));
        }
        // The real size is written short edge first, like the presets. When a preset already
        // equals it, such as 1080x2340 in the case above, it is not added a second time.
        String realResolution = shortEdge + "x" + longEdge;
        if (!resolutionList.contains(realResolution)) {
            resolutionList.add(realResolution);
        }
        return resolutionList;
    }

    /**
     * The first call inflates and wires the dialog; later calls reopen the same one. The checked
     * row keeps reflecting the value read in the constructor, since currentValue is final.
     */
    public void show() {
        if (dialog == null) {
            dialog = new MaterialAlertDialogBuilder(context)
                    .setView(R.layout.dialog_settings_single_choice)
                    .show();
            ((TextView) dialog.findViewById(R.id.tv_title)).setText(title);
            RecyclerView recyclerView = dialog.findViewById(R.id.recycler_view);
            recyclerView.setAdapter(new OptionAdapter());
            recyclerView.setHasFixedSize(true);
        } else {
            dialog.show();
        }
    }

    public static class OptionViewHolder extends RecyclerView.ViewHolder {
        public RadioButton radioButton;

        public OptionViewHolder(View view) {
            super(view);
            radioButton = view.findViewById(R.id.rb_single_choice);
        }
    }

    /**
     * Binds entries and values by position, so the two lists must have the same length and order.
     */
    public class OptionAdapter extends RecyclerView.Adapter<OptionViewHolder> {

        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new OptionViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_single_choice, parent, false));
        }

        /**
         * Dismisses first, then saves the value. Resolution is stored as the string itself; every
         * other key goes through Integer.parseInt, so those value arrays must hold integers or the
         * parse throws.
         */
        private void onOptionSelected(String value, View view) {
            dialog.dismiss();
            if (context.getString(R.string.key_resolution).equals(key)) {
                AppPreferences.getInstance(context).setString(key, value);
            } else {
                AppPreferences.getInstance(context).setInt(key, Integer.parseInt(value));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
            String entry = entries.get(position);
            String value = values.get(position);
            holder.radioButton.setText(entry);
            // Checks only the row whose stored value equals the value read when the dialog was
            // constructed.
            holder.radioButton.setChecked(value.equals(currentValue));
            // The whole row takes the tap, not just the radio button.
            holder.itemView.setOnClickListener(v -> onOptionSelected(value, v));
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }
}
