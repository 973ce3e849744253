// Stand-in for the Vungle SDK, written for this library's tests and example.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public final class Banners {
    private Banners() {
    }

    /** Loads like {@link Vungle#loadAd}; the banner is then taken with {@link #getBanner}. */
    public static void loadBanner(String placementId, String markup, BannerAdConfig config, LoadAdCallback callback) {
        Vungle.loadAd(placementId, markup, config, callback);
    }

    /** Returns the loaded banner, or null after posting error 4 when nothing is loaded. */
    public static VungleBanner getBanner(String placementId, String markup, BannerAdConfig config, PlayAdCallback callback) {
        if (!Vungle.take(placementId, markup)) {
            Vungle.post(() -> callback.onError(placementId, new VungleException(4)));
            return null;
        }
        return new VungleBanner(placementId, config.getAdSize(), callback);
    }
}
