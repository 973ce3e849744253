/*
 * Wraps an AdMob banner view in the mediation's banner lifecycle. clearState makes sure a view
 * exists, sets refresh for fixed sizes and schedules a release. onRelease then configures the
 * view's size, unit id and listeners and starts the load, whose callbacks feed onAdLoaded,
 * onAdClicked and AdMobEvents. The view lives in one field reached through getBannerView and
 * setAdView. dispose hands the view to callTarget before clearing it, and onCallback destroys
 * AdView instances.
 */
package com.cleversolutions.adapters.admob;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import com.cleversolutions.ads.AdSize2;
import com.cleversolutions.ads.mediation.BaseBannerAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public class AdMobBannerAgent extends BaseBannerAd implements OnPaidEventListener {

    private final String adUnit;
    private final AdRequest.Builder request;
    /**
     * Besides going to the base constructor, this flag exempts adaptive banners from the refresh
     * rule in clearState.
     */
    private final boolean adaptive;
    private BaseAdView adView;

    public AdMobBannerAgent(String adUnit, AdRequest.Builder request, boolean adaptive) {
        super(adaptive);
        this.adUnit = adUnit;
        this.request = request;
        this.adaptive = adaptive;
        this.setEnabled(true);
    }

    @Override
    public final String getCreativeIdentifier() {
        // Returns null until a view exists and the SDK has attached response info to it.
        BaseAdView adView = getBannerView();
        if (adView != null) {
            ResponseInfo info = adView.getResponseInfo();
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
        // The view is created once and reused across later loads; dispose clears it.
        if (getBannerView() == null) {
            setAdView(createAdView(getContextService().getContext()));
        }
        if (!adaptive) {
            // Fixed-size banners are refreshable only below Android 11 (API 30), and not on newer
            // versions.
            this.setRefreshable(Build.VERSION.SDK_INT < Build.VERSION_CODES.R);
        }
        scheduleRelease();
    }

    @Override
    public final void dispose() {
        super.dispose();
        callTarget(getBannerView());
        setAdView(null);
    }

    @Override
    public View getAdView() {
        return getBannerView();
    }

    public BaseAdView getBannerView() {
        return adView;
    }

    /**
     * Anchored adaptive sizes use the width and the current orientation, and inline adaptive sizes
     * use the width with the height as the maximum. Any other size goes by getSizeType: 1 gives a
     * leaderboard, 2 a medium rectangle, and any other value the standard banner.
     */
    private AdSize toAdMobSize(AdSize2 size) {
        AdSize adSize;
        if (size.isAnchoredAdaptive()) {
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContextService().getContext(), size.getWidth());
        } else if (size.isInlineAdaptive()) {
            adSize = AdSize.getInlineAdaptiveBannerAdSize(size.getWidth(), size.getHeight());
        } else {
            switch (getSizeType()) {
                case 1:
                    adSize = AdSize.LEADERBOARD;
                    break;
                case 2:
                    adSize = AdSize.MEDIUM_RECTANGLE;
                    break;
                default:
                    adSize = AdSize.BANNER;
                    break;
            }
        }
        return adSize;
    }

    /**
     * The default is a plain AdView. A subclass may supply another BaseAdView, which onCallback
     * will not destroy.
     */
    protected BaseAdView createAdView(Context context) {
        return new AdView(context);
    }

    protected void loadAd(AdRequest.Builder request) {
        // Relies on the view created in clearState; if there is no view, this throws a
        // NullPointerException.
        getBannerView().loadAd(request.build());
    }

    public void setAdView(BaseAdView adView) {
        this.adView = adView;
    }

    @Override
    protected final void onCallback(Object obj) {
        super.onCallback(obj);
        // Only AdView instances are destroyed here; other BaseAdView types get only the base
        // callback.
        if (obj instanceof AdView) {
            ((AdView) obj).destroy();
        }
    }

    @Override
    protected final void onRelease() {
        BaseAdView adView = getBannerView();
        // Forces the view visible and checks that the change took effect. If it reads back
        // otherwise, the release fails with an Error before any load.
        adView.setVisibility(View.VISIBLE);
        if (adView.getVisibility() != View.VISIBLE) {
            throw new Error("Ad blocked by OS");
        }
        adView.setBackgroundColor(Color.TRANSPARENT);
        // Size and unit id are set before loadAd, because the AdMob view needs both before it
        // loads. The size is recomputed from getAdSize on each release.
        adView.setAdSize(toAdMobSize(getAdSize()));
        adView.setAdUnitId(adUnit);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                AdMobBannerAgent.this.onAdClicked();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // Load errors go through AdMobEvents, as they do for the interstitial agent.
                AdMobEvents.dispatchLoadError(AdMobBannerAgent.this, error);
            }

            @Override
            public void onAdLoaded() {
                AdMobBannerAgent.this.onAdLoaded();
            }
        });
        // This agent is its own paid-event listener; onPaidEvent forwards each value to
        // AdMobEvents.
        adView.setOnPaidEventListener(this);
        loadAd(request);
    }

    @Override
    public final void reload() {
        super.reload();
        BaseAdView adView = getBannerView();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public final void onResume() {
        BaseAdView adView = getBannerView();
        if (adView != null) {
            adView.pause();
        }
        super.onResume();
    }

    @Override
    public void onPaidEvent(AdValue value) {
        AdMobEvents.dispatchPaidEvent(this, value);
    }

}
