// Stand-in for the ad network's banner and interstitial (ads are a service this project does not
// rebuild): nothing loads, and an interstitial answers at once that it did not show.
package ads;

import android.app.Activity;

public class BannerAdController {
    public interface InterstitialListener {
        void onFinished(boolean shown);
    }

    public BannerAdController(Activity activity) {
    }

    public void load() {
    }

    public boolean isLoaded() {
        return false;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void showInterstitial(InterstitialListener listener) {
        listener.onFinished(false);
    }
}
