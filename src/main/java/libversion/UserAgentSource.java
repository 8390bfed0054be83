package libversion;

/**
 * Gives the user agent: the registered libraries as name/version, separated by spaces.
 */
public interface UserAgentSource {
    String getUserAgent();
}
