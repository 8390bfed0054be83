/*
 * Lists either screen recordings or screenshots from the media store. The user can open, share,
 * rename, cut or crop, compress and delete them, one item at a time through a popup menu or
 * several through a selection action mode. Subclasses choose the kind through mediaType, 0 for
 * videos and 1 for screenshots, which picks the layout, loader, content URI and dialog texts. A
 * MediaLoadTask fills the adapter through onLoadFinished, and both a content observer and shared
 * preference changes can start a reload. On scoped storage, deletes and renames that need user
 * consent go through activity result launchers, with selected and pendingDetail holding the
 * unfinished work between callbacks; compression transcodes into a new entry while a progress
 * dialog, wake lock and service commands follow the save.
 */
package app.media.list;

import util.AppPreferences;
import util.MediaLoadTask;
import util.ScreenshotLoader;
import util.ScrollVisibilityListener;
import util.StorageUtils;
import util.VideoLoader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ui.MediaNameDialog;
import ui.MediaAdapter;
import ui.SaveProgressDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renberen.screenrecorder.R;
import com.renberen.screenrecorder.activity.ImageCropper;
import com.renberen.screenrecorder.activity.VideoCutter;
import com.renberen.screenrecorder.model.MediaDetail;
import com.renberen.screenrecorder.service.ScreenRecorderService;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.TranscoderOptions;
import com.otaliastudios.transcoder.resize.FractionResizer;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import billing.CameraSupport;
import ads.BannerAdController;
import listener.OnMediaLoadedListener;
import permission.PermissionHelper;

/**
 * Serves as adapter listener and action mode callback for its own list, so item clicks, popup
 * actions and selection changes all come back into this class.
 */
public abstract class MediaListFragment extends BaseSettingsFragment implements OnMediaLoadedListener, MediaAdapter.OnItemActionListener, MediaAdapter.OnItemClickListener, MediaAdapter.OnItemLongClickListener, ActionMode.Callback

{
    /**
     * The handler on the main looper delivers onChange on the UI thread. Screenshots always
     * reload; recordings reload only when ScreenRecorderService.isIdle() is true.
     */
    public final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (mediaType() == 1 || (mediaType() == 0 && ScreenRecorderService.isIdle())) {
                reloadMedia();
            }
        }
    };

    /**
     * Queue of items still to delete on scoped storage. deleteNext always works on index 0 and
     * removes it once handled, so the list order is the order of the consent prompts.
     */
    public final List<MediaDetail> selected = new ArrayList<>();

    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    public TextView emptyView;
    public MediaAdapter adapter;
    public FloatingActionButton fab;
    /**
     * Non-null only while selection mode is open: onItemLongClick sets it and onDestroyActionMode
     * clears it. The click handlers test it to choose between opening an item and toggling its
     * selection.
     */
    public ActionMode actionMode;

    /**
     * The running load, or null; cancelLoad and onLoadFinished both clear it, and reloadMedia
     * cancels any earlier load before starting a new one.
     */
    public MediaLoadTask loadTask;
    public BannerAdController adController;
    public SaveProgressDialog progressDialog;
    public PowerManager.WakeLock wakeLock;
    /**
     * Write descriptor into the pending media store row during a scoped storage save, closed by
     * markMediaReady on success or by onTranscodeCanceled otherwise.
     */
    public ParcelFileDescriptor pfd;
    /**
     * Copy of an item carrying its new name while write consent is awaited; onRenameResult either
     * retries the rename with it or drops it.
     */
    public MediaDetail pendingDetail;
    /**
     * Handle of the running transcode, used by onSaveCancelled to interrupt it.
     */
    public Future<Void> saveFuture;

    /**
     * Carries the single system prompt that covers a whole multi-item delete.
     */
    public ActivityResultLauncher<IntentSenderRequest> bulkDeleteLauncher;
    /**
     * Carries one consent prompt per queued item, resumed through onDeleteResult.
     */
    public ActivityResultLauncher<IntentSenderRequest> deleteLauncher;
    /**
     * Carries the write consent prompt for a rename, answered in onRenameResult.
     */
    public ActivityResultLauncher<IntentSenderRequest> renameLauncher;
    public PermissionHelper permissionHelper;

    /**
     * 0 gives the recordings list; any other value, such as 1, gives the screenshots list.
     */
    public static MediaListFragment newInstance(int i) {
        return i == 0 ? new RecordingFragment() : new ScreenshotListFragment();
    }

    public abstract int mediaType();

    /**
     * Runs when the progress dialog is sent to the background: the save is flagged as background,
     * the CPU is kept awake, command 4 goes to the recorder service and the floating button
     * preference is turned off.
     */
    private void onSaveSentToBackground(DialogInterface dialogInterface) {
        StorageUtils.setBackgroundSaving(activity, true);
        acquireWakeLock();
        activity.startService(new Intent(activity, ScreenRecorderService.class).putExtra("extra_command", 4));
        AppPreferences.getInstance(activity).putBoolean(getString(R.string.key_show_floating_button), false);
    }

    /**
     * showFloatingButton is the floating button preference read before the save started, so
     * returning to the foreground puts the user's setting back.
     */
    private void onSaveBroughtBack(boolean showFloatingButton, DialogInterface dialogInterface) {
        StorageUtils.setBackgroundSaving(activity, false);
        releaseWakeLock();
        // Command 5 pairs with the command 4 sent when the save went to the background.
        activity.startService(new Intent(activity, ScreenRecorderService.class).putExtra("extra_command", 5));
        AppPreferences.getInstance(activity).putBoolean(getString(R.string.key_show_floating_button), showFloatingButton);
    }

    /**
     * Interrupts the transcode, then removes the partly written output, through a media store
     * delete request on scoped storage or a direct file delete otherwise.
     */
    private void onSaveCancelled(MediaDetail mediaDetail, DialogInterface dialogInterface) {
        if (saveFuture != null) {
            saveFuture.cancel(true);
        }
        if (StorageUtils.isScopedStorage()) {
            mediaDetail.requestDelete(activity);
        } else {
            mediaDetail.deleteFile(activity);
        }
    }

    /**
     * On scoped storage the item becomes the only entry of the delete queue so deleteNext can ask
     * for consent. Otherwise the file is deleted directly, and the adapter loses the item only if
     * that delete succeeded; both direct outcomes refresh the empty view and close selection mode.
     */
    private void onSingleDeleteConfirmed(MediaDetail mediaDetail, DialogInterface dialogInterface, int i) {
        if (StorageUtils.isScopedStorage()) {
            selected.clear();
            selected.add(mediaDetail);
            deleteNext();
        } else if (mediaDetail.deleteFile(activity)) {
            adapter.removeItem(mediaDetail);
            updateEmptyState();
            if (actionMode != null) {
                actionMode.finish();
            }
        } else {
            updateEmptyState();
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    private void onMultiDeleteConfirmed(List<MediaDetail> list, DialogInterface dialogInterface, int i) {
        if (StorageUtils.isScopedStorage()) {
            selected.clear();
            selected.addAll(list);
            // deleteNext returns as soon as it launches a consent prompt, so the lines after it
            // run before the user answers.
            deleteNext();
            updateEmptyState();
            if (actionMode != null) {
                actionMode.finish();
            }
        } else {
            // Each file is deleted in turn; an item whose delete fails stays in the list.
            Iterator<MediaDetail> it = list.iterator();
            while (it.hasNext()) {
                MediaDetail mediaDetail = it.next();
                if (mediaDetail.deleteFile(activity)) {
                    adapter.removeItem(mediaDetail);
                }
            }
            updateEmptyState();
            if (actionMode != null) {
                actionMode.finish();
            }
        }
        // The scroll listener can leave the button hidden, so it is shown again once the delete is
        // done.
        if (!fab.isShown()) {
            fab.show();
        }
    }

    public final void postSaveSuccess() {
        // The media scanner callback that reaches this through insertMediaRecord runs off the UI
        // thread, so the dialog and toast are posted to it.
        activity.runOnUiThread(() -> showSaveSuccess());
    }

    private void showSaveSuccess() {
        if (progressDialog != null) {
            progressDialog.close();
        }
        Toast.makeText(activity, R.string.msg_save_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * A declined request leaves the selection mode open.
     */
    private void onBulkDeleteResult(ActivityResult activityResult) {
        // The adapter is not edited here; the media store change reaches contentObserver, which
        // can reload the list.
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            if (actionMode != null) {
                actionMode.finish();
            }
            if (!fab.isShown()) {
                fab.show();
            }
        }
    }

    /**
     * On consent the head of the queue stays in place and deleteNext asks requestDelete about it
     * again, so its removal from the adapter happens there once no prompt is returned. A refusal
     * drops the head item, leaving it listed, and moves on to the next one.
     */
    private void onDeleteResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            if (!selected.isEmpty()) {
                deleteNext();
            } else {
                if (actionMode != null) {
                    actionMode.finish();
                }
                if (!fab.isShown()) {
                    fab.show();
                }
                updateEmptyState();
            }
        } else if (!selected.isEmpty()) {
            selected.remove(0);
            deleteNext();
        }
    }

    /**
     * On consent the same pendingDetail is tried again; a refusal abandons the rename.
     */
    private void onRenameResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            requestPendingWrite();
        } else {
            pendingDetail = null;
        }
    }

    private void openDetail(MediaDetail mediaDetail, boolean adShown) {
        StorageUtils.openMedia(activity, mediaDetail);
    }

    private void renameMedia(MediaDetail mediaDetail, MediaDetail renamed) {
        // The rename goes ahead only when both the path and the name differ from the current ones,
        // so confirming an unchanged name does nothing.
        if (!renamed.getPath().equals(mediaDetail.getPath()) && !renamed.getName().equals(mediaDetail.getName())) {
            // On scoped storage the change is made through a copy holding the new name, kept in
            // pendingDetail so it can be retried after write consent.
            if (StorageUtils.isScopedStorage()) {
                pendingDetail = new MediaDetail(mediaDetail);
                pendingDetail.setName(renamed.getName());
                requestPendingWrite();
                return;
            }
            // On older storage the file itself is renamed. The new detail takes over the old id
            // before updateMediaStore, replaces the old one in the adapter, and both the old and
            // new paths are then scanned.
            if (mediaDetail.getFile().renameTo(renamed.getFile())) {
                renamed.setId(mediaDetail.getId());
                renamed.updateMediaStore(activity);
                adapter.replaceItem(mediaDetail, renamed);
                MediaScannerConnection.scanFile(activity, new String[]{mediaDetail.getPath(), renamed.getPath()}, null, null);
            }
        }
    }

    private void compressMedia(MediaDetail mediaDetail, MediaDetail output) {
        startSaveTask(mediaDetail, output);
    }

    public final void confirmDelete(MediaDetail mediaDetail) {
        // The message text depends on mediaType, videos for 0 and screenshots otherwise.
        new MaterialAlertDialogBuilder(activity).setTitle(R.string.confirm).setMessage(mediaType() == 0 ? R.string.msg_confirm_delete_video : R.string.msg_confirm_delete_screenshot).setPositiveButton(R.string.ok, ((dialogInterface, i) -> onSingleDeleteConfirmed(mediaDetail, dialogInterface, i))).setNegativeButton(R.string.cancel, null).show();
    }

    public final void confirmDeleteList(List<MediaDetail> list) {
        // One item uses the single confirm dialog. Where delete requests are supported, the system
        // prompt stands in for the app's dialog; otherwise the app asks once and deletes them all.
        if (list.size() == 1) {
            confirmDelete(list.get(0));
        } else if (StorageUtils.supportsDeleteRequest()) {
            deleteViaMediaStore(list);
        } else {
            new MaterialAlertDialogBuilder(activity).setTitle(R.string.confirm).setMessage(mediaType() == 0 ? R.string.msg_confirm_delete_videos : R.string.msg_confirm_delete_screenshots).setPositiveButton(R.string.yes, ((dialogInterface, i) -> onMultiDeleteConfirmed(list, dialogInterface, i))).setNegativeButton(R.string.no, null).show();
        }
    }

    /**
     * Items that need consent pause the chain until onDeleteResult resumes it. Items deleted
     * directly recurse at once, one call deep per item.
     */
    public final void deleteNext() {
        if (!selected.isEmpty()) {
            IntentSender intentSender = selected.get(0).requestDelete(activity);
            if (intentSender != null) {
                deleteLauncher.launch(new IntentSenderRequest.Builder(intentSender).setFlags(0, 0).build());
                return;
            }
            // A null sender means no consent prompt was needed, so the item leaves both the
            // adapter and the queue.
            adapter.removeItem(selected.get(0));
            selected.remove(0);
            if (selected.isEmpty()) {
                if (actionMode != null) {
                    actionMode.finish();
                }
                if (!fab.isShown()) {
                    fab.show();
                }
                updateEmptyState();
                return;
            }
            deleteNext();
        }
    }

    /**
     * MediaStore.createDeleteRequest exists from API 30, and its only caller, confirmDeleteList,
     * checks StorageUtils.supportsDeleteRequest first. One consent prompt covers all the collected
     * URIs.
     */
    @TargetApi(30)
    public final void deleteViaMediaStore(List<MediaDetail> list) {
        List<Uri> uris = new ArrayList<>();
        Iterator<MediaDetail> it = list.iterator();
        while (it.hasNext()) {
            uris.add(it.next().getUri());
        }
        bulkDeleteLauncher.launch(new IntentSenderRequest.Builder(MediaStore.createDeleteRequest(activity.getContentResolver(), uris).getIntentSender()).setFlags(0, 0).build());
    }

    /**
     * Returns true for each handled menu id so the popup treats the click as consumed, and false
     * for unknown ids.
     */
    private boolean handleMenuItem(MediaDetail mediaDetail, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_compress:
                // The suggested name is the title plus a suffix, e.g. a title of clip gives
                // clip_compressed.
                new MediaNameDialog(activity, mediaDetail).setName(mediaDetail.getTitle() + "_compressed").setOnConfirmListener(output -> compressMedia(mediaDetail, output)).show();
                return true;
            case R.id.action_cut:
                // Videos open the cutter; screenshots open the cropper instead.
                if (mediaType() == 0) {
                    VideoCutter.start(activity, mediaDetail);
                } else {
                    ImageCropper.start(activity, mediaDetail);
                }
                return true;
            case R.id.action_delete:
                confirmDelete(mediaDetail);
                return true;
            case R.id.action_rename:
                new MediaNameDialog(activity, mediaDetail).setName(mediaDetail.getTitle()).setRenameMode().setOnConfirmListener(renamed -> renameMedia(mediaDetail, renamed)).show();
                return true;
            case R.id.action_share:
                StorageUtils.shareMedia(activity, mediaDetail);
                return true;
            default:
                return false;
        }
    }

    /**
     * The title is the number of selected items, e.g. three selected shows 3. It needs an open
     * action mode, since actionMode is used without a null check.
     */
    public final void updateTitle() {
        actionMode.setTitle(String.valueOf(adapter.getSelectedItems().size()));
    }

    /**
     * Any earlier lock is released first, so at most one is held. Because the partial wake lock is
     * not reference counted, a single release always frees it.
     */
    public void acquireWakeLock() {
        releaseWakeLock();
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The current time in the tag gives each lock a distinct name.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake_lock_" + System.currentTimeMillis());
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
    }

    public void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
    }

    /**
     * Hides both the list and the empty view behind the refresh spinner until onLoadFinished shows
     * one of them again.
     */
    public void reloadMedia() {
        cancelLoad();
        swipeRefresh.setRefreshing(true);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        // Recordings load through VideoLoader and screenshots through ScreenshotLoader; both
        // report back to this fragment.
        loadTask = (mediaType() == 0 ? new VideoLoader(activity, this) : new ScreenshotLoader(activity, this)).start();
    }

    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * A returned sender means write consent is needed and the answer comes back through
     * onRenameResult; a null sender ends the pending rename.
     */
    public final void requestPendingWrite() {
        if (pendingDetail == null) {
            return;
        }
        IntentSender intentSender = pendingDetail.requestRename(activity);
        if (intentSender != null) {
            renameLauncher.launch(new IntentSenderRequest.Builder(intentSender).setFlags(0, 0).build());
        } else {
            pendingDetail = null;
        }
    }

    /**
     * Steps run in order: any earlier dialog is dismissed, the new dialog is shown, the output
     * target is prepared, and then the transcode starts. Its listener finishes the save through
     * markMediaReady or cleans up in onTranscodeCanceled.
     */
    public final void startSaveTask(final MediaDetail mediaDetail, final MediaDetail output) {
        dismissProgress();
        // Read before the dialog can change it, so onSaveBroughtBack can restore it later.
        boolean showFloatingButton = AppPreferences.getInstance(activity).getBoolean(getString(R.string.key_show_floating_button), true);
        progressDialog = new SaveProgressDialog(activity);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(dialogInterface -> onSaveCancelled(output, dialogInterface));
        progressDialog.setOnBackgroundListener(dialogInterface -> onSaveSentToBackground(dialogInterface));
        progressDialog.setOnForegroundListener(dialogInterface -> onSaveBroughtBack(showFloatingButton, dialogInterface));
        progressDialog.setMax(mediaDetail.getDuration());
        progressDialog.show();
        TranscoderOptions.Builder saveTask;
        // On scoped storage the output is inserted as a pending video row in the app's relative
        // folder and written through a file descriptor.
        if (StorageUtils.isScopedStorage()) {
            ContentResolver contentResolver = activity.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, output.getName());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, output.getMimeType());
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, StorageUtils.getRelativePath(activity, true));
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = contentResolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
            // The new row's id is the last URI segment, e.g. a URI ending in /42 gives the id 42.
            output.setId(Long.parseLong(uri.getLastPathSegment()));
            try {
                pfd = contentResolver.openFileDescriptor(uri, "w", null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // If the descriptor could not be opened, the transcode writes to the output path
            // instead.
            saveTask = pfd != null ? Transcoder.into(pfd.getFileDescriptor()) : Transcoder.into(output.getPath());
        } else {
            saveTask = Transcoder.into(output.getPath());
        }
        // The resizer scales the video to two thirds in each dimension, e.g. 1920x1080 becomes
        // 1280x720; the source is read from the item's URI.
        saveFuture = saveTask.addDataSource(activity, mediaDetail.getUri()).setVideoTrackStrategy(new DefaultVideoStrategy.Builder().addResizer(new FractionResizer(2f / 3f)).build()).setListener(new TranscoderListener() {
            @Override
            public void onTranscodeCompleted(int successCode) {
                markMediaReady(output);
            }

            @Override
            public void onTranscodeProgress(double progress) {
                if (progressDialog != null) {
                    progressDialog.setProgress(progress);
                }
            }

            @Override
            public void onTranscodeFailed(@NonNull Throwable e) {
                // A failure is cleaned up exactly like a cancellation, including the failure
                // toast.
                onTranscodeCanceled();
            }

            @Override
            public void onTranscodeCanceled() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The output's descriptor is closed here too, not only on success.
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pfd = null;
                }
                // The partial output is removed the same way as in onSaveCancelled.
                if (StorageUtils.isScopedStorage()) {
                    output.requestDelete(activity);
                } else {
                    output.deleteFile(activity);
                }
                Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_SHORT).show();
            }
        }).transcode();
    }

    /**
     * Scoped storage finishes by closing the descriptor and clearing the pending flag. Older
     * storage leaves the work to the media scanner.
     */
    public final void markMediaReady(MediaDetail mediaDetail) {
        if (StorageUtils.isScopedStorage()) {
            if (pfd != null) {
                try {
                    pfd.close();
                    pfd = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Clearing the pending flag makes the saved item visible to other apps
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            activity.getContentResolver().update(mediaDetail.getUri(), contentValues, null, null);
            postSaveSuccess();
            return;
        }
        // insertMediaRecord adds a row by hand only if the scan returned no URI.
        MediaScannerConnection.scanFile(activity, new String[]{mediaDetail.getPath()}, null, (path, uri) -> insertMediaRecord(mediaDetail, path, uri));
    }

    private void insertMediaRecord(MediaDetail mediaDetail, String path, Uri uri) {
        if (uri == null) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DATA, path);
                // The title is the file name without its extension, e.g. /dir/clip_compressed.mp4
                // gives clip_compressed. A path with no dot after its last slash makes substring
                // throw; the catch below absorbs that, so no row is added but success is still
                // posted.
                contentValues.put(MediaStore.MediaColumns.TITLE, path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
                contentValues.put(MediaStore.MediaColumns.SIZE, new File(path).length());
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mediaDetail.getMimeType());
                contentValues.put(MediaStore.Video.VideoColumns.DURATION, StorageUtils.getVideoDuration(activity, path));

                activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        postSaveSuccess();
    }

    /**
     * The field is cleared so later calls never touch a dialog from an earlier save. A dialog sent
     * to the background is brought back too, which releases the wake lock and restores the
     * floating button preference.
     */
    public final void dismissProgress() {
        if (progressDialog != null) {
            // A dialog in the background is not showing yet still counts, so it is dismissed as
            // well.
            if (progressDialog.isShowing() || progressDialog.inBackground) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Remove with an empty selection does nothing but still consumes the click. Share closes the
     * mode afterwards, while select all keeps it open and refreshes the count.
     */
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != R.id.action_remove) {
            if (itemId != R.id.action_select_all) {
                if (itemId != R.id.action_share) {
                    return false;
                }
                StorageUtils.shareMediaList(activity, adapter.getSelectedItems());
                actionMode.finish();
                return true;
            }
            adapter.toggleSelectAll();
            updateTitle();
            return true;
        }
        if (!adapter.getSelectedItems().isEmpty()) {
            confirmDeleteList(adapter.getSelectedItems());
        }
        return true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Launchers must be registered before the fragment is created, and onDetach unregisters
        // them.
        bulkDeleteLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> onBulkDeleteResult(result));
        deleteLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> onDeleteResult(result));
        renameLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> onRenameResult(result));
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        adController = new BannerAdController(activity);
        permissionHelper = new PermissionHelper(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code is forwarded; the helper decides from it what to do.
        permissionHelper.onRequestPermissionsResult(requestCode);
    }

    /**
     * Per-item action buttons are hidden while items are being selected.
     */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        adapter.setSelectionMode(true);
        adapter.setShowActions(false);
        actionMode.getMenuInflater().inflate(R.menu.action_mode, menu);
        return true;
    }

    @Override
    @Nullable
    public final View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, Bundle bundle) {
        // Recordings and screenshots use separate layouts, and both must contain the views that
        // onViewCreated looks up.
        return layoutInflater.inflate(mediaType() == 0 ? R.layout.fragment_videos : R.layout.fragment_screenshots, viewGroup, false);
    }

    /**
     * Clearing the field makes item clicks open items again; every selection is dropped and the
     * per-item actions come back.
     */
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        this.actionMode = null;
        adapter.setSelectionMode(false);
        adapter.setShowActions(true);
        adapter.selectAll(false);
    }

    @Override
    public void onDestroyView() {
        AppPreferences.getInstance(activity).unregisterListener(this);
        // Pairs with the registration in onViewCreated, so each view has one observer.
        activity.getContentResolver().unregisterContentObserver(contentObserver);
        // The load is cancelled before the views it would fill are released.
        cancelLoad();
        dismissProgress();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Pairs with the registrations made in onAttach.
        bulkDeleteLauncher.unregister();
        deleteLauncher.unregister();
        renameLauncher.unregister();
        super.onDetach();
    }

    @Override
    public void onItemAction(View view, MediaDetail mediaDetail) {
        // Outside selection mode the item's overflow opens a popup menu; inside it, the action
        // just toggles selection.
        if (actionMode == null) {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, R.style.AppThemeDarkPopup);
            PopupMenu popupMenu = new PopupMenu(contextThemeWrapper, view);
            popupMenu.inflate(R.menu.media_options);
            MenuItem cutItem = popupMenu.getMenu().findItem(R.id.action_cut);
            MenuItem compressItem = popupMenu.getMenu().findItem(R.id.action_compress);
            // Screenshots relabel cut as crop and hide compress, which transcodes into a video
            // row.
            if (mediaType() == 1) {
                cutItem.setTitle(R.string.crop);
                cutItem.setIcon(R.drawable.ic_menu_crop);
                compressItem.setVisible(false);
            }
            // Reflection forces the popup to show the item icons
            try {
                for (Field field : PopupMenu.class.getDeclaredFields()) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object obj = field.get(popupMenu);
                        // If the field or method is not found, the exception is only printed and
                        // the popup still shows, without icons.
                        obj.getClass().getMethod("setForceShowIcon", Boolean.TYPE).invoke(obj, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            popupMenu.setOnMenuItemClickListener(menuItem -> handleMenuItem(mediaDetail, menuItem));
            popupMenu.show();
            return;
        }
        toggleSelection(mediaDetail);
    }

    @Override
    public void onItemClick(View view, MediaDetail mediaDetail) {
        if (actionMode == null) {
            // Outside selection mode the interstitial step runs first and the item opens from its
            // callback.
            adController.showInterstitial(adShown -> openDetail(mediaDetail, adShown));
        } else {
            toggleSelection(mediaDetail);
        }
    }

    @Override
    public boolean onItemLongClick(View view, MediaDetail mediaDetail) {
        // The first long press starts selection mode; later ones only toggle items.
        if (actionMode == null) {
            actionMode = activity.startSupportActionMode(this);
        }
        toggleSelection(mediaDetail);
        return true;
    }

    @Override
    public void onLoadFinished(List<MediaDetail> list) {
        // Cleared so a later cancelLoad does not cancel a finished task.
        loadTask = null;
        swipeRefresh.setRefreshing(false);
        adapter.setItems(list);
        updateEmptyState();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the action mode that the menu was not changed.
        return false;
    }

    @Override
    public void onPause() {
        adController.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        adController.resume();
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes are ignored while the activity is missing or finishing.
        if (activity != null && !activity.isFinishing()) {
            if (activity.getString(R.string.key_file_location).equals(key)) {
                // A new file location reloads under the same rule as contentObserver.
                if (mediaType() == 1 || (mediaType() == 0 && ScreenRecorderService.isIdle())) {
                    reloadMedia();
                }
            } else if ("is_pro_version_purchased".equals(key)) {
                // Buying pro removes ads from the list; otherwise a banner is loaded if none is
                // loaded yet.
                if (CameraSupport.isProPurchased(activity)) {
                    adapter.removeAds();
                } else if (!adController.isLoaded()) {
                    adController.load();
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.tv_empty);
        fab = view.findViewById(R.id.fab);
        // The adapter takes the media type and reports clicks, long clicks and item actions back
        // to this fragment.
        adapter = new MediaAdapter(activity, mediaType());
        adapter.setActionListener(this);
        adapter.setClickListener(this);
        adapter.setLongClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // The floating button hides while scrolling one way and returns the other way.
        recyclerView.addOnScrollListener(new ScrollVisibilityListener() {

            @Override
            public void onHide() {
                fab.hide();
            }

            @Override
            public void onShow() {
                fab.show();
            }
        });
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
        swipeRefresh.setColorSchemeResources(R.color.colorSecondary);
        swipeRefresh.setOnRefreshListener(this::reloadMedia);
        Uri contentUri;
        // Scoped storage watches the collection on the external volume, and older storage the
        // external content URI. Descendants are observed, so a change to any single item notifies.
        if (StorageUtils.isScopedStorage()) {
            contentUri = mediaType() == 0 ? MediaStore.Video.Media.getContentUri("external") : MediaStore.Images.Media.getContentUri("external");
        } else if (mediaType() == 0) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        activity.getContentResolver().registerContentObserver(contentUri, true, contentObserver);
        // The first load follows the same idle rule as contentObserver, so a recordings list is
        // not loaded during a recording.
        if (mediaType() == 1 || (mediaType() == 0 && ScreenRecorderService.isIdle())) {
            reloadMedia();
        }
    }

    /**
     * Also refreshes the action mode title, so it must only run while the mode is open.
     */
    public final void toggleSelection(MediaDetail mediaDetail) {
        adapter.toggleSelection(mediaDetail);
        updateTitle();
    }

    public void updateEmptyState() {
        // Shows exactly one of the list and the empty text, based on whether the adapter holds any
        // media items.
        if (adapter.hasNoMediaItems()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }
}
