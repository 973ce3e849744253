/*
 * Declares an ad that is loaded with a request and a listener, then shown with a context and
 * dismissible; the listener reports load, display, click, dismissal and video completion.
 */
package com.my.target.adengine;

import android.content.Context;

public interface InterstitialAd2 extends BaseAd {

    void dismiss();

    // Загрузить на сервере
    void load(AdRequest2 adRequest,
              InterstitialAdListener interstitialAdListener,
              Context context);

    // Показать рекламу
    void show(Context context);

    interface InterstitialAdListener {
        void onClick(InterstitialAd2 ad);

        void onDismiss(InterstitialAd2 ad);

        void onDisplay(InterstitialAd2 ad);

        void onLoad(InterstitialAd2 ad);

        /**
         * A failed load passes a reason string instead of content.
         */
        void onNoAd(String reason, InterstitialAd2 ad);

        void onVideoCompleted(InterstitialAd2 ad);
    }
}
