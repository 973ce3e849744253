/*
 * Loads a myTarget rewarded ad for a slot from the bidder's markup in onRelease, which clearState
 * schedules. The SDK listener is mapped onto the agent: load, display, reward, dismiss and click.
 * The reward event reports content dismissal, and the pending bid notice goes out right after
 * onAdShown. onShow needs onRelease to have created ad first, and dispose destroys and clears it.
 */
package com.cleversolutions.adapters.mytarget;

import com.cleversolutions.ads.mediation.AdAgent;
import com.my.target.adengine.RewardedAd;
import com.my.target.ads.MyTargetAds;
import com.my.target.ads.Reward;

/**
 * Rewarded agent for the won bid of a slot. The pending notice of the bid is sent when the ad
 * is displayed; a failure while showing is a show failure.
 */
public final class MyTargetVideoAdapter extends AdAgent implements RewardedAd.RewardedAdListener {

    private final int slotId;
    private final MyTargetBidder bidder;
    private RewardedAd ad;

    public MyTargetVideoAdapter(int slotId, MyTargetBidder bidder) {
        this.slotId = slotId;
        this.bidder = bidder;
    }

    @Override
    protected void clearState() {
        scheduleRelease();
    }

    @Override
    protected void onRelease() {
        ad = MyTargetAds.rewarded();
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
    public void onLoad(RewardedAd ad) {
        onAdLoaded();
    }

    @Override
    public void onNoAd(String reason, RewardedAd ad) {
        // A non-null content listener marks a show in progress, so no ad becomes a show failure;
        // otherwise the load fails with code 3.
        if (getContentListener() != null) notifyShowFailed(reason);
        else failWithDelay(reason, 3, -1f);
    }

    @Override
    public void onDisplay(RewardedAd ad) {
        onAdShown();
        bidder.sendPendingBid();
    }

    @Override
    public void onReward(Reward reward, RewardedAd ad) {
        notifyContentDismissed();
    }

    @Override
    public void onDismiss(RewardedAd ad) {
        postContentFinished();
    }

    @Override
    public void onClick(RewardedAd ad) {
        onAdClicked();
    }
}
