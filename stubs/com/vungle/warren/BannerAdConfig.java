// Stand-in for the Vungle SDK, written for this library's tests and example.
package com.vungle.warren;

public class BannerAdConfig extends AdConfig {
    private final AdConfig.AdSize size;

    public BannerAdConfig(AdConfig.AdSize size) {
        this.size = size;
    }

    public AdConfig.AdSize getAdSize() {
        return size;
    }
}
