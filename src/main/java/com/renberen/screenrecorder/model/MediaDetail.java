/*
 * Carries one media-store entry between lists, dialogs and editors, and runs the content-resolver
 * calls on its row. Its URI comes from the id and from whether the name ends in .mp4, so the id
 * and name together pick both the collection and the row. from(Cursor) creates items, refresh
 * rereads them, and updateMediaStore, requestRename, requestDelete and deleteFile change their
 * rows; the two request methods return an IntentSender when the system wants the user's consent.
 */
package com.renberen.screenrecorder.model;

import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.Collections;
import java.util.Objects;

/**
 * One recording or screenshot: its media-store row id, file name, path, size in bytes, duration
 * and date in milliseconds. A list row may instead be a category header or the ad slot.
 */
public class MediaDetail implements Parcelable {
    /**
     * One shared instance; the ad flag is set in the static block because the constructors don't
     * take it.
     */
    private static final MediaDetail AD_PLACEHOLDER = new MediaDetail(-1, "", "", 0, 0, 0);

    static {
        AD_PLACEHOLDER.ad = true;
    }

    private long id;
    private String name;
    private String path;
    private long size;
    private long duration;
    private long date;
    private boolean ad;
    private boolean category;

    public MediaDetail(long id, String name, String path, long size, long duration, long date) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.size = size;
        this.duration = duration;
        this.date = date;
    }

    public MediaDetail(MediaDetail other) {
        this(other.id, other.name, other.path, other.size, other.duration, other.date);
        this.ad = other.ad;
        this.category = other.category;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other garbles every parceled item.
     */
    protected MediaDetail(Parcel in) {
        this(in.readLong(), in.readString(), in.readString(), in.readLong(), in.readLong(), in.readLong());
        ad = in.readByte() != 0;
        category = in.readByte() != 0;
    }

    public static MediaDetail adPlaceholder() {
        return AD_PLACEHOLDER;
    }

    /**
     * A header row of the list, showing the title.
     */
    public static MediaDetail category(String title) {
        // Header rows carry the title in name, with id -1 and an empty path, so getUri on them
        // points at no real row.
        MediaDetail header = new MediaDetail(-1, title, "", 0, 0, 0);
        header.category = true;
        return header;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public File getFile() {
        return new File(path);
    }

    public String getName() {
        return name;
    }

    /**
     * The file name; the path follows it into the same folder.
     */
    public void setName(String name) {
        this.name = name;
        // For path /a/b/x.mp4 and name y.mp4 the path becomes /a/b/y.mp4; only the fields change,
        // not the file on disk.
        if (path != null && !path.isEmpty()) {
            path = new File(getFile().getParentFile(), name).getPath();
        }
    }

    /**
     * The name without its extension.
     */
    public String getTitle() {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole, and only the last extension is
        // cut: clip.v2.mp4 gives clip.v2.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public long getSize() {
        return size;
    }

    public long getDuration() {
        return duration;
    }

    public long getDate() {
        return date;
    }

    public boolean isAd() {
        return ad;
    }

    public boolean isCategory() {
        return category;
    }

    public boolean isVideo() {
        return name.toLowerCase().endsWith(".mp4");
    }

    public String getMimeType() {
        String lower = name.toLowerCase();
        // Only .mp4 counts as video; .png is PNG, and every other name, with or without an
        // extension, is taken for JPEG.
        if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        return lower.endsWith(".png") ? "image/png" : "image/jpeg";
    }

    public Uri getUri() {
        Uri collection = isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return ContentUris.withAppendedId(collection, id);
    }

    /**
     * The media-store row under the cursor.
     */
    public static MediaDetail from(Cursor cursor) {
        // Image cursors may have no duration column; getColumnIndex then returns -1 and the
        // duration becomes 0, while the other columns must exist or the call throws.
        int durationColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
        // DATE_ADDED is in seconds, so it is multiplied by 1000 to keep date in milliseconds.
        return new MediaDetail(
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)),
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)),
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)),
                durationColumn >= 0 ? cursor.getLong(durationColumn) : 0,
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)) * 1000);
    }

    /**
     * Reads its row again: name, path, size, duration and date.
     */
    public void refresh(Context context) {
        try (Cursor cursor = context.getContentResolver().query(getUri(), null, null, null, null)) {
            // When the row is gone the fields keep their old values; id and the ad and category
            // flags are never changed here.
            if (cursor != null && cursor.moveToFirst()) {
                MediaDetail row = from(cursor);
                name = row.name;
                path = row.path;
                size = row.size;
                duration = row.duration;
                date = row.date;
            }
        }
    }

    /**
     * Writes its path and name to its row, after the file was renamed.
     */
    public void updateMediaStore(Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, getTitle());
        context.getContentResolver().update(getUri(), values, null, null);
    }

    /**
     * Deletes its row, and so its file. Returns the consent prompt when the system asks for one,
     * or null once deleted.
     */
    public IntentSender requestDelete(Context context) {
        try {
            context.getContentResolver().delete(getUri(), null, null);
            return null;
        } catch (SecurityException e) {
            return consentPrompt(context, e, true);
        }
    }

    /**
     * Gives its row the current name. Returns the consent prompt when the system asks for one, or
     * null once renamed.
     */
    public IntentSender requestRename(Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        try {
            context.getContentResolver().update(getUri(), values, null, null);
            return null;
        } catch (SecurityException e) {
            return consentPrompt(context, e, false);
        }
    }

    private IntentSender consentPrompt(Context context, SecurityException e, boolean delete) {
        // From Android 11 a delete or write request is built for this URI, and on Android 10 the
        // exception itself carries the action, the same one for delete and rename. On older
        // versions, or for any other exception, it is rethrown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return (delete ? MediaStore.createDeleteRequest(context.getContentResolver(), Collections.singletonList(getUri()))
                    : MediaStore.createWriteRequest(context.getContentResolver(), Collections.singletonList(getUri()))).getIntentSender();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
            return ((RecoverableSecurityException) e).getUserAction().getActionIntent().getIntentSender();
        }
        throw e;
    }

    /**
     * Deletes the file and then its row; false when the file stays.
     */
    public boolean deleteFile(Context context) {
        // The row is removed only when the file is; if the file delete fails, both stay and false
        // is returned.
        if (!getFile().delete()) {
            return false;
        }
        context.getContentResolver().delete(getUri(), null, null);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaDetail)) {
            return false;
        }
        MediaDetail other = (MediaDetail) o;
        // Size, duration and date are left out, so a refreshed copy with a new size still equals
        // the old one; hashCode uses the same fields to stay consistent with this.
        return id == other.id && ad == other.ad && category == other.category
                && Objects.equals(path, other.path) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, path, name, ad, category);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeLong(duration);
        dest.writeLong(date);
        dest.writeByte((byte) (ad ? 1 : 0));
        dest.writeByte((byte) (category ? 1 : 0));
    }

    public static final Creator<MediaDetail> CREATOR = new Creator<MediaDetail>() {
        @Override
        public MediaDetail createFromParcel(Parcel in) {
            return new MediaDetail(in);
        }

        @Override
        public MediaDetail[] newArray(int size) {
            return new MediaDetail[size];
        }
    };
}
