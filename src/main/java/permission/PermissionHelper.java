/*
 * Requests runtime permissions and the overlay permission for an activity or a fragment, and
 * reports one granted or denied answer. request stores the listener and the permissions, answers
 * at once when nothing is missing, and otherwise starts the system permission dialog or the
 * overlay settings screen. The host must forward its results to onRequestPermissionsResult or
 * onActivityResult, and both of these end in deliver. deliver counts what is granted at that
 * moment against the mandatory flag, then clears the listener, so each request is answered at most
 * once.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for permissions from an activity or a fragment, which hand their results back to it. The
 * overlay permission is asked for through the system's overlay settings screen. Mandatory: every
 * permission must be granted, else the listener is told onDenied; otherwise one granted permission
 * is enough.
 */
public class PermissionHelper {
    public static final String OVERLAY = Manifest.permission.SYSTEM_ALERT_WINDOW;
    /**
     * The host passes these request codes back through onRequestPermissionsResult and
     * onActivityResult; any other code is ignored there.
     */
    public static final int REQUEST_PERMISSIONS = 1001;
    public static final int REQUEST_OVERLAY = 1002;

    public interface Callback {
        void onResult(boolean granted);
    }

    private final Activity activity;
    private final Fragment fragment;
    private boolean mandatory;
    private PermissionListener listener;
    private String[] permissions;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public PermissionHelper(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    /**
     * Settings.canDrawOverlays exists only from Android 6.0 (M), so the overlay counts as granted
     * on older versions; every other permission goes through the normal runtime check.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (OVERLAY.equals(permission)) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void request(PermissionListener listener, String... permissions) {
        this.listener = listener;
        this.permissions = permissions;
        // With a fragment this comes from requireContext, which throws when the fragment is not
        // attached.
        Context context = getContext();
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            deliver();
        } else if (missing.contains(OVERLAY)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            if (fragment != null) {
                fragment.startActivityForResult(intent, REQUEST_OVERLAY);
            } else {
                activity.startActivityForResult(intent, REQUEST_OVERLAY);
            }
        } else if (fragment != null) {
            fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    /**
     * Asks for what recording needs: the microphone, and storage before scoped storage.
     */
    public void requestPermissions(Callback callback) {
        PermissionListener answer = new PermissionListener() {
            @Override
            public void onGranted() {
                callback.onResult(true);
            }

            @Override
            public void onDenied() {
                callback.onResult(false);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request(answer, Manifest.permission.RECORD_AUDIO);
        } else {
            request(answer, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    public void onRequestPermissionsResult(int requestCode) {
        if (requestCode == REQUEST_PERMISSIONS) {
            deliver();
        }
    }

    public void onActivityResult(int requestCode) {
        if (requestCode == REQUEST_OVERLAY) {
            deliver();
        }
    }

    private Context getContext() {
        return fragment != null ? fragment.requireContext() : activity;
    }

    /**
     * A null listener means the request was already answered or never made. With mandatory off, 1
     * granted out of 2 gives onGranted; with it on, the same count gives onDenied. An empty
     * permissions array counts 0 == 0 and is treated as granted.
     */
    private void deliver() {
        if (listener == null) {
            return;
        }
        int granted = 0;
        for (String permission : permissions) {
            if (hasPermission(getContext(), permission)) {
                granted++;
            }
        }
        // The listener is cleared before the call, so a callback that starts a new request keeps
        // its new listener, and a repeated result delivers nothing.
        PermissionListener answered = listener;
        listener = null;
        if (granted == permissions.length || (!mandatory && granted > 0)) {
            answered.onGranted();
        } else {
            answered.onDenied();
        }
    }
}
