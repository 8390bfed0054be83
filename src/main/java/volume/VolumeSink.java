package volume;

/**
 * Receives the media volume, as the converter gave it.
 */
public interface VolumeSink {
    void onVolumeChanged(float volume);
}
