/*
 * Loads a myTarget interstitial for a slot from the bidder's markup in onRelease, which clearState
 * schedules. The SDK listener is mapped onto the agent: load, display, video completion, dismiss
 * and click. onShow needs onRelease to have run first, since ad is created only there. dispose
 * destroys the ad and clears the field.
 */
package com.cleversolutions.adapters.mytarget;

import com.cleversolutions.ads.mediation.AdAgent;
import com.my.target.adengine.InterstitialAd2;
import com.my.target.ads.MyTargetAds;

/**
 * Interstitial agent for the won bid of a slot. The pending notice of the bid is sent when the ad
 * is displayed; a failure while showing is a show failure.
 */
public final class MyTargetInterstitialAdapter extends AdAgent implements InterstitialAd2.InterstitialAdListener {

    private final int slotId;
    private final MyTargetBidder bidder;
    private InterstitialAd2 ad;

    public MyTargetInterstitialAdapter(int slotId, MyTargetBidder bidder) {
        this.slotId = slotId;
        this.bidder = bidder;
    }

    @Override
    protected void clearState() {
        scheduleRelease();
    }

    @Override
    protected void onRelease() {
        ad = MyTargetAds.interstitial();
        ad.load(new MyTargetAds.Request(String.valueOf(slotId), bidder.getAdMarkup()), this, getContext());
    }

    @Override
    protected void onShow() {
        ad.show(getActivity());
    }

    @Override
    public void dispose() {
        super.dispose();
        if (ad != null) ad.destroy();
        ad = null;
    }

    @Override
    public void onLoad(InterstitialAd2 ad) {
        onAdLoaded();
    }

    @Override
    public void onNoAd(String reason, InterstitialAd2 ad) {
        // A non-null content listener is the test for a show in progress. Without one, the event
        // fails the load with code 3.
        if (getContentListener() != null) notifyShowFailed(reason);
        else failWithDelay(reason, 3, -1f);
    }

    @Override
    public void onDisplay(InterstitialAd2 ad) {
        onAdShown();
        // The pending notice goes out after onAdShown, on the display event rather than on load.
        bidder.sendPendingBid();
    }

    @Override
    public void onVideoCompleted(InterstitialAd2 ad) {
        notifyContentDismissed();
    }

    @Override
    public void onDismiss(InterstitialAd2 ad) {
        postContentFinished();
    }

    @Override
    public void onClick(InterstitialAd2 ad) {
        onAdClicked();
    }
}
