/*
 * Trims a video between two positions chosen on a VideoTrimmerView and writes that range to a new
 * file with the Transcoder library. Once enableSave shows the save item, a name dialog leads to
 * saveTrimmedVideo, which shows a progress dialog and starts an asynchronous transcode. Its
 * listener calls finalizeSaving on success and deletes the output on failure or cancel. Under
 * scoped storage the output is a pending MediaStore row written through outputFd and then
 * published; otherwise it is a plain file that is scanned and, when the scanner returns no uri,
 * inserted by hand. Both success paths end in showSaveSuccess on the UI thread.
 */
package com.renberen.screenrecorder.activity;

import util.StorageUtils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ui.SaveProgressDialog;
import ui.MediaNameDialog;

import com.renberen.screenrecorder.R;
import com.renberen.screenrecorder.model.MediaDetail;
import com.renberen.screenrecorder.widget.VideoTrimmerView;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.TranscoderOptions;
import com.otaliastudios.transcoder.resize.PassThroughResizer;
import com.otaliastudios.transcoder.source.ClipDataSource;
import com.otaliastudios.transcoder.source.UriDataSource;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Future;

import permission.PermissionListener;
import permission.PermissionHelper;

/**
 * Lets the user trim a video and save the selected range as a new file.
 * <p></p>
 * To start {@link VideoCutter} from another activity, just use the static start method<br/>
 * {@link VideoCutter#start(Context, MediaDetail)}
 */
public class VideoCutter extends BaseActivity implements VideoTrimmerView.VideoListener, PermissionListener
{
    /**
     * Source video from the launch extra; saveTrimmedVideo reads from this one while writing to
     * the MediaDetail that the name dialog returns.
     */
    public MediaDetail media;
    public VideoTrimmerView timeLine;
    public PermissionHelper permissionHelper;
    /**
     * Held only while the save dialog is in the background, and released when it returns to the
     * foreground.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Set only under scoped storage, and closed in finalizeSaving before the MediaStore row is
     * published, or when the save fails or is cancelled.
     */
    public ParcelFileDescriptor outputFd;
    /**
     * Kept so that a cancel from the save dialog can interrupt the running transcode.
     */
    public Future<Void> transcodeFuture;
    public SaveProgressDialog saveDialog;
    public MenuItem saveMenuItem;
    /**
     * Remembers an enableSave call that comes before the menu exists; onCreateOptionsMenu applies
     * it to the save item.
     */
    public boolean saveEnabled;


    /**
     * Start the activity with proper values.
     */
    public static void start(Context context, MediaDetail media)
    {
        final Intent intent = new Intent(context, VideoCutter.class);
        intent.putExtra("extra_media", media);
        context.startActivity(intent);
    }

    /**
     * Insert media info to MediaStore when the media scanner did not add it.<br/>
     *
     * @param path Full path of the media file.
     * @param uri  The uri returned by the media scanner, <b>null</b> if the file was not added.
     */
    private void insertMediaRecord(MediaDetail media, String path, Uri uri)
    {
        // A non-null uri means the scanner already indexed the file, so nothing is inserted; the
        // save is finished either way.
        if (uri == null)
        {
            try
            {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                // TITLE is the file name between the last '/' and the last '.', e.g.
                // "/x/clip_cropped.mp4" gives "clip_cropped".
                values.put(MediaStore.MediaColumns.TITLE, path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
                values.put(MediaStore.MediaColumns.SIZE, new File(path).length());
                values.put(MediaStore.MediaColumns.MIME_TYPE, media.getMimeType());
                values.put(MediaStore.Video.VideoColumns.DURATION, StorageUtils.getVideoDuration(this, path));
                getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
            catch (Exception e)
            {
                // Insert errors are only printed; the save is still reported as successful below.
                e.printStackTrace();
            }
        }
        finishOnUiThread();
    }


    /**
     * Reached through finishOnUiThread. It closes the progress dialog, shows a toast and leaves
     * the activity.
     */
    private void showSaveSuccess()
    {
        if (saveDialog != null)
        {
            saveDialog.close();
        }
        Toast.makeText(this, R.string.msg_save_success, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Cancelling the future with interruption stops the transcode; the partial output is then
     * deleted the same way as after a failed save.
     */
    private void onSaveCancelled(MediaDetail media, DialogInterface dialog)
    {
        if (transcodeFuture != null)
        {
            transcodeFuture.cancel(true);
        }
        if (StorageUtils.isScopedStorage())
        {
            media.requestDelete(this);
        }
        else
        {
            media.deleteFile(this);
        }
    }


    /**
     * StorageUtils records the background state, and the partial wake lock keeps the CPU running
     * for the transcode while the dialog is out of sight.
     */
    private void onSaveBackground(DialogInterface dialog)
    {
        StorageUtils.setBackgroundSaving(this, true);
        acquireWakeLock();
    }

    private void onSaveForeground(DialogInterface dialog)
    {
        StorageUtils.setBackgroundSaving(this, false);
        releaseWakeLock();
    }

    @Override
    public void enableSave()
    {
        if (saveMenuItem != null)
        {
            saveMenuItem.setVisible(true);
        }
        saveEnabled = true;
    }

    /**
     * Reads the media that start() put in the intent and loads it into the trimmer, which reports
     * playback errors through onTrimError.
     */
    @Override
    public void setupViews()
    {

        media = getIntent().getParcelableExtra("extra_media");
        setTitle(media.getTitle());
        // Setup VideoListener
        timeLine = findViewById(R.id.time_line);
        timeLine.setOnVideoListener(this);
        timeLine.setVideoURI(media.getUri());
    }

    @Override
    public void onTrimError(int what, int extra)
    {
        Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void closeActivity()
    {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        permissionHelper.onActivityResult(requestCode);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set view, toolbar ready
        setContentView(R.layout.activity_video_cutter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Enable back button
        // Request video read write permissions
        permissionHelper = new PermissionHelper(this);
        permissionHelper.setMandatory(true);
        // WRITE_EXTERNAL_STORAGE is needed only without scoped storage; with it, output goes
        // through MediaStore instead.
        if (StorageUtils.isScopedStorage())
        {
            permissionHelper.request(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        else
        {
            permissionHelper.request(this,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.video_cutter, menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        // The save item stays hidden until enableSave has run.
        saveMenuItem.setVisible(saveEnabled);
        return true;
    }

    @Override
    public void onDestroy()
    {

        releaseSaveDialog();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_save:
                timeLine.pausePlayback();
                // The suggested name is the current title plus "_cropped"; the confirmed
                // MediaDetail becomes the output target, not the source.
                new MediaNameDialog(this, media)
		               .setName(getTitle() + "_cropped")
                       .setOnConfirmListener((trimmedMedia) -> saveTrimmedVideo(trimmedMedia)).show();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode);
    }

    /**
     * With reference counting off, one release undoes the acquire however many times acquire ran.
     * The tag includes the current time, so each lock gets its own name.
     */
    public void acquireWakeLock()
    {
        // Release any previous lock first
        releaseWakeLock();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null)
        {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake_lock_" + System.currentTimeMillis());
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
    }

    /**
     * Actions after saved successfully.<br/>
     *
     * @param media The media need to be updated info.
     */
    public final void finalizeSaving(MediaDetail media)
    {
        if (StorageUtils.isScopedStorage())
        {
            // Close the output and call next steps
            if (outputFd != null)
            {
                try
                {
                    outputFd.close();
                    outputFd = null;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            final ContentValues values = new ContentValues();
            // Clearing IS_PENDING, which saveTrimmedVideo set to 1 on insert, publishes the
            // finished video in MediaStore.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(media.getUri(), values, null, null);
            finishOnUiThread();
        }
        else
        {
            // Scan the media file so it is added to MediaStore
            MediaScannerConnection.scanFile(this, new String[]{media.getPath()}, null, (path, uri) -> insertMediaRecord(media, path, uri));
        }

    }


    /**
     * Nulled after dismissing, so later transcode callbacks see no dialog. A dialog sent to the
     * background is brought back too, which releases the wake lock.
     */
    public final void releaseSaveDialog()
    {
        if (saveDialog != null)
        {
            if (saveDialog.isShowing() || saveDialog.inBackground)
            {
                saveDialog.dismiss();
            }
            saveDialog = null;
        }
    }

    /**
     * Call showSaveSuccess() on UI thread.
     */
    public final void finishOnUiThread()
    {
        runOnUiThread(() -> showSaveSuccess());
    }

    public void releaseWakeLock()
    {
        if (wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public final void saveTrimmedVideo(MediaDetail media)
    {
        final int start = timeLine.getStartPosition();
        final int end = timeLine.getEndPosition();
        final int duration = end - start;
        // Positions are in milliseconds, and ranges under 5000 are refused: start 12000 with end
        // 16500 gives 4500 and only a toast, while end 17000 gives exactly 5000 and saves.
        if (duration < 5000)
        {
            Toast.makeText(this, R.string.too_small_error, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Any earlier dialog is dismissed before a new one replaces the field, so no listeners
            // from the old one are left attached.
            releaseSaveDialog();
            saveDialog = new SaveProgressDialog(this);
            saveDialog.setMessage(R.string.progress_dialog_saving);
            saveDialog.setCancelable(false);
            saveDialog.setOnCancelListener((dialog) -> onSaveCancelled(media, dialog));
            saveDialog.setOnBackgroundListener(dialog -> onSaveBackground(dialog));
            saveDialog.setOnForegroundListener(dialog -> onSaveForeground(dialog));
            // The dialog's maximum is the clip length in milliseconds, matching the progress
            // computed in the listener.
            saveDialog.setMax(duration);
            saveDialog.show();
            final TranscoderOptions.Builder builder;
            if (StorageUtils.isScopedStorage())
            {
                final ContentResolver resolver = getContentResolver();
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, media.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, media.getMimeType());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, StorageUtils.getRelativePath(this, true));
                // IS_PENDING 1 keeps the row hidden from other apps while it is being written.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                final Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        		// Stores the new row's id, taken from the inserted uri's last segment, on the
        		// output MediaDetail, which finalizeSaving and the delete paths then use.
        		media.setId(Long.parseLong(uri.getLastPathSegment()));
                try
                {
                    outputFd = resolver.openFileDescriptor(uri, "w", null);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                // If opening the descriptor failed, the transcoder writes to media.getPath()
                // instead.
                builder = outputFd != null
                        ? Transcoder.into(outputFd.getFileDescriptor())
                        : Transcoder.into(media.getPath());
            }
            else
            {
                builder = Transcoder.into(media.getPath());
            }
            // Clip bounds go from milliseconds to microseconds, e.g. 12000 ms becomes 12000000 µs.
            // The data source is this.media, the original video, not the named output.
            transcodeFuture = builder.addDataSource(new ClipDataSource(new UriDataSource(this, this.media.getUri()), start * 1000L, end * 1000L))
                    .setVideoTrackStrategy(new DefaultVideoStrategy.Builder().addResizer(new PassThroughResizer()).build())
                    .setListener(new TranscoderListener()
                    {
                        @Override
                        public void onTranscodeProgress(double position)
                        {
                            if (saveDialog != null)
                            {
                                // position runs from 0 to 1 and is scaled to the dialog's range;
                                // e.g. 0.25 of a 20000 ms clip sets progress to 5000.
                                saveDialog.setProgress((long) (position * duration));
                            }
                        }

                        @Override
                        public void onTranscodeCompleted(int successCode)
                        {
                            finalizeSaving(media);
                        }

                        @Override
                        public void onTranscodeFailed(@NonNull Throwable e)
                        {
                            // If failed, delete the file
                            onTranscodeCanceled();
                            Toast.makeText(VideoCutter.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onTranscodeCanceled()
                        {
                            if (saveDialog != null)
                            {
                                saveDialog.dismiss();
                            }
                            // The output's descriptor is closed here too, not only on success.
                            if (outputFd != null)
                            {
                                try
                                {
                                    outputFd.close();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                                outputFd = null;
                            }
                            if(StorageUtils.isScopedStorage()){
                                media.requestDelete(VideoCutter.this);
                            }else{
                                media.deleteFile(VideoCutter.this);
                            }
                        }
                    }).transcode();

        }
    }
}
