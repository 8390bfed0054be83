package volume;

/**
 * Turns a stream's volume level and its maximum into the value that the sink receives.
 */
public interface VolumeConverter {
    float convert(int level, int max);
}
