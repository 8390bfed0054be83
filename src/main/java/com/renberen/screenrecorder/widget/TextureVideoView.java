package com.renberen.screenrecorder.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import java.io.IOException;

import com.renberen.screenrecorder.R;

/**
 * A TextureView-based video player that implements MediaController.MediaPlayerControl. A
 * MediaPlayer is opened only once both a URI and a surface exist, so whichever arrives last
 * triggers the open.
 */
public class TextureVideoView extends TextureView implements MediaController.MediaPlayerControl
{
    public boolean looping = false;
    public boolean soundEnabled = true;

    // all possible internal states
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    /**
     * currentState is what the player is actually in, while targetState is what the caller asked
     * for. A start() issued before preparation finishes is only recorded, and onPrepared acts on
     * it later.
     */
    public int currentState = STATE_IDLE;
    public int targetState = STATE_IDLE;

    public MediaPlayer mediaPlayer;

    // The last seen size of the video source
    public int videoWidth;
    public int videoHeight;

    // User specified uri
    public Uri videoUri;

    // User specified listeners
    public MediaPlayer.OnPreparedListener userPreparedListener;
    public MediaPlayer.OnCompletionListener userCompletionListener;
    public MediaPlayer.OnInfoListener userInfoListener;
    public MediaPlayer.OnErrorListener userErrorListener;

    public final Context context;
    public Surface surface;
    public int bufferPercentage;
    public ScaleType scaleType;

    public TextureVideoView(Context context)
    {
        super(context);
        this.context = context;
        initVideoView();
        setScaleType(ScaleType.FIT_CENTER);
    }

    public TextureVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initVideoView();
        initAttributes(context, attrs, 0);
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initVideoView();
        initAttributes(context, attrs, defStyleAttr);
    }

    public final void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TextureVideoView, defStyle, 0);
        int index = attributes.getInt(R.styleable.TextureVideoView_scaleType, -1);
        // The XML attribute yields -1 when it is absent. Other values index scaleTypes, so that
        // array's order must match the attribute's integer values.
        setScaleType(index >= 0 ? scaleTypes[index] : ScaleType.FIT_CENTER);
        attributes.recycle();
    }

    public final MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener()
    {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
        {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            // A zero dimension means the size is not known yet. No transform is built from it, and
            // a later callback with a real size applies the scale type.
            if (videoWidth != 0 && videoHeight != 0)
            {
                requestLayout();
                applyScaleType();
            }
        }
    };

    public final MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer)
        {
            // The state is set before the user listener runs, so that listener can already call
            // start() or seekTo() and have them take effect.
            currentState = STATE_PREPARED;
            // This seek works only because currentState is now PREPARED; seekTo is ignored in any
            // earlier state. It comes before the user listener, so a seek made there wins.
            seekTo(1);

            if (userPreparedListener != null)
                userPreparedListener.onPrepared(mediaPlayer);

            // Read the size of the video
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();

            if (videoWidth != 0 && videoHeight != 0)
            {
                applyScaleType();
                // This honours a start() requested while the player was still preparing, since
                // that call only set targetState.
                if (targetState == STATE_PLAYING)
                {
                    start();
                }
            } else
            {
                // The video size is not known yet; it may be reported later.
                if (targetState == STATE_PLAYING)
                {
                    start();
                }
            }
        }


    };

    public final MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer)
        {
            // The state stays a playback state, so isInPlaybackState() remains true and a later
            // start() can play again.
            currentState = STATE_COMPLETED;
            targetState = STATE_COMPLETED;

            if (userCompletionListener != null)
                userCompletionListener.onCompletion(TextureVideoView.this.mediaPlayer);
        }
    };

    public final MediaPlayer.OnInfoListener internalInfoListener = new MediaPlayer.OnInfoListener()
    {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
        {
            if (userInfoListener != null)
                userInfoListener.onInfo(mediaPlayer, what, extra);
            return true;
        }
    };

    public final MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int framework_err, int impl_err)
        {
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;

            if (userErrorListener != null)
                userErrorListener.onError(TextureVideoView.this.mediaPlayer, framework_err, impl_err);
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        }
    };

    public final MediaPlayer.OnBufferingUpdateListener internalBufferingListener = new MediaPlayer.OnBufferingUpdateListener()
    {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent)
        {
            bufferPercentage = percent;
        }
    };

    public final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener()
    {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
        {
            // The surface wraps the new texture. openVideo() returns early when no URI has been
            // set yet.
            surface = new Surface(surfaceTexture);
            openVideo();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
        {
            boolean isValidState = (targetState == STATE_PLAYING);
            // Playback resumes on a resize only while start is wanted and the texture matches the
            // video size exactly.
            boolean hasValidSize = (videoWidth == width && videoHeight == height);
            if (mediaPlayer != null && isValidState && hasValidSize)
            {
                start();
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
        {
            // after we return from this we can't use the surface any more
            if (mediaPlayer != null)
            {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (surface != null)
            {
                surface.release();
                surface = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
        {
        }
    };

    /**
     * This resets the size and both states to the idle defaults and registers the surface
     * listener. Every constructor calls it before applying a scale type.
     */
    public void initVideoView()
    {
        videoHeight = 0;
        videoWidth = 0;
        setFocusable(false);
        setSurfaceTextureListener(surfaceTextureListener);
        currentState = STATE_IDLE;
        targetState = STATE_IDLE;
    }

    /**
     * The index order equals the ScaleType values 0 to 7 and is used to map the XML attribute.
     */
    public static final ScaleType[] scaleTypes = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };

    public enum ScaleType
    {
        /**
         * Show the media at its own size, anchored at the top left of the view.
         */
        MATRIX(0),

        /**
         * Scale the media horizontally and vertically so the media fills the view completely, not preserving the aspect ratio. The media may be stretched in one
         * direction to fill the view.
         */
        FIT_XY(1),

        /**
         * Scale the media uniformly (maintain its aspect ratio) so both dimensions (width and height) of the media will be equal to or less than the
         * corresponding dimension of the view.
         */
        FIT_START(2),

        /**
         * Scale the media uniformly (maintain its aspect ratio) so both dimensions (width and height) of the media will be equal to or less than the
         * corresponding dimension of the view. Aligns the media in the center of the view.
         */
        FIT_CENTER(3),

        /**
         * Scale the media uniformly (maintain its aspect ratio) so both dimensions (width and height) of the media will be equal to or less than the
         * corresponding dimension of the view. Aligns the media to the bottom or right edge of the view.
         */
        FIT_END(4),

        /**
         * Center the media in the view. The media is not resized.
         */
        CENTER(5),

        /**
         * Scale the media uniformly (maintain its aspect ratio) so both dimensions (width and height) of the media will be equal to or larger than the
         * corresponding dimension of the view. The media is then centered within the view. The media may be cropped in one of its dimensions.
         */
        CENTER_CROP(6),

        /**
         * Scale the media uniformly (maintain its aspect ratio) so both dimensions (width and height) of the media will be equal to or less than the
         * corresponding dimension of the view. The media is then centered within the view.
         */
        CENTER_INSIDE(7);

        /**
         * The value is not stored; the position in scaleTypes is what maps attributes to types.
         */
        ScaleType(int value)
        {
        }
    }

    public final boolean isInPlaybackState()
    {
        // Prepared, playing, paused and completed count as playback states. Idle, preparing and
        // error, or having no player, do not.
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE && currentState != STATE_PREPARING;
    }

    @Override
    public int getAudioSessionId()
    {
        // Always -1, whatever the player's real session is.
        return -1;
    }

    @Override
    public int getBufferPercentage()
    {
        return mediaPlayer != null ? bufferPercentage : 0;
    }

    @Override
    public int getCurrentPosition()
    {
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration()
    {
        // -1 signals that the duration is unknown until the player is prepared.
        return isInPlaybackState() ? mediaPlayer.getDuration() : -1;
    }

    public int getVideoHeight()
    {
        return videoHeight;
    }

    public int getVideoWidth()
    {
        return videoWidth;
    }

    @Override
    public boolean isPlaying()
    {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        stopPlayback();
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event)
    {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(VideoView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo nodeInfo)
    {
        super.onInitializeAccessibilityNodeInfo(nodeInfo);
        nodeInfo.setClassName(VideoView.class.getName());
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding the view releases the player instead of pausing it, so showing it again needs a
        // fresh openVideo().
        if ((visibility == View.INVISIBLE || visibility == View.GONE) && isPlaying())
        {
            stopPlayback();
        }
    }

    @Override
    public void pause()
    {
        if (isInPlaybackState())
        {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
                currentState = STATE_PAUSED;
            }
        }
        // targetState is updated even when nothing is playing, which cancels a start() still
        // pending from preparation.
        targetState = STATE_PAUSED;
    }

    /**
     * With cleartargetstate false, a pending start survives reopening the player. Nothing happens
     * when no player exists.
     */
    public final void releasePlayer(boolean cleartargetstate)
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if (cleartargetstate)
                targetState = STATE_IDLE;
        }
    }

    @Override
    public void seekTo(int msec)
    {
        if (isInPlaybackState())
        {
            mediaPlayer.seekTo(msec);
        }
    }

    @Override
    public boolean canPause()
    {
        return false;
    }

    @Override
    public boolean canSeekBackward()
    {
        return false;
    }

    @Override
    public boolean canSeekForward()
    {
        return false;
    }

    // ****************************************************************************
    // Public Java API
    // ****************************************************************************

    /**
     * Set video to loop
     *
     * @param looping : boolean value indicating whether the video must loop
     */
    public void setLooping(boolean looping)
    {
        // This takes effect at the next start(), which passes the flag to the player.
        this.looping = looping;
    }

    /**
     * Register a callback to be invoked when the media file is loaded and ready to go.
     *
     * @param listener The callback that will be run
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
    {
        userPreparedListener = listener;
    }

    /**
     * Register a callback to be invoked when the end of a media file has been reached during playback.
     *
     * @param listener The callback that will be run
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        userCompletionListener = listener;
    }

    /**
     * Register a callback to be invoked when an info we may need to pass to a user of VideoView has been received.
     *
     * @param listener The callback that will be run
     */
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener)
    {
        userInfoListener = listener;
    }

    /**
     * Register a callback to be invoked when an error has happened during an asynchronous operation.
     *
     * @param listener The callback that will be run
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
    {
        userErrorListener = listener;
    }

    /**
     * Sets the path of the video to play.
     *
     * @param path the path of the video
     */
    public void setVideoPath(String path)
    {
        if (path != null)
            setVideoURI(Uri.parse(path));
    }

    /**
     * Sets the Uri of the video to play.
     *
     * @param uri the Uri of the video
     */
    public void setVideoURI(Uri uri)
    {
        videoUri = uri;
        // openVideo() returns early until a surface exists; the surface callback then opens the
        // video.
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Sets {@link ScaleType}, a convenient way applying {@link TextureView#setTransform(Matrix)}.
     *
     * @param scaleType The {@link ScaleType} to set
     */
    public void setScaleType(@NonNull ScaleType scaleType)
    {
        // If we're already that ScaleType, do nothing
        if (this.scaleType == scaleType)
            return;
        this.scaleType = scaleType;
        // Drawing cache is turned off only for CENTER.
        setWillNotCacheDrawing(this.scaleType == ScaleType.CENTER);
        requestLayout();
        invalidate();
        applyScaleType();
    }

    public final void applyScaleType()
    {
        // scaleType must be non-null here. Every constructor sets it before any player callback
        // can run.
        switch (scaleType)
        {
            case CENTER_CROP:
                applyCenterCrop();
                break;
            case CENTER_INSIDE:
                applyCenterInside();
                break;
            case FIT_CENTER:
                applyFitCenter();
                break;
            case FIT_START:
                applyFitStart();
                break;
            case FIT_END:
                applyFitEnd();
                break;
            case FIT_XY:
                applyFitXY();
                break;
            case CENTER:
                applyCenter();
                break;
            case MATRIX:
                applyMatrixScale();
                break;
        }
    }

    /**
     * The setting applies to the current player at once and is remembered for players created
     * later by openVideo().
     */
    public void setSound(boolean enableSound)
    {
        this.soundEnabled = enableSound;
        if (mediaPlayer != null)
        {
            if (!enableSound)
                mediaPlayer.setVolume(0f, 0f);
            else
                mediaPlayer.setVolume(1f, 1f);
        }
    }

    @Override
    public void start()
    {
        if (isInPlaybackState())
        {
            // Looping is copied to the player on each start, so setLooping() between starts is
            // picked up.
            mediaPlayer.setLooping(looping);
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        // When the player is not ready this only records the request, and onPrepared starts
        // playback later.
        targetState = STATE_PLAYING;
    }

    public void stopPlayback()
    {
        if (mediaPlayer != null)
        {
            // Unlike releasePlayer, this stops rather than resets the player and always clears the
            // target state.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
        }
    }

    public void openVideo()
    {
        if (videoUri == null || surface == null)
        {
            // not ready for playback just yet, will try again later
            return;
        }
        // Tell the music playback service to pause
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        this.context.sendBroadcast(i);
        // Release the old player without clearing the target state
        releasePlayer(false);
        try
        {
            mediaPlayer = new MediaPlayer();
            if (!soundEnabled)
            {
                mediaPlayer.setVolume(0f, 0f);
            }
            else
            {
                mediaPlayer.setVolume(1f, 1f);
            }

            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnInfoListener(internalInfoListener);
            mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
            // This resets the buffer level so the new player does not report the old player's
            // value.
            bufferPercentage = 0;
            mediaPlayer.setDataSource(context, videoUri);
            // The surface must be attached before prepareAsync() so frames have somewhere to
            // render.
            mediaPlayer.setSurface(surface);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.prepareAsync();
            // The state stays PREPARING until internalPreparedListener runs; until then start()
            // only sets targetState.
            currentState = STATE_PREPARING;
        } catch (IllegalStateException | IOException ex)
        {
            // The player object is kept, but ERROR keeps isInPlaybackState() false so controls do
            // nothing. The error listener is told, as for an error during playback.
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * TextureView stretches content to fill the view, so the scale is video size over view size,
     * giving native pixel size at the top left. A 1280x720 video in a 1080x1920 view scales by
     * about 1.185 by 0.375.
     */
    public final void applyMatrixScale()
    {
        try
        {
            Matrix matrix = new Matrix();
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            float scaleX = (float) videoWidth / (float) viewWidth;
            float scaleY = (float) videoHeight / (float) viewHeight;
            matrix.setScale(scaleX, scaleY);
            setTransform(matrix);
        } catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The scale is applied on the axis with the smaller ratio, and a negative offset centres the
     * overflow. Example: a 720x1280 video in a 1080x1080 view gives ratios 0.667 and 1.185. That
     * yields scaleY 1.778 (1920 px tall) and dy/2 = (1080 - 1920) / 2 = -420.
     */
    public final void applyCenterCrop()
    {
        try
        {
            Matrix matrix = new Matrix();
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            float widthRatio = videoWidth / (float) viewWidth;
            float heightRatio = videoHeight / (float) viewHeight;
            float scaledWidth = viewWidth - (videoWidth / heightRatio);
            float scaledHeight = viewHeight - (videoHeight / widthRatio);
            float scaleX = 1f, scaleY = 1f;
            float dx = 0f, dy = 0f;
            if (widthRatio < heightRatio)
            {
                scaleY = 1 / widthRatio * heightRatio;
                dy = scaledHeight;
            } else
            {
                scaleX = 1 / heightRatio * widthRatio;
                dx = scaledWidth;
            }
            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(dx / 2f, dy / 2f);
            setTransform(matrix);
        } catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * A video larger than the view on either axis falls back to fit-center. Otherwise it keeps its
     * pixel size and is centred; 640x360 in a 1080x1920 view is shifted by 220 and 780.
     */
    public final void applyCenterInside()
    {
        try
        {
            Matrix matrix = new Matrix();
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            float scaleX = (float) videoWidth / (float) viewWidth;
            float scaleY = (float) videoHeight / (float) viewHeight;
            if (scaleX > 1f || scaleY > 1f)
            {
                applyFitCenter();
            } else
            {
                matrix.setScale(scaleX, scaleY);
                matrix.postTranslate((viewWidth - videoWidth) / 2.0f, (viewHeight - videoHeight) / 2.0f);
                setTransform(matrix);
            }
        } catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The axis with the smaller ratio is shrunk, and half the leftover space is the offset.
     * Example: 1280x720 in a 1080x1920 view gives ratios 1.185 and 0.375. That makes scaleY 0.316,
     * a 607.5 px tall image, and dy/2 = (1920 - 607.5) / 2 = 656.25.
     */
    public final void applyFitCenter()
    {
        try
        {
            Matrix matrix = new Matrix();
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            float widthRatio = videoWidth / (float) viewWidth;
            float heightRatio = videoHeight / (float) viewHeight;
            float scaledWidth = viewWidth - (videoWidth / heightRatio);
            float scaledHeight = viewHeight - (videoHeight / widthRatio);
            float scaleX = 1f, scaleY = 1f;
            float dx = 0f, dy = 0f;
            if (widthRatio > heightRatio)
            {
                scaleY = 1 / widthRatio * heightRatio;
                dy = scaledHeight;
            } else
            {
                scaleX = 1 / heightRatio * widthRatio;
                dx = scaledWidth;
            }
            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(dx / 2f, dy / 2f);
            setTransform(matrix);
        } catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The math matches applyFitCenter, but it uses the whole leftover space as the offset, which
     * pushes the video to the bottom or right edge.
     */
    public final void applyFitEnd()
    {
        try
        {
            Matrix matrix = new Matrix();
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            float widthRatio = videoWidth / (float) viewWidth;
            float heightRatio = videoHeight / (float) viewHeight;
            float scaledWidth = viewWidth - (videoWidth / heightRatio);
            float scaledHeight = viewHeight - (videoHeight / widthRatio);
            float scaleX = 1f, scaleY = 1f;
            float dx = 0f, dy = 0f;
            if (widthRatio > heightRatio)
            {
                scaleY = 1 / widthRatio * heightRatio;
                dy = scaledHeight;
            } else
            {
                scaleX = 1 / heightRatio * widthRatio;
                dx = scaledWidth;
            }
            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(dx, dy);
            setTransform(matrix);
        } catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The identity matrix keeps TextureView's default stretch to the full view, ignoring aspect
     * ratio.
     */
    public final void applyFitXY()
    {
        try
        {
            Matrix matrix = new Matrix();
            matrix.setScale(1f, 1f);
            setTransform(matrix);
        } catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The video keeps its pixel size and is centred whatever its size. A video larger than the
     * view gets negative offsets and is clipped on both sides.
     */
    public final void applyCenter()
    {
        try
        {
            Matrix matrix = new Matrix();
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            float scaleX = videoWidth / (float) viewWidth;
            float scaleY = videoHeight / (float) viewHeight;
            float translateX = (viewWidth - videoWidth) / 2.0f;
            float translateY = (viewHeight - videoHeight) / 2.0f;
            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(translateX, translateY);
            setTransform(matrix);
        } catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * This uses the same aspect-preserving scale as fit-center, with no offset, so the video sits
     * at the top left.
     */
    public final void applyFitStart()
    {
        try
        {
            Matrix matrix = new Matrix();
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            float widthRatio = (float) videoWidth / viewWidth;
            float heightRatio = (float) videoHeight / viewHeight;
            float scaleX = 1f, scaleY = 1f;
            if (widthRatio > heightRatio)
            {
                scaleY = (1f / widthRatio) * heightRatio;
            } else
            {
                scaleX = (1f / heightRatio) * widthRatio;
            }
            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(0f, 0f);
            setTransform(matrix);
        } catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
    }
}
