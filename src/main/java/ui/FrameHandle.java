/*
 * Holds one trim-handle image and its on-screen state: coordinates, position along the strip and
 * index. createHandles builds the pair, giving index 0 the left image and index 1 the right. Each
 * image is scaled to the frame strip's height with its width kept in proportion. setBitmap keeps
 * the cached width in step with whatever bitmap is set.
 */
package ui;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.renberen.screenrecorder.R;

import util.ImageUtils;

import java.util.List;
import java.util.Vector;

public class FrameHandle {
    public Bitmap bitmap;
    public float y = 0;
    public float x = 0;
    /**
     * Cached from the bitmap in setBitmap; nothing else in this class changes it.
     */
    public int width;
    public float position;
    public int index;

    /**
     * Expects a non-empty list and reads the width of whichever handle is first, which is the left
     * one for lists from createHandles.
     */
    public static int getFirstWidth(@NonNull List<FrameHandle> frameHandles) {
        return frameHandles.get(0).getWidth();
    }

    @NonNull
    public static List<FrameHandle> createHandles(Context context) {
        List<FrameHandle> handles = new Vector<>();
        int frameHeight = context.getResources().getDimensionPixelSize(R.dimen.frames_video_height);
        Bitmap bitmap;
        for (int i = 0; i < 2; i++) {
            FrameHandle handle = new FrameHandle();
            handle.setIndex(i);

            if (i == 0) {
                bitmap = ImageUtils.loadBitmap(context, R.drawable.handle_left);
            } else {
                bitmap = ImageUtils.loadBitmap(context, R.drawable.handle_right);
            }

            // Keeps the aspect ratio with integer division. For example, a 40x120 image at a
            // 60-pixel strip gives 40*60/120 = 20 pixels wide.
            int width = (bitmap.getWidth() * frameHeight) / bitmap.getHeight();
            // With filter set to false, scaling samples the nearest pixels instead of blending
            // them.
            handle.setBitmap(Bitmap.createScaledBitmap(bitmap, width, frameHeight, false));
            handles.add(handle);
        }
        return handles;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public final void setBitmap(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
    }

    public int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public int getWidth() {
        return width;
    }
}
