/*
 * Wraps a Vungle banner as a mediation banner agent. onRelease asks Banners.loadBanner for an ad,
 * and onAdLoad then takes the banner view, puts an empty FrameLayout in place and reports the
 * load; reload later adds the view to that layout. A static map in VungleErrorMapper records which
 * agent holds each placement's banner. Another agent on the same placement fails with exception
 * code 8 until the holder's available flag has been set by onPauseAd. Once the holder is paused,
 * the next agent takes the banner over.
 */
package com.cleversolutions.adapters.vungle;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cleversolutions.ads.mediation.AdAgent;
import com.cleversolutions.ads.mediation.BaseBannerAd;
import com.vungle.warren.AdConfig;
import com.vungle.warren.BannerAdConfig;
import com.vungle.warren.Banners;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.VungleBanner;
import com.vungle.warren.error.VungleException;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VungleBannerAd extends BaseBannerAd implements PlayAdCallback, LoadAdCallback {

    private final String placement;
    private final String adMarkup;
    /**
     * Read by other agents on the same placement: false blocks them from loading, and only
     * onPauseAd sets it true.
     */
    private final AtomicBoolean available;
    private String creativeId;
    
    private boolean needsAttach;
    private VungleBanner bannerView;
    private FrameLayout bannerLayout;
    
    public VungleBannerAd(String placement, String adMarkup) {
        this.placement = placement;
        this.adMarkup = adMarkup;
        this.available = new AtomicBoolean(false);
        // Falls back to the placement id until the SDK reports a creative through creativeId.
        this.creativeId = placement;
    }
    
    /**
     * Builds a new config on each call, so loadBanner and getBanner get the same size for the
     * current size type; for example, type 2 gives VUNGLE_MREC and type 0 or 3 gives BANNER.
     */
    private BannerAdConfig createAdConfig() {
        AdConfig.AdSize size;
        // 1 - leaderboard, 2 - medium rectangle, otherwise standard banner
        switch (getSizeType()) {
            default:
                size = AdConfig.AdSize.BANNER;
                break;
            case 2:
                size = AdConfig.AdSize.VUNGLE_MREC;
                break;
            case 1:
                size = AdConfig.AdSize.BANNER_LEADERBOARD;
                break;
        }
        return new BannerAdConfig(size);
    }

    public void setBannerLayout(FrameLayout layout) {
        this.bannerLayout = layout;
    }

    @Override
    protected void onCallback(Object target) {
        // The map entry is cleared only when it points at this agent, so a stale agent cannot
        // release a banner that another agent now holds.
        WeakReference<VungleBannerAd> cached = VungleErrorMapper.getCache().get(placement);
        if (Objects.equals(cached != null ? cached.get() : null, this)) {
            VungleErrorMapper.getCache().put(placement, null);
            if (target instanceof VungleBanner) {
                ((VungleBanner)target).b();
            }
        }
        // The layout is emptied and dropped in every case, even when this agent was not the
        // holder.
        FrameLayout bannerLayout = getBannerLayout();
        if (bannerLayout != null) {
            bannerLayout.removeAllViews();
        }
        setBannerLayout(null);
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
        scheduleRelease();
    }

    @Override
    protected void onRelease() {
        // The holder may be this agent itself; while it is unpaused the load fails with code 8,
        // which the mapper turns into a short retry delay of 5.
        WeakReference<VungleBannerAd> cached = VungleErrorMapper.getCache().get(placement);
        VungleBannerAd holder = cached != null ? cached.get() : null;
        if (holder != null && !holder.available.get()) {
            VungleErrorMapper.reportError(this, new VungleException(8));
            return;
        }
        Banners.loadBanner(placement, adMarkup, createAdConfig(), this);
    }

    @Override
    public void reload() {
        // needsAttach is set by onAdLoad and cleared here, so the view is added to the layout once
        // per loaded banner, and later reloads do not add it again.
        super.reload();
        VungleBanner bannerView = this.bannerView;
        if (bannerView != null && needsAttach) {
            FrameLayout bannerLayout = getBannerLayout();
            // The layout is created in onAdLoad in the same step that leaves needsAttach true, so
            // it is expected to exist here.
            Objects.requireNonNull(bannerLayout);
            bannerView.setAdVisibility(true);
            bannerLayout.addView(bannerView);
            bannerView.a();
            needsAttach = false;
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // Clearing the reference after handing it on makes isCached report false from here on.
        callTarget(bannerView);
        bannerView = null;
    }

    @Override
    public View getAdView() {
        return getBannerLayout();
    }

    @Override
    public boolean isCached() {
        return super.isCached() && bannerView != null;
    }

    public FrameLayout getBannerLayout() {
        return bannerLayout;
    }

    @Override
    public void onError(String placement, VungleException reason) {
        if (Objects.equals(placement, this.placement)) {
            // When getBanner throws, clearing needsAttach stops onAdLoad from treating the result
            // as a successful load.
            needsAttach = false;
            VungleErrorMapper.reportError(this, reason);
        }
    }

    @Override
    public void onAdLoad(String placement) {
        if (Objects.equals(placement, this.placement)) {
            // When another live agent already holds this placement, that agent must have been
            // paused before its banner is taken over; otherwise this load fails with code 8.
            WeakReference<VungleBannerAd> cached = VungleErrorMapper.getCache().get(placement);
            VungleBannerAd holder = cached != null ? cached.get() : null;
            if (holder != null) {
                if (!holder.available.get()) {
                    VungleErrorMapper.reportError(this, new VungleException(8));
                    return;
                }
                VungleBanner activeBanner = holder.bannerView;
                if (activeBanner != null) {
                    activeBanner.b();
                }
                if (activeBanner == null) {
                    // Reports the missing instance, yet the takeover still goes on and the map
                    // entry is cleared.
                    reportError("Banner is presented but instance is null");
                }
                VungleErrorMapper.getCache().put(this.placement, null);
            }
            VungleBanner bannerView = null;
            // Set before getBanner so either catch branch can clear it; success below needs both a
            // non-null view and the flag still true.
            needsAttach = true;
            try {
                // lets the checked VungleException be caught below
                if (false) {
                    throw (VungleException) null;
                }
                bannerView = Banners.getBanner(this.placement, adMarkup, createAdConfig(), this);
            } catch (VungleException error) {
                onError(this.placement, error);
            } catch (Throwable e) {
                needsAttach = false;
                failWithDelay(e.toString(), 0, -1f);
            }
            if (bannerView != null && needsAttach) {
                this.bannerView = bannerView;
                bannerView.disableLifeCycleManagement(true);
                // Registers this agent as the holder and resets available, so the next agent on
                // this placement waits until this banner is paused.
                VungleErrorMapper.getCache().put(this.placement, new WeakReference<>(this));
                available.set(false);
                // The view itself is added later, in reload; for now the layout only sizes itself
                // to its content.
                FrameLayout layout = new FrameLayout(getContext());
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                setBannerLayout(layout);
                onAdLoaded();
            }
        } else {
            // Callbacks for another placement are reported as errors here, while onError and
            // onAdClick simply ignore them.
            reportError("Loaded wrong Ad format placement: " + placement);
        }
    }

    @Override
    public void onAdStart(String placement) {
    }

    @Override
    public void onAdEnd(String placement, boolean wasSuccessFulView, boolean wasCallToActionClicked) {
    }

    @Override
    public void onAdEnd(String placement) {
    }

    @Override
    public void onAdClick(String placement) {
        if (Objects.equals(placement, this.placement)) {
            onAdClicked();
        }
    }

    @Override
    public void onAdRewarded(String placement) {
    }

    @Override
    public void onAdLeftApplication(String placement) {
    }

    @Override
    public void onAdViewed(String placement) {
    }

    @Override
    public void onPauseAd() {
        // Marks this banner as one that another agent may take over.
        available.set(true);
    }

}
