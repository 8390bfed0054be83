/*
 * Checks SaveProgressDialog on a plain AppCompatActivity: progress scaling, hiding to the
 * background with the positive button, returning on close, and cancelling with the negative
 * button.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SaveProgressDialogTest {
    @Test
    public void backgroundHidesAndTheEndOfTheSaveBringsItBack() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        Activity activity = controller.get();
        // The app theme is applied before the dialog is created.
        activity.setTheme(com.renberen.screenrecorder.R.style.AppTheme);
        List<String> calls = new ArrayList<>();
        SaveProgressDialog dialog = new SaveProgressDialog(activity);
        dialog.setOnCancelListener(d -> calls.add("cancel"));
        dialog.setOnBackgroundListener(d -> calls.add("background"));
        dialog.setOnForegroundListener(d -> calls.add("foreground"));
        // The bar works on a 0 to 1000 scale: 6000 of a 12000 maximum gives 500, and a fraction of
        // 0.25 gives 250.
        dialog.setMax(12000);
        dialog.show();
        dialog.setProgress(6000L);
        assertEquals(500, dialog.progressBar.getProgress());
        dialog.setProgress(0.25);
        assertEquals(250, dialog.progressBar.getProgress());

        // The positive button hides the dialog and reports background; the first close reports
        // foreground, and a second close reports nothing more.
        dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("background"), calls);
        dialog.close();
        assertEquals(List.of("background", "foreground"), calls);
        dialog.close();
        assertEquals(2, calls.size());

        dialog.show();
        // The negative button cancels and reports through the cancel listener.
        dialog.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", calls.get(2));
        assertTrue(!dialog.isShowing());
        controller.pause().stop().destroy();
    }
}
