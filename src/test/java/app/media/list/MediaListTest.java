/*
 * Robolectric tests for MainActivity's media list pages. They cover loading rows from the media
 * store, following its changes, empty states, the per-item menu (share, rename, delete) and the
 * multi-select action mode whose delete asks for consent through the media store. The static
 * helpers addMedia, waitFor, holder, findList, itemMenu and pick are also used by the editing
 * tests. Each test seeds rows, opens the activity through page, and waits until the page's
 * loadTask is null before it reads the adapter. To reach a row view, a test lays out the
 * RecyclerView at a fixed size.
 */
package app.media.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.screenrecorder.R;
import com.renberen.screenrecorder.activity.MainActivity;
import com.renberen.screenrecorder.model.MediaDetail;

import host.Host;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ui.MediaAdapter;
import util.AppPreferences;
import util.MediaLoadTask;
import util.VideoLoader;

@RunWith(RobolectricTestRunner.class)
public class MediaListTest {
    private Application app;
    /**
     * Set by page and used to read the activities that rows and menus start.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Gives each test a freshly prepared application before any rows are added.
        app = Host.setUp();
    }

    /** Adds a published file to the media store, as the app's saves do. */
    static Uri addMedia(Application app, boolean video, String folder, String name, int bytes, long duration) throws Exception {
        // Builds the row in two steps, as a publishing save does: first a pending row, then the
        // bytes, then an update that clears the pending flag and, for videos only, sets the
        // duration.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Videos go under Movies/ and images under Pictures/, in the given folder.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, (video ? "Movies/" : "Pictures/") + folder);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // The row is inserted into the external_primary volume, and the tests later count rows
        // through the EXTERNAL_CONTENT_URI collections.
        Uri uri = app.getContentResolver().insert(video ? MediaStore.Video.Media.getContentUri("external_primary")
                : MediaStore.Images.Media.getContentUri("external_primary"), values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            // Writes the given number of zero bytes; 0 leaves the content empty.
            out.write(new byte[bytes]);
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        if (video) {
            // The duration is in milliseconds: 65000 is shown as 1:05 in the first list test.
            values.put(MediaStore.Video.VideoColumns.DURATION, duration);
        }
        app.getContentResolver().update(uri, values, null, null);
        return uri;
    }

    static void waitFor(BooleanSupplier condition) {
        // With Robolectric's paused looper, the clock read here is the one that idleFor advances,
        // so the 10 s deadline is reached after about 200 rounds of 50 ms. The real 20 ms sleep
        // gives background threads time to post their results.
        long end = SystemClock.uptimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (SystemClock.uptimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait is turned into a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Holds the only activity a test opens; it is assigned in page and destroyed in tearDown.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // AppCompat keeps every living activity, and a theme change elsewhere would recreate it
        controller.pause().stop().destroy();
    }

    private MediaListFragment page(int index) {
        // setup runs create, start and resume, so the fragments exist by the next line.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        MediaListFragment page = (MediaListFragment) activity.getSupportFragmentManager().getFragments().get(index);
        // The page counts as loaded once its loadTask goes back to null.
        waitFor(() -> page.loadTask == null);
        return page;
    }

    static MediaAdapter.MediaViewHolder holder(MediaListFragment page, int position) {
        RecyclerView list = page.recyclerView;
        // A RecyclerView creates no view holders until it is measured and laid out, so it is given
        // an exact 720x1400 size. findViewHolderForAdapterPosition returns null for a position
        // that this layout does not show.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1400);
        return (MediaAdapter.MediaViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private int count(Uri collection) {
        // Counts every row in the collection; try-with-resources closes the cursor.
        try (Cursor cursor = app.getContentResolver().query(collection, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void videosPageListsTheAppsRecordingsAndFollowsTheStore() throws Exception {
        // Of the three rows, only the video in the Screen Recorder folder belongs on the videos
        // page.
        addMedia(app, true, "Screen Recorder", "clip.mp4", 2000, 65000);
        addMedia(app, true, "Elsewhere", "other.mp4", 10, 1000);
        addMedia(app, false, "Screen Recorder", "shot.jpg", 10, 0);
        MediaListFragment videos = page(0);
        // Two items: the category header at 0 and the clip at 1.
        assertEquals(2, videos.adapter.getItemCount());
        assertTrue(videos.adapter.getItem(0).isCategory());
        MediaAdapter.MediaViewHolder row = holder(videos, 1);
        assertEquals("clip", row.titleText.getText().toString());
        assertEquals("1:05", row.durationText.getText().toString());
        // 2000 bytes is shown as 2.00 kB, so sizes are divided by 1000.
        assertEquals("2.00 kB", row.sizeText.getText().toString());
        assertFalse(row.dateText.getText().toString().isEmpty());
        assertEquals(View.GONE, videos.emptyView.getVisibility());

        addMedia(app, true, "Screen Recorder", "second.mp4", 10, 5000);
        // No reload is requested here; the page must see the new row through its store observer.
        waitFor(() -> videos.adapter.countMediaItems() == 2);
        videos.swipeRefresh.setRefreshing(true);
        // A manual reload must end by clearing the pull-to-refresh spinner.
        videos.reloadMedia();
        waitFor(() -> videos.loadTask == null);
        assertFalse(videos.swipeRefresh.isRefreshing());

        // The output folder follows key_file_location
        AppPreferences.getInstance(app).setString(app.getString(R.string.key_file_location), "Elsewhere");
        // Only other.mp4 is in the Elsewhere folder, so after the preference change the page holds
        // exactly that one clip.
        waitFor(() -> videos.adapter.countMediaItems() == 1 && videos.adapter.getItem(1).getName().equals("other.mp4"));
    }

    @Test
    public void aRecreatedPageObservesTheStoreOnce() {
        page(0);
        // recreate destroys the page and builds a new one; exactly one observer must remain on the
        // external video collection.
        controller.recreate();
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Video.Media.getContentUri("external")).size());
    }

    @Test
    public void aCancelledLoadHandsNothing() {
        MediaListFragment videos = page(0);
        List<List<MediaDetail>> handed = new ArrayList<>();
        // Both loaders report only to handed, which collects each list they deliver. The first is
        // cancelled right after it starts.
        MediaLoadTask task = new VideoLoader(activity, handed::add).start();
        task.cancel();
        new VideoLoader(activity, handed::add).start();
        waitFor(() -> handed.size() == 1);
        // Idles 200 ms more, so a late delivery from the cancelled loader would have time to
        // arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, handed.size());
        // The store has no rows, and these loaders never report to the page, so its adapter stays
        // empty.
        assertTrue(videos.adapter.hasNoMediaItems());
    }

    @Test
    public void anEmptyPageShowsItsEmptyText() {
        MediaListFragment screenshots = page(1);
        // With no rows, the empty text replaces the list.
        assertEquals(View.VISIBLE, screenshots.emptyView.getVisibility());
        assertEquals(View.GONE, screenshots.recyclerView.getVisibility());
        assertEquals("No screenshots yet. Tap the button to take one.", ((TextView) screenshots.emptyView).getText().toString());
    }

    @Test
    public void tappingAnItemOpensItInAViewer() throws Exception {
        Uri uri = addMedia(app, false, "Screen Recorder", "shot.jpg", 10, 0);
        MediaListFragment screenshots = page(1);
        holder(screenshots, 1).itemLayout.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        // The intent uses the external images collection with the row's id, even though the row
        // was inserted into external_primary.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(uri.getLastPathSegment()).build(), view.getData());
    }

    static ListView findList(View view) {
        // Searches depth first and returns the first ListView it meets, or null if the tree has
        // none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Opens the item's menu and returns its shown items. */
    static ListView itemMenu(Application app, MediaListFragment page, int position) {
        // The more button opens a popup window; its content view is searched for the list that
        // shows the menu items.
        holder(page, position).moreButton.performClick();
        return findList(shadowOf(app).getLatestPopupWindow().getContentView());
    }

    /**
     * Clicks the menu item with the given id and idles so that the action takes effect. Throws an
     * AssertionError if the menu does not show that id.
     */
    static void pick(Application app, MediaListFragment page, int position, int itemId) {
        ListView list = itemMenu(app, page, position);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // No row view is passed; the position i and id i are enough for the click to reach
                // the menu.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such item");
    }

    @Test
    public void screenshotsMenuCropsAndDoesNotCompress() throws Exception {
        addMedia(app, false, "Screen Recorder", "shot.jpg", 10, 0);
        ListView list = itemMenu(app, page(1), 1);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((MenuItem) list.getAdapter().getItem(i)).getTitle()).append(',');
        }
        // The items and their order are fixed, and the screenshots menu has no Compress item.
        assertEquals("Crop,Rename,Share,Delete,", titles.toString());
    }

    @Test
    public void itemMenuSharesDeletesAfterConfirmAndRenames() throws Exception {
        addMedia(app, true, "Screen Recorder", "clip.mp4", 10, 6000);
        addMedia(app, true, "Screen Recorder", "keep.mp4", 10, 6000);
        MediaListFragment videos = page(0);
        // The item at position 1 is the first clip after the category header.
        MediaDetail first = videos.adapter.getItem(1);

        pick(app, videos, 1, R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Sharing goes through a chooser, and the wrapped intent carries the item's uri as its
        // stream.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(first.getUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        pick(app, videos, 1, R.id.action_rename);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = nameDialog.findViewById(R.id.et_name);
        // The rename dialog starts from the title, which is the name without its extension.
        assertEquals(first.getTitle(), name.getText().toString());
        name.setText("renamed");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The renamed item may land at position 1 or 2.
        waitFor(() -> videos.adapter.getItemCount() == 3 && videos.adapter.getItem(1).getName().equals("renamed.mp4")
                || videos.adapter.getItem(2).getName().equals("renamed.mp4"));

        MediaDetail renamed = videos.adapter.getItem(1).getName().equals("renamed.mp4") ? videos.adapter.getItem(1) : videos.adapter.getItem(2);
        assertTrue(renamed.getFile().exists());
        // indexOf finds where the renamed item now sits, so the menu is opened on the right row.
        pick(app, videos, videos.adapter.indexOf(renamed), R.id.action_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> videos.adapter.countMediaItems() == 1);
        // The delete removes both the file on disk and its store row, leaving only keep.mp4.
        assertFalse(renamed.getFile().exists());
        assertEquals(1, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void longPressSelectsThenSharesAndDeletesTheSelectionWithConsent() throws Exception {
        addMedia(app, true, "Screen Recorder", "a.mp4", 10, 6000);
        addMedia(app, true, "Screen Recorder", "b.mp4", 10, 6000);
        addMedia(app, true, "Screen Recorder", "c.mp4", 10, 6000);
        MediaListFragment videos = page(0);
        // A long press starts the action mode with that item selected, and the title shows the
        // selection count.
        holder(videos, 1).itemLayout.performLongClick();
        assertNotNull(videos.actionMode);
        assertEquals("1", videos.actionMode.getTitle().toString());
        // While the mode is active, a plain tap adds a row to the selection.
        holder(videos, 2).itemLayout.performClick();
        assertEquals("2", videos.actionMode.getTitle().toString());

        Menu menu = videos.actionMode.getMenu();
        // Select all toggles: with 2 of 3 selected it selects all 3, then clears the selection to
        // 0, and the third call selects all 3 again for the delete.
        videos.onActionItemClicked(videos.actionMode, menu.findItem(R.id.action_select_all));
        assertEquals("3", videos.actionMode.getTitle().toString());
        videos.onActionItemClicked(videos.actionMode, menu.findItem(R.id.action_select_all));
        assertEquals("0", videos.actionMode.getTitle().toString());
        videos.onActionItemClicked(videos.actionMode, menu.findItem(R.id.action_select_all));

        videos.onActionItemClicked(videos.actionMode, menu.findItem(R.id.action_remove));
        // The host's media store records a delete request for all three uris instead of deleting
        // them at once.
        assertEquals("create_delete_request", Host.mediaStore.pendingMethod);
        assertEquals(3, Host.mediaStore.pendingUris.size());
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The consent activity's result comes back approved, which removes the rows; the page then
        // empties, leaves action mode and shows its empty text.
        shadowOf(activity).receiveResult(consent, Host.mediaStore.approve(), null);
        waitFor(() -> videos.adapter.hasNoMediaItems());
        assertEquals(null, videos.actionMode);
        assertEquals(0, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        assertEquals(View.VISIBLE, videos.emptyView.getVisibility());
    }

    @Test
    public void sharingTheSelectionSendsEveryItem() throws Exception {
        addMedia(app, false, "Screen Recorder", "a.jpg", 10, 0);
        addMedia(app, false, "Screen Recorder", "b.jpg", 10, 0);
        MediaListFragment screenshots = page(1);
        holder(screenshots, 1).itemLayout.performLongClick();
        // The checkbox adds the second screenshot to the selection, like a tap on the row.
        holder(screenshots, 2).checkBox.performClick();
        screenshots.onActionItemClicked(screenshots.actionMode, screenshots.actionMode.getMenu().findItem(R.id.action_share));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With several items, the chooser wraps one ACTION_SEND_MULTIPLE that carries every uri,
        // and the action mode closes.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals(null, screenshots.actionMode);
    }
}
