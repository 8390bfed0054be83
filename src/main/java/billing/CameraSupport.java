package billing;

import android.content.Context;

import util.AppPreferences;

/**
 * The purchase state: whether the pro version (no ads) was bought, as the billing flow stored it.
 */
public class CameraSupport {
    public static final String KEY_PURCHASED = "is_pro_version_purchased";

    private final Context context;

    private CameraSupport(Context context) {
        this.context = context;
    }

    public static CameraSupport getInstance(Context context) {
        return new CameraSupport(context);
    }

    public static boolean isProPurchased(Context context) {
        return AppPreferences.getInstance(context).getBoolean(KEY_PURCHASED, false);
    }

    /**
     * The upgrade can be offered while it was not bought.
     */
    public boolean isAvailable() {
        return !isProPurchased(context);
    }
}
