/*
 * Reports the media stream volume to a VolumeSink, as a float produced by a VolumeConverter. start
 * reads and reports the current level, then watches system settings. Each change rereads the level
 * and reports it only when it differs from the last value sent. stop unregisters the watcher, so
 * notifications continue until it is called.
 */
package volume;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public final class VolumeObserver extends ContentObserver {
    public final Context context;
    public final AudioManager audioManager;
    public final VolumeSink volumeSink;
    public final VolumeConverter converter;
    /**
     * The last value sent to the sink, compared exactly against each new reading.
     */
    public float currentVolume;

    public VolumeObserver(Handler handler, Context context, VolumeConverter converter, VolumeSink volumeSink) {
        super(handler);
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.converter = converter;
        this.volumeSink = volumeSink;
    }


    public void start() {
        // Reading and reporting before registering gives the sink a starting value even if no
        // setting ever changes.
        this.currentVolume = readVolumeLevel();
        notifyListener();
        // Watches all of Settings.System, including descendant URIs, so many unrelated changes
        // arrive; onChange filters them by comparing values.
        this.context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);
    }

    public final boolean hasVolumeChanged(float newVolume) {
        return newVolume != this.currentVolume;
    }

    public void stop() {
        this.context.getContentResolver().unregisterContentObserver(this);
    }

    public final float readVolumeLevel() {
        // The stream's step count is passed with its maximum, and the converter turns the pair
        // into the float that is reported.
        int currentLevel = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxLevel = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return this.converter.convert(currentLevel, maxLevel);
    }

    public final void notifyListener() {
        this.volumeSink.onVolumeChanged(this.currentVolume);
    }

    /**
     * Runs on the handler passed to the constructor when that handler is not null.
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        float newVolume = readVolumeLevel();
        if (hasVolumeChanged(newVolume)) {
            this.currentVolume = newVolume;
            notifyListener();
        }
    }
}
