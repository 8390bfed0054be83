/*
 * Lets the user crop a screenshot and save the result. start passes the MediaDetail as an extra,
 * and onCreate decodes its content URI into the CropView. The CropView keeps its frame in bitmap
 * pixels and maps it to and from screen coordinates for drawing and touch. The save action asks
 * for a name through MediaNameDialog and hands the confirmed MediaDetail to saveCropped.
 * saveCropped cuts the frame out of the full-size bitmap and writes it through the media store or
 * straight to a file, depending on the storage model.
 */
package com.renberen.screenrecorder.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renberen.screenrecorder.R;
import com.renberen.screenrecorder.model.MediaDetail;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ui.MediaNameDialog;
import util.StorageUtils;

/**
 * Shows a screenshot with a crop frame the user drags, and saves the framed part as a new
 * screenshot of the same type.
 */
public class ImageCropper extends AppCompatActivity {
    public MediaDetail media;
    public CropView cropView;

    /**
     * The media travels as a Parcelable under the same key that onCreate reads back.
     */
    public static void start(Context context, MediaDetail media) {
        context.startActivity(new Intent(context, ImageCropper.class).putExtra("extra_media", media));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropper);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        media = getIntent().getParcelableExtra("extra_media");
        setTitle(media.getTitle());
        cropView = findViewById(R.id.crop_view);
        // Any failure to open or decode leaves the bitmap null, which the next check turns into an
        // error toast and a closed activity, so later code can rely on a bitmap being there.
        try (InputStream in = getContentResolver().openInputStream(media.getUri())) {
            cropView.setBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cropView.bitmap == null) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_cutter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_save) {
            // The proposed name is the current title plus _cropped; the dialog calls saveCropped
            // only after the user confirms, with the chosen name in the MediaDetail it passes.
            new MediaNameDialog(this, media).setName(getTitle() + "_cropped").setOnConfirmListener(this::saveCropped).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Written the way VideoCutter saves: a pending media-store row, written, then published.
     */
    public void saveCropped(MediaDetail output) {
        Rect rect = cropView.getCropRect();
        // The crop is cut from the full-resolution bitmap, not from the scaled image on screen, so
        // the output keeps the source's pixels.
        Bitmap cropped = Bitmap.createBitmap(cropView.bitmap, rect.left, rect.top, rect.width(), rect.height());
        // Anything whose MIME type is not PNG is saved as JPEG; the quality 90 matters for JPEG,
        // while PNG is lossless.
        Bitmap.CompressFormat format = "image/png".equals(output.getMimeType()) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try {
            if (StorageUtils.isScopedStorage()) {
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, output.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, output.getMimeType());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, StorageUtils.getRelativePath(this, false));
                // While IS_PENDING is 1 other apps don't see the row, so a half-written file is
                // never listed; clearing it after the stream closes publishes the image.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    cropped.compress(format, 90, out);
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } else {
                // Without scoped storage the folder may not exist yet, and the media scanner must
                // be told about the new file before it shows up in galleries.
                output.getFile().getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(output.getFile())) {
                    cropped.compress(format, 90, out);
                }
                MediaScannerConnection.scanFile(this, new String[]{output.getPath()}, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, R.string.msg_save_success, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * The image, fitted to the view, under a frame whose corners are dragged, or which is moved
     * whole when dragged from inside.
     */
    public static class CropView extends View {
        public Bitmap bitmap;
        /** The frame, in the bitmap's pixels. */
        public final RectF frame = new RectF();
        private final Paint framePaint = new Paint();
        private final Paint shadePaint = new Paint();
        /**
         * The on-screen rectangle of the whole bitmap, recomputed on each draw.
         */
        private final RectF drawn = new RectF();
        /**
         * The part being dragged, numbered as nearestCorner returns it; -1 when no drag is active.
         */
        private int corner = -1;
        /**
         * Touch position of the previous event, in bitmap pixels, so the whole frame can move by
         * the finger's delta.
         */
        private float lastX;
        private float lastY;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(4);
            shadePaint.setColor(0x99000000);
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            if (bitmap != null) {
                // The first frame covers the middle 80% on each axis: a 1000×800 image starts with
                // the frame (100, 80, 900, 720).
                frame.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                frame.inset(bitmap.getWidth() / 10f, bitmap.getHeight() / 10f);
            }
            invalidate();
        }

        public Rect getCropRect() {
            Rect rect = new Rect();
            // Rounding can push an edge one pixel past the image, so the rect is cut back to the
            // bitmap's bounds before createBitmap uses it.
            frame.round(rect);
            rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return rect;
        }

        private float scale() {
            // The fit factor that shows the whole image: a 2000×1000 bitmap in a 1080×1920 view
            // gets min(0.54, 1.92) = 0.54, is drawn 1080×540 and is centred vertically at top 690.
            return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            if (bitmap == null || getWidth() == 0) {
                return;
            }
            float scale = scale();
            float left = (getWidth() - bitmap.getWidth() * scale) / 2;
            float top = (getHeight() - bitmap.getHeight() * scale) / 2;
            drawn.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
            canvas.drawBitmap(bitmap, null, drawn, null);
            // The frame converted from bitmap pixels to view coordinates with the same scale and
            // offset as the image.
            RectF f = new RectF(left + frame.left * scale, top + frame.top * scale, left + frame.right * scale, top + frame.bottom * scale);
            // Full-width bands above and below the frame, plus bands left and right of it only
            // between its top and bottom, so no area is shaded twice.
            canvas.drawRect(drawn.left, drawn.top, drawn.right, f.top, shadePaint);
            canvas.drawRect(drawn.left, f.bottom, drawn.right, drawn.bottom, shadePaint);
            canvas.drawRect(drawn.left, f.top, f.left, f.bottom, shadePaint);
            canvas.drawRect(f.right, f.top, drawn.right, f.bottom, shadePaint);
            canvas.drawRect(f, framePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (bitmap == null || getWidth() == 0) {
                return false;
            }
            float scale = scale();
            // Touch position in the bitmap's pixels
            float x = (event.getX() - (getWidth() - bitmap.getWidth() * scale) / 2) / scale;
            float y = (event.getY() - (getHeight() - bitmap.getHeight() * scale) / 2) / scale;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The reach is 48 view pixels turned into bitmap pixels, so a grab feels the
                    // same at any scale: at 0.54 it is about 89 bitmap pixels.
                    corner = nearestCorner(x, y, 48 / scale);
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveFrame(x, y);
                    break;
                // Up, cancel and any other action end the drag without moving the frame.
                default:
                    corner = -1;
                    return true;
            }
            // Saved after down and move alike, so the first move measures its delta from the
            // touch-down point.
            lastX = x;
            lastY = y;
            invalidate();
            return true;
        }

        /** 0 top left, 1 top right, 2 bottom right, 3 bottom left, 4 inside, -1 none. */
        private int nearestCorner(float x, float y, float reach) {
            float[][] corners = {{frame.left, frame.top}, {frame.right, frame.top}, {frame.right, frame.bottom}, {frame.left, frame.bottom}};
            // Corners are tried in order and the first within reach wins, and the reach is a
            // square box. A touch inside the frame but near no corner moves the whole frame.
            for (int i = 0; i < corners.length; i++) {
                if (Math.abs(corners[i][0] - x) <= reach && Math.abs(corners[i][1] - y) <= reach) {
                    return i;
                }
            }
            return frame.contains(x, y) ? 4 : -1;
        }

        private void moveFrame(float x, float y) {
            // A dragged corner stops at the image border and a tenth of the shorter side away from
            // the opposite edge: for a 2000×1000 image the frame can't get narrower or shorter
            // than 100 pixels. With corner -1 no case matches and the frame stays.
            float min = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 10f;
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            switch (corner) {
                case 0:
                    frame.left = clamp(x, 0, frame.right - min);
                    frame.top = clamp(y, 0, frame.bottom - min);
                    break;
                case 1:
                    frame.right = clamp(x, frame.left + min, w);
                    frame.top = clamp(y, 0, frame.bottom - min);
                    break;
                case 2:
                    frame.right = clamp(x, frame.left + min, w);
                    frame.bottom = clamp(y, frame.top + min, h);
                    break;
                case 3:
                    frame.left = clamp(x, 0, frame.right - min);
                    frame.bottom = clamp(y, frame.top + min, h);
                    break;
                case 4:
                    // The delta is clamped so no edge leaves the image: with left at 50, a
                    // leftward move of 80 becomes 50, and the frame keeps its size.
                    float dx = clamp(x - lastX, -frame.left, w - frame.right);
                    float dy = clamp(y - lastY, -frame.top, h - frame.bottom);
                    frame.offset(dx, dy);
                    break;
            }
        }

        private static float clamp(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
