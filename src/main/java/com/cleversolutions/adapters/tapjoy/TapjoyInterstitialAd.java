/*
 * Shows an interstitial through a Tapjoy placement for the given zone and maps the placement
 * callbacks onto this agent's load, show, click and close events. clearState fetches the placement
 * and requests content, and fails if the SDK is not connected or no placement is returned. After a
 * request, onRequestSuccess fails when no content is available, and onContentReady marks the ad
 * loaded. onShow shows content only when it is ready. Purchase, reward and video-start callbacks
 * do nothing.
 */
package com.cleversolutions.adapters.tapjoy;

import com.cleversolutions.ads.mediation.AdAgent;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

public final class TapjoyInterstitialAd extends AdAgent
        implements TJPlacementListener, TJPlacementVideoListener {

    private final String zone;
    /**
     * Stays null until clearState gets a placement; isCached and onShow both require it to be
     * non-null.
     */
    private TJPlacement placement;

    public TapjoyInterstitialAd(String zone) {
        this.zone = zone;
    }

    @Override
    public String getSdkVersion() {
        return Tapjoy.getVersion();
    }

    @Override
    protected void clearState() {
        if (!Tapjoy.isConnected()) {
            failWithDelay("Not initialized", 0, -1f);
            return;
        }
        // The current activity is set before the placement is fetched, and set again in onShow
        // before content is shown.
        Tapjoy.setActivity(getActivity());

        TJPlacement placement = Tapjoy.getPlacement(zone, this);
        this.placement = placement;
        if (placement != null) {
            // The video listener is registered before requestContent, so video callbacks from this
            // request reach this object.
            placement.setVideoListener(this);
            placement.requestContent();

        } else {
            failWithDelay("Placement not found", 6, -1f);
        }
    }

    @Override
    public boolean isCached() {
        return super.isCached() && placement != null;
    }

    @Override
    protected void onShow() {
        TJPlacement placement = this.placement;
        if (placement != null && placement.isContentReady()) {
            Tapjoy.setActivity(getActivity());
            placement.showContent();
            return;
        }

        notifyShowFailed("Ad not ready");
    }

    @Override
    public void onRequestSuccess(TJPlacement placement) {
        TJPlacement current = this.placement;
        // A success without available content counts as no fill; otherwise loading completes only
        // when onContentReady arrives.
        if (current == null || !current.isContentAvailable()) {
            failWithDelay("No fill", 3, -1f);
        }
    }

    @Override
    public void onContentReady(TJPlacement placement) {
        onAdLoaded();
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        // Error code 204 maps to the same no-fill failure as an empty success; other errors pass
        // their own message, or "Unknown Error" when the error is null.
        if (error != null && error.code == 204) {
            failWithDelay("No fill", 3, -1f);

        } else {
            if (error == null) {
                failWithDelay("Unknown Error", 0, -1f);
                return;
            }
            failWithDelay(error.message, 0, -1f);
        }
    }

    @Override
    public void onContentShow(TJPlacement placement) {
        onAdShown();
    }

    @Override
    public void onVideoError(TJPlacement placement, String message) {
        if (message == null) {
            message = "Internal";
        }
        notifyShowFailed(message);
    }

    /**
     * Video completion reports content dismissed, while the later dismiss callback reports that
     * content has finished.
     */
    @Override
    public void onVideoComplete(TJPlacement placement) {
        notifyContentDismissed();
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        postContentFinished();
    }

    @Override
    public void onClick(TJPlacement placement) {
        onAdClicked();
    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request,
                                  String productId) {
    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request,
                                String itemId, int quantity) {
    }

    @Override
    public void onVideoStart(TJPlacement placement) {
    }
}
