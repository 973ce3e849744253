/*
 * Loads a myTarget banner for a slot id from the bidder's ad markup. Load, no-fill and click go to
 * the base banner agent, and the bidder's pending notice is sent on the SDK's show event.
 * clearState only schedules a release; the load itself runs in onRelease, which picks the size
 * from getSizeType and creates a fresh BannerAd. getAdView returns the view handed to onLoad, and
 * dispose destroys the banner and drops both references.
 */
package com.cleversolutions.adapters.mytarget;

import android.view.View;

import com.cleversolutions.ads.mediation.BaseBannerAd;
import com.my.target.adengine.BannerAd;
import com.my.target.ads.MyTargetAds;
import com.my.target.ads.MyTargetView;

/**
 * Banner agent for the won bid of a slot. The pending notice of the bid is sent when the banner
 * is first shown.
 */
public final class MyTargetBannerAdapter extends BaseBannerAd implements BannerAd.BannerAdListener {

    private final int slotId;
    private final MyTargetBidder bidder;
    private BannerAd banner;
    private View view;

    public MyTargetBannerAdapter(int slotId, MyTargetBidder bidder) {
        this.slotId = slotId;
        this.bidder = bidder;
    }

    @Override
    protected void clearState() {
        scheduleRelease();
    }

    @Override
    protected void onRelease() {
        // 1 - leaderboard, 2 - medium rectangle, otherwise standard banner
        MyTargetView.AdSize size = getSizeType() == 1 ? MyTargetView.AdSize.ADSIZE_728x90
                : getSizeType() == 2 ? MyTargetView.AdSize.ADSIZE_300x250 : MyTargetView.AdSize.ADSIZE_320x50;
        banner = MyTargetAds.banner();
        // The slot id is sent as a string, and the markup is read from the bidder at the moment of
        // loading.
        banner.load(new MyTargetAds.Request(String.valueOf(slotId), bidder.getAdMarkup()), size, this, getContext());
    }

    @Override
    public View getAdView() {
        return view;
    }

    @Override
    public void dispose() {
        super.dispose();
        if (banner != null) banner.destroy();
        banner = null;
        view = null;
    }

    @Override
    public void onLoad(View view, BannerAd ad) {
        this.view = view;
        onAdLoaded();
    }

    @Override
    public void onNoAd(String reason, BannerAd ad) {
        // Code 3 marks no fill.
        failWithDelay(reason, 3, -1f);
    }

    @Override
    public void onShow(BannerAd ad) {
        bidder.sendPendingBid();
    }

    @Override
    public void onClick(BannerAd ad) {
        onAdClicked();
    }
}
