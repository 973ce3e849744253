package com.cleversolutions.adapters;

import com.cleversolutions.adapters.admob.AdMobAppOpenAgent;
import com.cleversolutions.adapters.admob.AdMobBannerAgent;
import com.cleversolutions.adapters.admob.AdMobInterstitialAgent;
import com.cleversolutions.adapters.admob.AdMobNativeAgent;
import com.cleversolutions.ads.AdManager;
import com.cleversolutions.ads.AdSize2;
import com.cleversolutions.ads.mediation.AdAgent;
import com.cleversolutions.ads.mediation.AppOpenAgent;
import com.cleversolutions.ads.mediation.BaseBannerAd;
import com.cleversolutions.ads.mediation.MediationInfo;
import com.cleversolutions.ads.mediation.NetworkAgent;
import com.cleversolutions.ads.mediation.NetworkInfo2;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONException;

/**
 * Adapter of the AdMob network: initializes Google Mobile Ads and creates the AdMob agents.
 * <p>
 * The network settings of a mediation unit give the AdMob ad unit ids by format:
 * <ul>
 * <li>"banner": a banner ad view;</li>
 * <li>"native": a native ad shown as the banner, used when the unit has no "banner" id;</li>
 * <li>"interstitial": an interstitial ad.</li>
 * </ul>
 * A missing id throws KeyNotFoundException. initAppOpenAd gets the app-open ad unit id.
 */
public class AdMobAdapter extends NetworkAgent {

    public AdMobAdapter() {
        super("AdMob");
    }

    @Override
    public void initMain() {
        MobileAds.initialize(getContextService().getContext(), status -> onInitialized(true, ""));
    }

    @Override
    public String getVersionAndVerify() {
        return MobileAds.getVersion();
    }

    @Override
    public String getRequiredVersion() {
        return "22.1.0";
    }

    @Override
    public BaseBannerAd initBanner(NetworkInfo2 info, AdSize2 adSize) throws JSONException {
        MediationInfo settings = info.getNetworkSettings();
        String adUnit = settings.optString("banner", "");
        if (adUnit.isEmpty()) {
            return new AdMobNativeAgent(settings.getString("native"), new AdRequest.Builder());
        }
        return new AdMobBannerAgent(adUnit, new AdRequest.Builder(),
                adSize.isAnchoredAdaptive() || adSize.isInlineAdaptive());
    }

    @Override
    public AdAgent initInterstitial(NetworkInfo2 info) throws JSONException {
        return new AdMobInterstitialAgent(info.getNetworkSettings().getString("interstitial"),
                new AdRequest.Builder());
    }

    /**
     * Creates the app-open agent of the ad unit id {@code adUnitId} and starts its load.
     */
    @Override
    public AppOpenAgent initAppOpenAd(String adUnitId, AdManager manager) {
        AdMobAppOpenAgent agent = new AdMobAppOpenAgent(adUnitId, new AdRequest.Builder());
        agent.load(getContextService().getContext());
        return agent;
    }
}
