/*
 * Loads an AdMob native ad through AdMobNativeLoader and exposes it as a banner-style view.
 * onRelease starts the load with muted video and AdChoices options. When onAdLoaded runs, the
 * loader renders a NativeAdView for the current size, and the load counts as successful only if
 * that view exists. getCreativeIdentifier and getAdView read the loader and view fields, and
 * dispose destroys the loader and clears both.
 */
package com.cleversolutions.adapters.admob;

import android.view.View;

import com.cleversolutions.ads.mediation.AdAgent;
import com.cleversolutions.ads.mediation.BaseBannerAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

public final class AdMobNativeAgent extends BaseBannerAd {

    private final AdRequest.Builder request;
    private final String adUnit;
    private NativeAdView adView;
    private AdMobNativeLoader loader;

    public AdMobNativeAgent(String adUnit, AdRequest.Builder request) {
        super();
        this.adUnit = adUnit;
        this.request = request;
        this.setEnabled(true);
    }

    public void setAdView(NativeAdView adView) {
        this.adView = adView;
    }

    @Override
    public String getCreativeIdentifier() {
        // Returns null before onRelease has created a loader, and again after dispose.
        AdMobNativeLoader adMobNativeLoader = loader;
        return adMobNativeLoader != null ? adMobNativeLoader.getResponseId() : null;
    }

    @Override
    public String getSdkVersion() {
        return "22.1.0";
    }

    @Override
    protected void clearState() {
        scheduleRelease();
    }

    @Override
    public void dispose() {
        super.dispose();
        AdMobNativeLoader adMobNativeLoader = loader;
        if (adMobNativeLoader != null) {
            adMobNativeLoader.destroy();
        }
        loader = null;
        setAdView(null);
    }

    @Override
    public View getAdView() {
        return getNativeAdView();
    }

    public NativeAdView getNativeAdView() {
        return adView;
    }

    @Override
    protected void onRelease() {
        // AdChoices placement 1 is the top right corner
        NativeAdOptions.Builder options = new NativeAdOptions.Builder()
                .setVideoOptions(new VideoOptions.Builder()
                        .setStartMuted(true).build())
                .setAdChoicesPlacement(1)
                .setRequestMultipleImages(getSizeType() == 2);

        // Multiple images are requested only for size type 2. The loader kept is the one load
        // returns, and getCreativeIdentifier and onAdLoaded read it later.
        AdMobNativeLoader nativeLoader = new AdMobNativeLoader(this);
        this.loader = nativeLoader.load(adUnit, request.build(), options.build());
    }

    @Override
    public void onAdLoaded() {
        AdMobNativeLoader adMobNativeLoader = loader;
        // The view is built from the loader for the current ad size. A missing loader or a null
        // view fails with "Ad not found" instead of reporting success.
        setAdView(adMobNativeLoader != null ? adMobNativeLoader.createView(getContext(), getAdSize()) : null);
        if (getNativeAdView() == null) {
            failWithDelay("Ad not found", 0, -1f);
        } else {
            super.onAdLoaded();
        }
    }

}
