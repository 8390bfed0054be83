/*
 * Wraps an AlertDialog around a horizontal progress bar for a long save, with Cancel and Run in
 * background buttons that forward to listeners. The builder is configured through the setters and
 * turned into a dialog once, on the first show. Pressing Run in background sets inBackground.
 * comeBack, called from show and dismiss, clears that flag and fires the foreground listener once.
 * Progress is given either as a fraction or as milliseconds against setMax.
 */
package ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.screenrecorder.R;

/**
 * Shows a save's progress, with Cancel and Run in background. A dialog sent to the background
 * comes back, calling the foreground listener, when shown again or at the latest when the save
 * ends.
 */
public class SaveProgressDialog {
    public interface Listener {
        void onAction(DialogInterface dialog);
    }

    public final MaterialAlertDialogBuilder builder;
    public final ProgressBar progressBar;
    public AlertDialog dialog;
    public Listener cancelListener;
    public Listener backgroundListener;
    public Listener foregroundListener;
    /**
     * The divisor for setProgress(long); it stays at least 1.
     */
    public long max = 100;
    /**
     * Set by Run in background and cleared by comeBack, so the foreground listener fires once for
     * each trip to the background.
     */
    public boolean inBackground;

    public SaveProgressDialog(Context context) {
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The bar works in thousandths for smooth steps; for example, a fraction of 0.4567 becomes
        // round(456.7) = 457.
        progressBar.setMax(1000);
        // Converts 24dp to pixels for the content padding.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setPadding(padding, padding / 2, padding, 0);
        content.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        builder = new MaterialAlertDialogBuilder(context)
                .setView(content)
                .setNegativeButton(R.string.cancel, (d, which) -> onCancel(d))
                .setPositiveButton(R.string.run_in_background, (d, which) -> onBackground(d));
    }

    public void setTitle(int title) {
        builder.setTitle(title);
    }

    public void setMessage(int message) {
        builder.setMessage(message);
    }

    public void setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    public void setOnCancelListener(Listener listener) {
        cancelListener = listener;
    }

    public void setOnBackgroundListener(Listener listener) {
        backgroundListener = listener;
    }

    public void setOnForegroundListener(Listener listener) {
        foregroundListener = listener;
    }

    /**
     * The length of what is saved, in milliseconds.
     */
    public void setMax(long max) {
        // Clamping to 1 keeps setProgress(long) from dividing by zero; for example, a max of 0
        // becomes 1.
        this.max = Math.max(1, max);
    }

    /**
     * Progress as a fraction of the whole, 0 to 1.
     */
    public void setProgress(double fraction) {
        // Values outside 0 to 1 are clamped first, so overshooting never moves the bar past full.
        progressBar.setProgress((int) Math.round(Math.max(0, Math.min(1, fraction)) * progressBar.getMax()));
    }

    /**
     * Progress in milliseconds of the maximum.
     */
    public void setProgress(long millis) {
        // For example, 30000 of 120000 gives 0.25, which shows as 250. An int argument picks this
        // long overload, so it is read as milliseconds.
        setProgress((double) millis / max);
    }

    public void show() {
        if (dialog == null) {
            // The dialog is created once and reused, so a dialog sent to the background can be
            // shown again with its progress intact.
            dialog = builder.create();
        }
        comeBack();
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        comeBack();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The save ended well.
     */
    public void close() {
        // Fills the bar before closing; the double literal picks the fraction overload.
        setProgress(1.0);
        dismiss();
    }

    /**
     * Both show and dismiss pass through here, so a save that ends while in the background still
     * tells the foreground listener.
     */
    private void comeBack() {
        if (inBackground) {
            inBackground = false;
            if (foregroundListener != null) {
                foregroundListener.onAction(dialog);
            }
        }
    }

    private void onCancel(DialogInterface d) {
        if (cancelListener != null) {
            cancelListener.onAction(d);
        }
    }

    private void onBackground(DialogInterface d) {
        inBackground = true;
        if (backgroundListener != null) {
            backgroundListener.onAction(d);
        }
    }
}
