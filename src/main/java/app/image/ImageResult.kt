package app.image

import android.graphics.Bitmap

// Only the request is kept; timestamp and bitmap are accepted but not stored.
class ImageResult(
    val request: ImageRequest,
    timestamp: Long,
    bitmap: Bitmap
)
