/*
 * Requests an AdColony interstitial for a zone, with the bid markup as the "adm" option, and
 * drives the agent from the listener. A fill stores the ad and reports the load, an open reports
 * the show, and a close posts the content finish. For a rewarded agent, onShow registers this
 * object through the static AdColony reward setter before showing. onReward then reports content
 * dismissal only for rewards whose zone id matches. isCached needs both the base state and a
 * stored ad, and dispose destroys and drops the ad.
 */
package com.cleversolutions.adapters.adcolony;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.cleversolutions.ads.mediation.AdAgent;

/**
 * Full-screen agent of an AdColony zone, interstitial or rewarded, loaded from the bid markup. A
 * rewarded agent takes the rewards of its own zone only.
 */
public final class AdColonyFullScreenAgent extends AdAgent implements AdColonyRewardListener {

    private final String zoneId;
    private final boolean rewarded;
    private final String adMarkup;
    private AdColonyInterstitial ad;

    public AdColonyFullScreenAgent(String zoneId, boolean rewarded, String adMarkup) {
        this.zoneId = zoneId;
        this.rewarded = rewarded;
        this.adMarkup = adMarkup;
    }

    @Override
    protected void clearState() {
        AdColonyAdOptions options = new AdColonyAdOptions().setOption("adm", adMarkup);
        AdColony.requestInterstitial(zoneId, new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
                // Qualified with the outer class because the listener parameter ad shadows the
                // field.
                AdColonyFullScreenAgent.this.ad = ad;
                onAdLoaded();
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                // Code 3 matches the no-fill code used elsewhere by the adapters.
                failWithDelay("No fill", 3, -1f);
            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
                onAdShown();
            }

            @Override
            public void onClicked(AdColonyInterstitial ad) {
                onAdClicked();
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                postContentFinished();
            }
        }, options);
    }

    @Override
    public boolean isCached() {
        return super.isCached() && ad != null;
    }

    @Override
    protected void onShow() {
        // Registered just before each show through the static AdColony setter; an interstitial
        // agent registers nothing.
        if (rewarded) AdColony.setRewardListener(this);
        // Copied to a local so the null check and the show use the same reference, even if dispose
        // clears the field.
        AdColonyInterstitial ad = this.ad;
        // An ad already shown or destroyed refuses to show again.
        if (ad == null || !ad.show()) notifyShowFailed("Ad not ready");
    }

    @Override
    public void onReward(AdColonyReward reward) {
        // The reward listener is set on AdColony as a whole, so rewards reporting another zone id
        // are ignored here.
        if (zoneId.equals(reward.getZoneID())) notifyContentDismissed();
    }

    @Override
    public void dispose() {
        super.dispose();
        if (ad != null) ad.destroy();
        ad = null;
    }
}
