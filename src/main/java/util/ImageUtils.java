/*
 * Decodes a drawable resource into a Bitmap; decodeResource returns null when the resource cannot
 * be decoded.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class ImageUtils {
    private ImageUtils() {
    }

    public static Bitmap loadBitmap(Context context, int drawableId) {
        return BitmapFactory.decodeResource(context.getResources(), drawableId);
    }
}
