/*
 * Requests an AdColony banner view for a zone, with the bid markup passed as the "adm" option, and
 * keeps the filled view for getAdView. Fill, no-fill and click events go to the base banner agent.
 * clearState starts the request. The listener stores the view before calling onAdLoaded, so
 * getAdView already returns it when the load is reported. dispose hands the view to callTarget and
 * clears the field, and onCallback destroys any target that is an AdColonyAdView.
 */
package com.cleversolutions.adapters.adcolony;

import android.view.View;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyZone;
import com.cleversolutions.ads.mediation.BaseBannerAd;

/**
 * Banner agent of an AdColony zone, loaded from the bid markup. The view is destroyed once
 * released by dispose.
 */
public final class AdColonyBannerAgent extends BaseBannerAd {

    private final String zoneId;
    private final String adMarkup;
    private AdColonyAdView view;

    public AdColonyBannerAgent(String zoneId, String adMarkup) {
        this.zoneId = zoneId;
        this.adMarkup = adMarkup;
    }

    @Override
    protected void clearState() {
        AdColonyAdSize size;
        // 1 - leaderboard, 2 - medium rectangle, otherwise standard banner
        switch (getSizeType()) {
            case 1:
                size = AdColonyAdSize.LEADERBOARD;
                break;
            case 2:
                size = AdColonyAdSize.MEDIUM_RECTANGLE;
                break;
            default:
                size = AdColonyAdSize.BANNER;
                break;
        }
        AdColony.requestAdView(zoneId, new AdColonyAdViewListener() {
            @Override
            public void onRequestFilled(AdColonyAdView ad) {
                view = ad;
                onAdLoaded();
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                // Code 3 is the same no-fill code that AdMobEvents uses.
                failWithDelay("No fill", 3, -1f);
            }

            @Override
            public void onClicked(AdColonyAdView ad) {
                onAdClicked();
            }
        }, size, new AdColonyAdOptions().setOption("adm", adMarkup));
    }

    @Override
    public View getAdView() {
        return view;
    }

    @Override
    public void dispose() {
        super.dispose();
        // The field is cleared after callTarget gets the view, so getAdView returns null from then
        // on.
        callTarget(view);
        view = null;
    }

    @Override
    protected void onCallback(Object target) {
        super.onCallback(target);
        // Targets of any other type go only to the base handler.
        if (target instanceof AdColonyAdView) ((AdColonyAdView) target).destroy();
    }
}
