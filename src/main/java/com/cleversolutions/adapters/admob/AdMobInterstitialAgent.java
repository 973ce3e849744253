/*
 * Loads and shows an AdMob interstitial for the mediation agent. clearState schedules a release,
 * and onRelease starts a load with the service context. A successful load stores the ad before
 * calling onAdLoaded, while failures go through AdMobEvents. onShow attaches the shared
 * full-screen listener and shows the ad on the current activity; dispose detaches the listener and
 * drops the ad.
 */
package com.cleversolutions.adapters.admob;

import android.content.Context;

import com.cleversolutions.ads.mediation.AdAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdMobInterstitialAgent extends AdAgent {

    /**
     * One listener per agent, attached to the held ad just before each show.
     */
    private final AdMobFullScreenListener callback;
    private final String adUnit;
    private final AdRequest.Builder request;
    private InterstitialAd interstitialAd;

    public AdMobInterstitialAgent(String adUnit, AdRequest.Builder request) {
        super();
        this.adUnit = adUnit;
        this.request = request;
        this.callback = new AdMobFullScreenListener(this);
        this.setEnabled(true);
    }

    /**
     * The default loads a standard interstitial. On success it stores the ad before notifying, so
     * isCached already holds when onAdLoaded runs.
     */
    protected void loadAd(Context context, String adUnit, AdRequest.Builder request) {
        InterstitialAd.load(context, adUnit, request.build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                setInterstitialAd(ad);
                AdMobInterstitialAgent.this.onAdLoaded();
            }
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                AdMobEvents.dispatchLoadError(AdMobInterstitialAgent.this, error);
            }
        });
    }

    public final void setInterstitialAd(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    @Override
    public final String getCreativeIdentifier() {
        InterstitialAd interstitialAd = this.interstitialAd;
        if (interstitialAd != null) {
            ResponseInfo info = interstitialAd.getResponseInfo();
            if (info != null) {
                return info.getResponseId();
            }
        }
        return null;
    }

    @Override
    public final String getSdkVersion() {
        return "22.1.0";
    }

    @Override
    protected final void clearState() {
        // Clearing state only schedules the next release. A held ad stays until dispose clears it
        // or the next successful load replaces it.
        scheduleRelease();
    }

    @Override
    public final void dispose() {
        super.dispose();
        InterstitialAd interstitialAd = this.interstitialAd;
        if (interstitialAd != null) {
            // Detaches the listener so that an ad still referenced elsewhere no longer reports to
            // this agent.
            interstitialAd.setFullScreenContentCallback(null);
        }
        this.interstitialAd = null;
    }

    @Override
    public final boolean isCached() {
        // Counts as cached only when the base agrees and an ad object is held.
        return super.isCached() && interstitialAd != null;
    }

    @Override
    protected final void onShow() {
        InterstitialAd interstitialAd = this.interstitialAd;
        // Showing without a loaded ad fails with "Ad not ready".
        if (interstitialAd == null) {
            notifyShowFailed("Ad not ready");
        } else {
            // Both callbacks are set before show, so impression, dismiss, failure and paid events
            // reach the agent.
            interstitialAd.setFullScreenContentCallback(callback);
            interstitialAd.setOnPaidEventListener(callback);
            interstitialAd.show(getActivity());
        }
    }

    @Override
    protected final void onRelease() {
        loadAd(getContextService().getContext(), adUnit, request);
    }

}
