/*
 * Declares a rewarded ad that is loaded with a request and a listener, then shown with a context;
 * the listener reports load, display, click, dismissal and reward.
 */
package com.my.target.adengine;

import android.content.Context;

import com.my.target.ads.Reward;

public interface RewardedAd extends BaseAd {

    void dismiss();

    // Загрузить на сервере
    void load(AdRequest2 adRequest,
              RewardedAdListener rewardedAdListener,
              Context context);

    // Показать рекламу за вознаграждением
    void show(Context context);

    interface RewardedAdListener {
        void onClick(RewardedAd ad);

        void onDismiss(RewardedAd ad);

        void onDisplay(RewardedAd ad);

        void onLoad(RewardedAd ad);

        void onNoAd(String reason, RewardedAd ad);

        /**
         * The reward arrives together with the ad that granted it.
         */
        void onReward(Reward reward, RewardedAd ad);
    }
}
