/*
 * Holds one app-open ad for an AdMob unit. When the SDK reports a loaded ad, load keeps the ad and
 * its response id. From then on isReady is true and getCreativeIdentifier returns that id. Both
 * stay unset if the load never succeeds, because no failure callback is handled.
 */
package com.cleversolutions.adapters.admob;

import android.content.Context;

import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.mediation.AppOpenAgent;
import com.cleversolutions.ads.mediation.MediationAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;

public final class AdMobAppOpenAgent extends MediationAgent implements AppOpenAgent {

    private final AdRequest.Builder request;
    private final String adUnit;
    private AppOpenAd appOpenAd;
    private double revenue;

    private String responseId;

    public AdMobAppOpenAgent(String adUnit, AdRequest.Builder request) {
        super("AdMob");
        this.adUnit = adUnit;
        this.request = request;
        setPriority(2);
    }

    /**
     * Loads the app-open ad of the unit; on success the ad and its response id are kept.
     */
    public void load(Context context) {
        // request.build() makes a new AdRequest from the shared builder on each call, so repeated
        // loads send the same settings.
        AppOpenAd.load(context, adUnit, request.build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                responseId = ad.getResponseInfo().getResponseId();
                appOpenAd = ad;
            }
        });
    }

    @Override
    public String getCreativeIdentifier() {
        return responseId;
    }

    @Override
    public String getSdkVersion() {
        return "22.1.0";
    }

    @Override
    public boolean isReady() {
        return appOpenAd != null;
    }

    @Override
    public double getRevenue() {
        return revenue;
    }

    @Override
    public AdType getType() {
        return AdType.None;
    }
}
