/*
 * Declares a banner ad loaded from a request and a view size, with results reported through its
 * listener.
 */
package com.my.target.adengine;

import android.content.Context;
import android.view.View;

import com.my.target.ads.MyTargetView;

public interface BannerAd extends BaseAd {
    void load(AdRequest2 adRequest,
              MyTargetView.AdSize viewSize,
              BannerAdListener bannerAdListener,
              Context context);

    interface BannerAdListener {
        void onClick(BannerAd ad);

        /**
         * A successful load delivers a ready View together with the ad that produced it.
         */
        void onLoad(View view, BannerAd ad);

        void onNoAd(String reason, BannerAd ad);

        void onShow(BannerAd ad);
    }
}
