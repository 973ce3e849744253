/*
 * Loads and shows Vungle interstitial and rewarded ads through the SDK's static Vungle calls,
 * using this agent as both load callback and play callback. clearState reports the ad as loaded at
 * once when the SDK can already play it, and requests it otherwise. onShow checks again before
 * playing and applies the mute setting. Each callback acts only for this placement and maps to a
 * base-agent event.
 */
package com.cleversolutions.adapters.vungle;

import com.cleversolutions.ads.mediation.AdAgent;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.Objects;

public final class VungleInterstitialAd extends AdAgent implements PlayAdCallback, LoadAdCallback {
    
    private final String placement;
    private final String adMarkup;
    
    private String creativeId;
    
    public VungleInterstitialAd(String placement, String adMarkup) {
        this.placement = placement;
        this.adMarkup = adMarkup;
        this.creativeId = placement;
    }
    
    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    @Override
    public String getCreativeIdentifier() {
        return this.creativeId;
    }

    @Override
    public void creativeId(String creativeId) {
        setCreativeId(creativeId);
    }
    
    @Override
    public String getSdkVersion() {
        return "6.12.1";
    }

    @Override
    protected void clearState() {
        // A cached, playable ad for this placement and markup skips the network load.
        if (Vungle.canPlayAd(placement, adMarkup)) {
            onAdLoaded();
        } else {
            Vungle.loadAd(placement, adMarkup, new AdConfig(), this);
        }
    }

    @Override
    protected void onShow() {
        if (!Vungle.canPlayAd(placement, adMarkup)) {
            // The show fails without calling playAd when the SDK reports nothing playable.
            notifyShowFailed("Ad not ready");
            return;
        }
        AdConfig config = new AdConfig();
        // The mute setting is read at each show, not at load time.
        config.setMuted(getSettings().isMuted());
        Vungle.playAd(placement, adMarkup, config, this);
    }

    @Override
    public void onError(String placement, VungleException reason) {
        // The SDK reports events with a placement id, so events for other placements are ignored.
        if (Objects.equals(placement, this.placement)) {
            VungleErrorMapper.reportError(this, reason);
        }
    }

    @Override
    public void onAdLoad(String placement) {
        if (Objects.equals(placement, this.placement)) {
            onAdLoaded();
        }
    }

    @Override
    public void onAdStart(String placement) {
        if (Objects.equals(placement, this.placement)) {
            onAdShown();
        }
    }
    
    @Override
    public void onAdEnd(String placement, boolean wasSuccessFulView, boolean wasCallToActionClicked) {
    }

    @Override
    public void onAdEnd(String placement) {
        // Only this single-argument overload finishes the content; the three-argument one does
        // nothing.
        if (Objects.equals(placement, this.placement)) {
            postContentFinished();
        }
    }

    @Override
    public void onAdClick(String placement) {
        if (Objects.equals(placement, this.placement)) {
            onAdClicked();
        }
    }

    @Override
    public void onAdRewarded(String placement) {
        // The reward callback is passed on as notifyContentDismissed.
        if (Objects.equals(placement, this.placement)) {
            notifyContentDismissed();
        }
    }

    @Override
    public void onAdLeftApplication(String placement) {
    }

    @Override
    public void onAdViewed(String placement) {
    }

}
