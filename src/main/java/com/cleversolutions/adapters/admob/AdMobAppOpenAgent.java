package com.cleversolutions.adapters.admob;

import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.mediation.AppOpenAgent;
import com.cleversolutions.ads.mediation.MediationAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * App-open agent for AdMob. It is ready exactly when appOpenAd is non-null, and its reported type
 * is AdType.None.
 */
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
     * Returns the stored AdMob response id, not an SDK version. It is null until responseId is
     * set.
     */
    @Override
    public String getSdkVersion() {
        return responseId;
    }

    @Override
    public String getVersion2() {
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
