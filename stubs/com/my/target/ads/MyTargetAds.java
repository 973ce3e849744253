// Stand-in for the myTarget SDK, written for this library's tests and example.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.my.target.adengine.AdRequest2;
import com.my.target.adengine.BannerAd;
import com.my.target.adengine.InterstitialAd2;
import com.my.target.adengine.RewardedAd;

import java.util.HashMap;
import java.util.Map;

/**
 * The ad engine: factories for banner, interstitial and rewarded ads, and their request. A load
 * whose placement id or payload contains "nofill" ends in onNoAd("No ad"), one containing
 * "neterror" in onNoAd("Network error"); any other load succeeds. Every callback arrives on the
 * main looper, and none arrives after destroy().
 */
public final class MyTargetAds {
    public static BannerAd banner() {
        return new Banner();
    }

    public static InterstitialAd2 interstitial() {
        return new FullScreen();
    }

    public static RewardedAd rewarded() {
        return new FullScreen();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static String noAdReason(AdRequest2 request) {
        String all = request.getPlacementId() + " " + request.getPayload();
        return all.contains("nofill") ? "No ad" : all.contains("neterror") ? "Network error" : null;
    }

    /** A request for a slot id, with the bid id as payload. */
    public static final class Request implements AdRequest2 {
        private final String placementId, payload;
        private final Map<String, String> serverParams = new HashMap<>();

        public Request(String placementId, String payload) {
            this.placementId = placementId;
            this.payload = payload;
        }

        public String getPayload() {
            return payload;
        }

        public int getAge() {
            return 0;
        }

        public String getPlacementId() {
            return placementId;
        }

        public int getGender() {
            return 0;
        }

        public Map<String, String> getServerParams() {
            return serverParams;
        }
    }

    private static final class Banner implements BannerAd {
        private boolean destroyed;
        private View view;

        /** Loads the banner view; onShow follows when it is first attached, onClick on clicks. */
        public void load(AdRequest2 request, MyTargetView.AdSize size, BannerAdListener listener, Context context) {
            String reason = noAdReason(request);
            post(() -> {
                if (destroyed) return;
                if (reason != null) {
                    listener.onNoAd(reason, this);
                    return;
                }
                View v = new MyTargetView(context, size, () -> {
                    if (!destroyed) listener.onShow(this);
                });
                v.setOnClickListener(x -> {
                    if (!destroyed) listener.onClick(this);
                });
                view = v;
                listener.onLoad(v, this);
            });
        }

        public void destroy() {
            destroyed = true;
            if (view != null && view.getParent() instanceof ViewGroup)
                ((ViewGroup) view.getParent()).removeView(view);
            view = null;
        }
    }

    /** Interstitial or rewarded, after the listener given to load. */
    private static final class FullScreen implements InterstitialAd2, RewardedAd {
        private InterstitialAdListener interstitial;
        private RewardedAdListener rewarded;
        private boolean loaded, destroyed;

        public void load(AdRequest2 request, InterstitialAdListener listener, Context context) {
            interstitial = listener;
            rewarded = null;
            load(request);
        }

        public void load(AdRequest2 request, RewardedAdListener listener, Context context) {
            rewarded = listener;
            interstitial = null;
            load(request);
        }

        private void load(AdRequest2 request) {
            loaded = false;
            String reason = noAdReason(request);
            post(() -> {
                if (reason != null) noAd(reason);
                else if (!destroyed) {
                    loaded = true;
                    if (interstitial != null) interstitial.onLoad(this);
                    if (rewarded != null) rewarded.onLoad(this);
                }
            });
        }

        private void noAd(String reason) {
            if (destroyed) return;
            if (interstitial != null) interstitial.onNoAd(reason, this);
            if (rewarded != null) rewarded.onNoAd(reason, this);
        }

        /**
         * Shows the ad as if watched and closed: onDisplay, onVideoCompleted or onReward, then
         * onDismiss. Without a loaded ad, onNoAd("Ad is not loaded") reports the failed show.
         */
        public void show(Context context) {
            boolean ready = loaded;
            loaded = false;
            post(() -> {
                if (!ready) {
                    noAd("Ad is not loaded");
                } else if (!destroyed) {
                    InterstitialAdListener i = interstitial;
                    RewardedAdListener r = rewarded;
                    if (i != null) {
                        i.onDisplay(this);
                        i.onVideoCompleted(this);
                        i.onDismiss(this);
                    }
                    if (r != null) {
                        r.onDisplay(this);
                        r.onReward(new Reward(), this);
                        r.onDismiss(this);
                    }
                }
            });
        }

        /** Nothing to close: a shown ad is closed at once. */
        public void dismiss() {
        }

        public void destroy() {
            destroyed = true;
            loaded = false;
        }
    }
}
