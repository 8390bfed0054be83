package permission;

/**
 * Told whether the permissions asked for through PermissionHelper were granted.
 */
public interface ActivityHost {
    void onGranted();

    void onDenied();
}
