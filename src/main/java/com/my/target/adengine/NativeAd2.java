/*
 * Declares a native ad whose content arrives as a NativeAdBanner in onLoad; the caller creates or
 * supplies a view, registers it with the views that count toward impressions, and can stop the ad.
 */
package com.my.target.adengine;

import android.content.Context;
import android.view.View;

import com.my.target.common.images.ImageData;
import com.my.target.nativeads.banners.NativeAdBanner;

import java.util.List;

public interface NativeAd2 extends BaseAd {
    View createView(Context context);

    // Привязать рекламу к созданной вьюхе
    void registerView(View adContainerView,
                      List<View> viewImpressions,
                      int sideSwipeOption);

    // Загрузить на сервере
    void load(NativeAdRequest nativeAdRequest,
              NativeAdListener nativeAdListener,
              Context context);

    void stop();

    interface NativeAdListener {
        void closeIfAutomaticallyDisabled(NativeAd2 ad);

        /**
         * Reports the AdChoices icon and whether it loaded.
         */
        void onAdChoicesIconLoad(ImageData icon, boolean loaded, NativeAd2 ad);

        void onClick(NativeAd2 ad);

        void onCloseAutomatically(NativeAd2 ad);

        void onLoad(NativeAdBanner banner, NativeAd2 ad);

        void onNoAd(String reason, NativeAd2 ad);

        void onShow(NativeAd2 ad);

        /**
         * The listener returns this flag itself, so it decides whether automatic closing applies.
         */
        boolean shouldCloseAutomatically();
    }
}
