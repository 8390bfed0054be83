// Stand-in for the system's media store (a host service): a content provider for the authority
// "media", registered by the start and by tests, not by the app's manifest. It keeps the Video and
// Images collections of the external volumes in SQLite, writes their files under the host's
// external storage, notifies observers of changes, and answers the delete and write consent
// requests of MediaStore.createDeleteRequest and createWriteRequest with a consent screen.
package host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {
    public static final String ACTION_CONSENT = "host.action.MEDIA_CONSENT";
    /** The consent request that is waiting for the user: its method and its uris. */
    public static String pendingMethod;
    public static List<Uri> pendingUris = new ArrayList<>();

    private SQLiteDatabase db;

    public static MediaStoreProvider register() {
        pendingMethod = null;
        pendingUris = new ArrayList<>();
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type TEXT,"
                        + " _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT, relative_path TEXT,"
                        + " is_pending INTEGER DEFAULT 0, _size INTEGER DEFAULT 0, duration INTEGER DEFAULT 0,"
                        + " date_added INTEGER, date_modified INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** content://media/VOLUME/(video|images)/media[/ID]: the selection of its rows. */
    private static String[] where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !"media".equals(segments.get(2))) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        StringBuilder where = new StringBuilder("media_type = ?");
        args.add(segments.get(1));
        if (segments.size() > 3) {
            where.append(" AND _id = ?");
            args.add(segments.get(3));
        } else {
            // as on this SDK, a collection leaves out the items still being written
            where.append(" AND is_pending = 0");
        }
        if (selection != null) {
            where.append(" AND (").append(selection).append(")");
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return new String[]{where.toString()};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args)[0];
        Cursor cursor = db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gets null here, whereas the platform's media store answers with the item's
        // MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String type = uri.getPathSegments().get(1);
        row.put("media_type", type);
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            String relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            if (relativePath == null) {
                relativePath = "video".equals(type) ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
            }
            File file = new File(new File(Environment.getExternalStorageDirectory(), relativePath), name);
            row.put(MediaStore.MediaColumns.DATA, file.getPath());
        }
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        if (name == null) {
            name = file.getName();
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        }
        if (!row.containsKey(MediaStore.MediaColumns.RELATIVE_PATH)) {
            String root = Environment.getExternalStorageDirectory().getPath() + "/";
            String parent = file.getParent() + "/";
            row.put(MediaStore.MediaColumns.RELATIVE_PATH, parent.startsWith(root) ? parent.substring(root.length()) : parent);
        } else if (!row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).endsWith("/")) {
            row.put(MediaStore.MediaColumns.RELATIVE_PATH, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/");
        }
        if (!row.containsKey(MediaStore.MediaColumns.TITLE)) {
            int dot = name.lastIndexOf('.');
            row.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        }
        long now = System.currentTimeMillis() / 1000;
        row.put(MediaStore.MediaColumns.DATE_ADDED, now);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
        file.getParentFile().mkdirs();
        long id = db.insert("files", null, row);
        scan(id);
        Uri inserted = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external").buildUpon()
                .path("external/" + type + "/media").build(), id);
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    /** Reads the file's size, and a video's length, as the media scanner does. */
    private void scan(long id) {
        try (Cursor cursor = db.query("files", new String[]{"_data", "media_type"}, "_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return;
            }
            File file = new File(cursor.getString(0));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            if ("video".equals(cursor.getString(1)) && file.length() > 0) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getPath());
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (duration != null) {
                        values.put(MediaStore.Video.VideoColumns.DURATION, Long.parseLong(duration));
                    }
                } catch (RuntimeException e) {
                    // not a video the host can read
                }
            }
            db.update("files", values, "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    private List<Long> ids(Uri uri, String selection, String[] selectionArgs) {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = query(uri, new String[]{"_id"}, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }

    /** A new display name moves the file, as the media store does. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<Long> ids = ids(uri, selection, selectionArgs);
        for (long id : ids) {
            ContentValues row = new ContentValues(values);
            String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            if (name != null && !row.containsKey(MediaStore.MediaColumns.DATA)) {
                File old = new File(path(id));
                File moved = new File(old.getParentFile(), name);
                if (old.exists() && !old.renameTo(moved)) {
                    throw new IllegalStateException("Can't rename " + old);
                }
                row.put(MediaStore.MediaColumns.DATA, moved.getPath());
            }
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            db.update("files", row, "_id = ?", new String[]{String.valueOf(id)});
            scan(id);
        }
        if (!ids.isEmpty()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ids.size();
    }

    private String path(long id) {
        try (Cursor cursor = db.query("files", new String[]{"_data"}, "_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Long> ids = ids(uri, selection, selectionArgs);
        for (long id : ids) {
            String path = path(id);
            if (path != null) {
                new File(path).delete();
            }
            db.delete("files", "_id = ?", new String[]{String.valueOf(id)});
        }
        if (!ids.isEmpty()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ids.size();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<Long> ids = ids(uri, null, null);
        if (ids.isEmpty()) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(path(ids.get(0)));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * create_delete_request and create_write_request: the answer is a consent screen, which
     * approve() stands for the user's Allow.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Every method name takes this consent path here, while the platform's media store answers
        // its other call methods with their own results.
        pendingMethod = method;
        ClipData clip = extras.getParcelable("clip_data", ClipData.class);
        pendingUris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) {
            pendingUris.add(clip.getItemAt(i).getUri());
        }
        Context context = getContext();
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(context, 0, new Intent(ACTION_CONSENT), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /** The user allowed the pending request: a delete request deletes its rows. Gives RESULT_OK. */
    public int approve() {
        // Only a delete request changes anything here; an approved write request leaves all rows
        // as they were, whereas the platform grants the app write access to those items.
        if ("create_delete_request".equals(pendingMethod)) {
            for (Uri uri : pendingUris) {
                delete(uri, null, null);
            }
        }
        pendingMethod = null;
        pendingUris = new ArrayList<>();
        return Activity.RESULT_OK;
    }
}
