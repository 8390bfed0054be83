// Stand-in for the ad network's interstitial helper (ads are a service this project does not
// rebuild): it loads nothing and answers at once that no ad showed.
package ad;

import android.app.Activity;

public class AdHelper {
    public AdHelper(Activity activity) {
    }

    public AdHelper setColor(int color) {
        return this;
    }

    /**
     * Whether an ad showed: never.
     */
    public boolean showIfReady() {
        return false;
    }
}
