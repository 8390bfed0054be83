package permission;

/**
 * Told whether the permissions asked for through PermissionHelper were granted.
 */
public interface PermissionListener {
    void onGranted();

    void onDenied();
}
