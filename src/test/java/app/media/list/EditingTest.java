/*
 * Robolectric tests for the editing flows started from the media list: video trim, video compress
 * and image crop. Each test seeds media-store rows with the list test's addMedia helper and
 * registers the clip's duration, size and playback behaviour with the player, retriever and
 * extractor shadows. It then opens MainActivity, picks an item-menu action, and launches the
 * editor from the intent it captured. Every activity opened through open is kept so that tearDown
 * can destroy it. Results are checked through toasts, media-store row counts and the list adapter,
 * with waitFor pumping the main looper while background work finishes.
 */
package app.media.list;

import static app.media.list.MediaListTest.addMedia;
import static app.media.list.MediaListTest.pick;
import static app.media.list.MediaListTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.renberen.screenrecorder.R;
import com.renberen.screenrecorder.activity.ImageCropper;
import com.renberen.screenrecorder.activity.MainActivity;
import com.renberen.screenrecorder.activity.VideoCutter;
import com.renberen.screenrecorder.model.MediaDetail;
import com.renberen.screenrecorder.widget.TextureVideoView;
import com.renberen.screenrecorder.widget.TimeLineView;

import host.Host;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ui.SaveProgressDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditingTest {
    private Application app;
    /**
     * Holds the MainActivity that page last opened; tests later read the list fragments from it
     * after the editor has finished.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Gives each test a freshly prepared application before anything is seeded.
        app = Host.setUp();
    }

    /**
     * Holds every controller that open created, oldest first; a test that destroys one early
     * removes it here so tearDown does not destroy it a second time.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            // Each activity is walked back through pause, stop and destroy so that none outlives
            // its test.
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume, so the returned activity is
        // already showing its content.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Opens a new MainActivity on each call and replaces main with it. Index 0 is the videos page
     * and index 1 the screenshots page, as used below. The method returns only after the page's
     * loadTask has gone back to null.
     */
    private MediaListFragment page(int index) {
        main = open(MainActivity.class, null);
        MediaListFragment page = (MediaListFragment) main.getSupportFragmentManager().getFragments().get(index);
        waitFor(() -> page.loadTask == null);
        return page;
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs everything that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private int rows(Uri collection) {
        // Queries with no projection or selection, so the count is every row in the collection;
        // try-with-resources closes the cursor.
        try (Cursor cursor = app.getContentResolver().query(collection, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** A 20 s video that the host's player and retriever can read, or whose playback fails. */
    private VideoCutter openCutter(boolean playable) throws Exception {
        // Seeds a published 100-byte clip with a 20000 ms duration in the folder that the videos
        // page lists.
        Uri uri = addMedia(app, true, "Screen Recorder", "clip.mp4", 100, 20000);
        // The row id is the last path segment of the inserted uri, so getUri gives the key under
        // which the shadows below register their data.
        MediaDetail video = new MediaDetail(Long.parseLong(uri.getLastPathSegment()), "clip.mp4", "", 0, 0, 0);
        DataSource source = DataSource.toDataSource(app, video.getUri());
        // Sets a 20000 ms duration and a preparation delay of 0, so the player is prepared as soon
        // as the looper runs.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(20000, 0);
        if (!playable) {
            // The error fires once playback reaches 500 ms; the unplayable-video test idles 1 s to
            // get past it.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        ShadowMediaPlayer.addMediaInfo(source, info);
        // The retriever reports its metadata as strings: a duration of 20000 ms and a frame of
        // 720x1520.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "20000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1520");

        MediaListFragment videos = page(0);
        // Position 0 of the list is a category header, so the first clip is at position 1.
        pick(app, videos, 1, R.id.action_cut);
        // Robolectric only records started activities, so the editor is built by hand from the
        // captured intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        VideoCutter cutter = open(VideoCutter.class, started);
        // The title is the file name without its extension.
        assertEquals("clip", cutter.getTitle().toString());
        // The host draws the video's texture, which opens the player
        cutter.timeLine.videoView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return cutter;
    }

    /**
     * Opens the save dialog, checks its suggested name, replaces it with the given name and
     * confirms. The closing idle runs only the work that is already due; anything longer is left
     * to the caller's waitFor.
     */
    private void save(VideoCutter cutter, String name) {
        assertTrue(cutter.saveMenuItem.isVisible());
        cutter.onOptionsItemSelected(cutter.saveMenuItem);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("clip_cropped", ((EditText) dialog.findViewById(R.id.et_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trimIsReadyOnceThePlayerIsAndRefusesAShortRange() throws Exception {
        VideoCutter cutter = openCutter(true);
        assertTrue(cutter.saveEnabled);
        assertEquals(0, cutter.timeLine.getStartPosition());
        assertEquals(20000, cutter.timeLine.getEndPosition());
        waitFor(() -> cutter.timeLine.timeLine.thumbnails != null);
        assertTrue(cutter.timeLine.timeLine.thumbnails.size() > 0);

        cutter.timeLine.videoView.performClick();
        assertTrue(cutter.timeLine.videoView.isPlaying());
        cutter.timeLine.videoView.performClick();
        assertFalse(cutter.timeLine.videoView.isPlaying());

        // A range of 0–4000 ms is 4 s, under the 5 s minimum, so the save is refused and only the
        // seeded row remains.
        cutter.timeLine.endPosition = 4000;
        save(cutter, "short");
        assertEquals("Choose a range of at least 5 seconds", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void trimSavesTheRangeUnderTheTypedNameAndListsIt() throws Exception {
        VideoCutter cutter = openCutter(true);
        // A range of 2000–12000 ms is 10 s, above the minimum.
        cutter.timeLine.startPosition = 2000;
        cutter.timeLine.endPosition = 12000;
        save(cutter, "part");
        // The trim runs in the background, so the test waits for the Saved toast rather than
        // asserting it at once.
        waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(cutter.isFinishing());
        assertEquals(2, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        // The list page in main was never reopened; it is expected to pick up the new row on its
        // own and show two items.
        MediaListFragment videos = (MediaListFragment) main.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> videos.adapter.countMediaItems() == 2);
    }

    @Test
    public void aFailedTrimShowsSaveFailedAndRemovesTheOutput() throws Exception {
        VideoCutter cutter = openCutter(true);
        // Registers one AVC track of 720x1520 with a duration of 20000000 µs (20 s) and 4096 zero
        // bytes of sample data. The test expects a trim of this data to end in Saving failed.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1520);
        format.setLong(MediaFormat.KEY_DURATION, 20000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, cutter.media.getUri()), format, new byte[4096]);
        // Trims 0–12000 ms, which is 12 s.
        cutter.timeLine.endPosition = 12000;
        save(cutter, "part");
        waitFor(() -> "Saving failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cutter.saveDialog.isShowing());
        assertEquals(1, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        // No part.mp4 may be left beside the source file, and no row may be added.
        assertFalse(new java.io.File(cutter.media.getFile().getParentFile(), "part.mp4").exists());
    }

    @Test
    public void aVideoThatCannotBePlayedShowsErrorAndCloses() throws Exception {
        VideoCutter cutter = openCutter(false);
        // The click starts playback, and the 1 s idle passes the error scheduled at 500 ms.
        cutter.timeLine.videoView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertTrue(cutter.isFinishing());
    }

    @Test
    public void thePlayerKeepsASeekMadeWhenPreparedAndReportsAVideoItCannotOpen() throws Exception {
        VideoCutter cutter = openCutter(true);
        TextureVideoView player = cutter.timeLine.videoView;
        // Each time the video is prepared, the listener seeks to 5000 ms; after the reopen the
        // position must still read 5000.
        player.setOnPreparedListener(mp -> player.seekTo(5000));
        player.openVideo();
        idle();
        assertEquals(5000, player.getCurrentPosition());

        // setDataSource for this clip now throws the IOException. The Error toast is asserted with
        // no idle in between, so reopening has to report the failure synchronously.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, cutter.media.getUri()), new IOException("no such file"));
        player.openVideo();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertTrue(cutter.isFinishing());
    }

    @Test
    public void theFrameStripOfALongVideoTakesFramesAlongItsWholeLength() throws Exception {
        VideoCutter cutter = openCutter(true);
        TimeLineView strip = cutter.timeLine.timeLine;
        // The first extraction has to finish first; otherwise its result could fill thumbnails
        // after the reset below.
        waitFor(() -> strip.thumbnails != null);
        // 40 minutes: its length in microseconds is past the int range
        DataSource source = DataSource.toDataSource(app, cutter.media.getUri());
        // A duration of 2400000 ms is 40 minutes, which is 2,400,000,000 µs and above
        // Integer.MAX_VALUE (2,147,483,647).
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2400000");
        for (int frames = 1; frames <= 100; frames++) {
            // Registers a 72x152 frame at length/n µs for each n from 1 to 100: for example
            // 2,400,000,000 for n=1, 1,200,000,000 for n=2 and 24,000,000 for n=100.
            ShadowMediaMetadataRetriever.addFrame(source, 2400000000L / frames, Bitmap.createBitmap(72, 152, Bitmap.Config.ARGB_8888));
        }
        // Clearing thumbnails lets the wait below notice when the new extraction completes.
        strip.thumbnails = null;
        strip.extractFrames(strip.getWidth());
        waitFor(() -> strip.thumbnails != null);
        // The second slot must have received one of the registered frames.
        assertNotNull(strip.thumbnails.get(1));
    }

    /** The user sends the save to the background just as it ends. */
    private static void sendToBackgroundAsItEnds(SaveProgressDialog progress, Future<Void> save) throws Exception {
        // Throws a TimeoutException if the save takes more than 10 s; the positive button is
        // pressed only after the save's work has completed, and the latest wake lock must still be
        // held afterwards.
        save.get(10, TimeUnit.SECONDS);
        progress.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aSaveInTheBackgroundLetsGoOfTheWakeLockWhenItsScreenCloses() throws Exception {
        VideoCutter cutter = openCutter(true);
        cutter.timeLine.endPosition = 12000;
        save(cutter, "part");
        sendToBackgroundAsItEnds(cutter.saveDialog, cutter.transcodeFuture);
        // The cutter was the last activity opened; it is removed from the list and destroyed here,
        // and then the wake lock must no longer be held.
        controllers.remove(controllers.size() - 1).pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        MediaListFragment videos = (MediaListFragment) main.getSupportFragmentManager().getFragments().get(0);
        // The compress flow on the list page goes through the same background step with its own
        // progress dialog and future.
        pick(app, videos, 1, R.id.action_compress);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        sendToBackgroundAsItEnds(videos.progressDialog, videos.saveFuture);
        // Index 0 is the MainActivity that openCutter opened through page(0).
        controllers.remove(0).pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void compressAsksTheNameThenSavesWithTheProgressDialog() throws Exception {
        addMedia(app, true, "Screen Recorder", "clip.mp4", 100, 20000);
        MediaListFragment videos = page(0);
        pick(app, videos, 1, R.id.action_compress);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The suggested name for a compressed copy is the title followed by _compressed.
        assertEquals("clip_compressed", ((EditText) dialog.findViewById(R.id.et_name)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog must already be closed once Saved appears.
        assertFalse(videos.progressDialog.isShowing());
        waitFor(() -> videos.adapter.countMediaItems() == 2);
        // The order of the two clips is not fixed, so the copy may be at position 1 or 2.
        assertTrue(videos.adapter.getItem(1).getName().equals("clip_compressed.mp4") || videos.adapter.getItem(2).getName().equals("clip_compressed.mp4"));
    }

    @Test
    public void cropSavesTheFramedPartAsANewScreenshot() throws Exception {
        // The row starts empty; a green 200x400 PNG is then written into it through the resolver.
        Uri uri = addMedia(app, false, "Screen Recorder", "shot.png", 0, 0);
        Bitmap image = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        new Canvas(image).drawColor(Color.GREEN);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaListFragment screenshots = page(1);
        pick(app, screenshots, 1, R.id.action_cut);
        Intent started = shadowOf(main).getNextStartedActivity();
        ImageCropper cropper = open(ImageCropper.class, started);
        assertEquals(20, cropper.cropView.getCropRect().left);
        // Sets the crop frame to 100x100 starting at the origin; the saved image is expected to
        // come out exactly 100x100.
        cropper.cropView.frame.set(0, 0, 100, 100);
        // Passes a RoboMenuItem with the save id straight to the handler instead of tapping the
        // toolbar.
        cropper.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("shot_cropped", ((EditText) dialog.findViewById(R.id.et_name)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(cropper.isFinishing());
        waitFor(() -> screenshots.adapter.countMediaItems() == 2);
        // As with compress, the cropped copy may be at position 1 or 2.
        MediaDetail cropped = screenshots.adapter.getItem(1).getName().equals("shot_cropped.png") ? screenshots.adapter.getItem(1) : screenshots.adapter.getItem(2);
        // Decodes the file at the item's path, so the size checks read the bytes that were
        // actually saved.
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(cropped.getPath());
        assertEquals(100, saved.getWidth());
        assertEquals(100, saved.getHeight());
    }
}
