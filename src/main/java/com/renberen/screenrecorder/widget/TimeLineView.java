/*
 * Shows a video as a strip of thumbnails drawn over the bar's full width, in place of the normal
 * seek bar. A setVideo call or a width change starts extractFrames, which decodes frames on a
 * background thread with MediaMetadataRetriever, then hands the finished map to the UI thread
 * through postThumbnails. There applyThumbnails stores it and invalidates, and onDraw paints the
 * bitmaps left to right. The measured height is fixed by frameHeight plus padding.
 */
package com.renberen.screenrecorder.widget;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;

import java.io.IOException;

import com.renberen.screenrecorder.R;

public class TimeLineView extends AppCompatSeekBar {
    public Uri videoUri;
    public String videoPath;

    /**
     * Null until the first extraction is posted; until then onDraw falls back to the normal seek
     * bar drawing.
     */
    public LongSparseArray<Bitmap> thumbnails = null;
    /**
     * Read once from a dimension resource; it sets both the thumbnail height and the measured view
     * height.
     */
    public final int frameHeight;

    public TimeLineView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        frameHeight = getContext().getResources().getDimensionPixelSize(R.dimen.frames_video_height);
    }

    private void applyThumbnails(LongSparseArray<Bitmap> thumbnails) {
        this.thumbnails = thumbnails;
        invalidate();
    }

    public final void extractFrames(final int width) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    LongSparseArray<Bitmap> thumbnails = new LongSparseArray<>();
                    if (videoUri != null)
                        retriever.setDataSource(TimeLineView.this.getContext(), videoUri);
                    else if (videoPath != null)
                        retriever.setDataSource(videoPath);

                    // Duration in microseconds, as getFrameAtTime expects; a long, since past
                    // about 35 minutes it overflows an int
                    long videoLengthInUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
                    int videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    int videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    // Keeps the video's aspect at the fixed height. Example: frameHeight 100 and a
                    // 1080x1920 video give 100*1080/1920 = 56 in integer math.
                    int thumbnailWidth = frameHeight * videoWidth / videoHeight;
                    // Enough thumbnails to cover the width, rounded up. Example: width 1000 and
                    // thumbnail width 56 give ceil(17.86) = 18. A width of 0 gives 0 here, and the
                    // next division throws, so the outer catch skips posting.
                    int numThumbnails = (int) Math.ceil((float) width / thumbnailWidth);
                    long interval = videoLengthInUs / numThumbnails;
                    for (int i = 0; i < numThumbnails; ++i) {
                        // Example: a 90 s video over 18 thumbnails gives an interval of 5,000,000
                        // µs. Samples fall at 2.5 s (half an interval, for i = 0), then 5 s, 10 s
                        // and so on.
                        long time = i * interval;
                        if (i == 0)
                            time = (long) (interval * 0.5d);
                        // A failed frame only leaves its key out of the map; the other frames
                        // still get posted.
                        try {
                            Bitmap bitmap = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                            bitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbnailWidth, frameHeight);
                            thumbnails.put(i, bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    postThumbnails(thumbnails);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Released on every path, a failed extraction included.
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public final void postThumbnails(final LongSparseArray<Bitmap> thumbnails) {
        // The map is built off the UI thread, so storing it and invalidating are moved onto the UI
        // thread.
        UiThreadExecutor.runTask("", () -> applyThumbnails(thumbnails), 0L);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        if (thumbnails != null) {
            canvas.save();
            int left = 0;
            for (int i = 0; i < thumbnails.size(); ++i) {
                // Keys are the loop indexes 0 to size-1. A missing frame returns null and is
                // skipped, so later bitmaps shift left to fill its place.
                Bitmap bitmap = thumbnails.get(i);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, left, 0, null);
                    left += bitmap.getWidth();
                }
            }
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int dh = getPaddingBottom() + getPaddingTop() + frameHeight;

        dw = resolveSizeAndState(dw, widthMeasureSpec, 1);
        dh = resolveSizeAndState(dh, heightMeasureSpec, 1);
        setMeasuredDimension(dw, dh);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The thumbnail count depends on width only, so a height-only change does not re-extract.
        if (w != oldw)
            extractFrames(w);
    }

    public void setVideo(@NonNull Uri videoUri) {
        // Compares by reference, so a distinct but equal Uri object still triggers a new
        // extraction.
        if (this.videoUri != videoUri) {
            this.videoUri = videoUri;
            videoPath = null;
            extractFrames(getWidth());
        }
    }

    public void setVideo(@NonNull String videoPath) {
        if (!videoPath.equals(this.videoPath)) {
            this.videoPath = videoPath;
            videoUri = null;
            extractFrames(getWidth());
        }
    }
}
