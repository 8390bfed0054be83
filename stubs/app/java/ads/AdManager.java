// Stand-in for the ad network's native ads in the media list (ads are a service this project does
// not rebuild): no ad is ever ready, and a load fails at once.
package ads;

import android.content.Context;
import android.view.ViewGroup;

public class AdManager {
    public interface AdListener {
        void onAdLoaded(AdManager adManager);

        void onAdFailed(AdManager adManager);

        void onAdClosed();
    }

    private final AdListener listener;

    public AdManager(Context context, AdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return false;
    }

    public void loadAd(ViewGroup container, int admobLayout, int startappLayout) {
        listener.onAdFailed(this);
    }

    public void destroy() {
    }
}
