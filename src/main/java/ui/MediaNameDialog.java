/*
 * Collects a file name in a dialog and hands a new MediaDetail to the confirm listener. The
 * setters chain and must be called before show, which inflates the layout and fills the field with
 * the given name. On OK, confirm keeps the original extension. In rename mode it copies the media
 * with the new name; otherwise it builds an entry for a new file in the output folder for the
 * media's type.
 */
package ui;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.screenrecorder.R;
import com.renberen.screenrecorder.model.MediaDetail;

import java.io.File;

import util.StorageUtils;

/**
 * Asks for a file name. In rename mode the answer is the same file under the typed name; otherwise
 * a new file of the same type under the typed name, in the output folder.
 */
public class MediaNameDialog {
    public interface OnConfirmListener {
        void onConfirm(MediaDetail media);
    }

    public final Context context;
    public final MediaDetail media;
    public String name = "";
    public boolean renameMode;
    public OnConfirmListener listener;
    public AlertDialog dialog;

    public MediaNameDialog(Context context, MediaDetail media) {
        this.context = context;
        this.media = media;
    }

    public MediaNameDialog setName(String name) {
        this.name = name;
        return this;
    }

    public MediaNameDialog setRenameMode() {
        renameMode = true;
        return this;
    }

    public MediaNameDialog setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(renameMode ? R.string.rename : R.string.save)
                .setView(R.layout.dialog_media_name)
                .setPositiveButton(R.string.ok, (d, which) -> confirm())
                .setNegativeButton(R.string.cancel, null)
                .show();
        // The view exists only after show() inflates the layout; placing the selection at the end
        // puts the cursor after the prefilled name.
        EditText nameView = dialog.findViewById(R.id.et_name);
        nameView.setText(name);
        nameView.setSelection(name.length());
    }

    private void confirm() {
        String typed = ((EditText) dialog.findViewById(R.id.et_name)).getText().toString().trim();
        // An empty name or a missing listener does nothing, and the dialog still closes because
        // the OK button dismisses it.
        if (typed.isEmpty() || listener == null) {
            return;
        }
        // The extension is what follows the title's length in the name; for example, name Clip.mp4
        // with title Clip gives .mp4.
        String extension = media.getName().substring(media.getTitle().length());
        MediaDetail result;
        if (renameMode) {
            result = new MediaDetail(media);
            result.setName(typed + extension);
        } else {
            String fileName = typed + extension;
            File file = new File(StorageUtils.getOutputDirectory(context, media.isVideo()), fileName);
            // The entry is built from the new file name and path, with zeros for the other values.
            result = new MediaDetail(0, fileName, file.getPath(), 0, 0, 0);
        }
        listener.onConfirm(result);
    }
}
