/*
 * Builds and shows a one-time rating prompt whose Rate button opens the app's store page.
 * showIfNeeded guards on a per-instance flag and on the activity finishing. It optionally tints
 * both buttons, and only a successful store launch writes show_rate as false. release dismisses
 * any dialog still on screen and should be called when the activity goes away.
 */
package rate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.screenrecorder.R;

import util.AppPreferences;

/**
 * Asks the user, once, to rate the app; Rate opens the app's store page.
 */
public class RateDialog {
    private final Activity activity;
    private boolean cancelable = true;
    /**
     * A color resource id; 0 means no tint is applied.
     */
    private int accentColor;
    private boolean shown;
    private AlertDialog dialog;

    public RateDialog(Activity activity) {
        this.activity = activity;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setAccentColor(int colorRes) {
        this.accentColor = colorRes;
    }

    /**
     * Shows the dialog unless it was shown already; returns whether it showed.
     */
    public boolean showIfNeeded() {
        if (shown || activity.isFinishing()) {
            return false;
        }
        // The flag is set before building, so even a dialog that is cancelled right away counts as
        // shown for this instance.
        shown = true;
        dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.rate_now, (d, which) -> openStore())
                .setNegativeButton(R.string.later, null)
                .show();
        if (accentColor != 0) {
            int color = ContextCompat.getColor(activity, accentColor);
            // getButton returns the buttons only once the dialog has been shown, which is why
            // tinting comes after show().
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
        }
        return true;
    }

    private void openStore() {
        try {
            // This first tries the Play Store app by its package; if no activity handles that
            // intent, it falls back to the web store page in any browser.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())).setPackage("com.android.vending"));
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            } catch (Exception e1) {
                e1.printStackTrace();
                // When both launches fail, show_rate is left untouched, so the prompt can be
                // offered again later.
                return;
            }
        }
        AppPreferences.getInstance(activity).putBoolean("show_rate", false);
    }

    public void release() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
