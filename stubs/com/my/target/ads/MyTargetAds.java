// Stand-in for the myTarget SDK, written for this library's tests and example.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.target.adengine.AdLoader;
import com.my.target.adengine.AdRequest2;
import com.my.target.adengine.BannerAd;
import com.my.target.adengine.BannerAdRequest;
import com.my.target.adengine.ContextHandler;
import com.my.target.adengine.InterstitialAd2;
import com.my.target.adengine.LoaderProvider;
import com.my.target.adengine.NativeAd2;
import com.my.target.adengine.NativeAdRequest;
import com.my.target.adengine.RewardedAd;
import com.my.target.common.images.ImageData;
import com.my.target.common.menu.MenuFactory;
import com.my.target.nativeads.banners.NativeAdBanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ad engine: factories for banner, interstitial, rewarded and native ads, their request, and
 * a loader provider. A load whose placement id or payload contains "nofill" ends in onNoAd("No ad"),
 * one containing "neterror" in onNoAd("Network error"); any other load succeeds. Every callback
 * arrives on the main looper, and none arrives after destroy().
 */
public final class MyTargetAds implements LoaderProvider, ContextHandler {
    private static Context appContext;

    public static BannerAd banner() {
        return new Banner();
    }

    public static InterstitialAd2 interstitial() {
        return new FullScreen();
    }

    public static RewardedAd rewarded() {
        return new FullScreen();
    }

    public static NativeAd2 nativeAd() {
        return new Native();
    }

    /** Keeps the application context for views of loads given no context. */
    @Override
    public void start(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public AdLoader getLoader() {
        return new Loader();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static String noAdReason(AdRequest2 request) {
        String all = request.getPlacementId() + " " + request.getPayload();
        return all.contains("nofill") ? "No ad" : all.contains("neterror") ? "Network error" : null;
    }

    /** A request for a slot id, with the bid id as payload. */
    public static final class Request implements BannerAdRequest, NativeAdRequest {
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

        public int getCachePolicy() {
            return 0;
        }

        public MenuFactory getMenuFactory() {
            return null;
        }
    }

    /** Remembers the last url it was asked to load; its callback type has nothing to call. */
    public static final class Loader implements AdLoader {
        private String url;

        public void load(String url, Context context) {
            this.url = url;
        }

        public void setListener(LoadCallback loadCallback) {
        }

        public String getUrl() {
            return url;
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
                View v = new MyTargetView(context != null ? context : appContext, size, () -> {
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
                        r.onReward(new Reward("default"), this);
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

    private static final class Native implements NativeAd2 {
        private NativeAdListener listener;
        private NativeAdBanner banner;
        private List<View> views;
        private boolean destroyed, shown;

        public void load(NativeAdRequest request, NativeAdListener listener, Context context) {
            this.listener = listener;
            String reason = noAdReason(request);
            post(() -> {
                if (destroyed) return;
                if (reason != null) {
                    listener.onNoAd(reason, this);
                    return;
                }
                banner = new NativeAdBanner("Test ad", "Test ad description", "Open",
                        new ImageData("https://example.com/icon.png", 64, 64));
                listener.onLoad(banner, this);
            });
        }

        /** A plain text view with the title and description. */
        public View createView(Context context) {
            TextView text = new TextView(context);
            if (banner != null) text.setText(banner.title + "\n" + banner.description);
            return text;
        }

        /** Clicks on the container or the listed views are reported; onShow follows once. */
        public void registerView(View adContainerView, List<View> viewImpressions, int sideSwipeOption) {
            stop();
            views = new ArrayList<>();
            if (viewImpressions != null) views.addAll(viewImpressions);
            views.add(adContainerView);
            for (View v : views) {
                v.setOnClickListener(x -> {
                    if (!destroyed) listener.onClick(this);
                });
            }
            post(() -> {
                if (!destroyed && !shown && views != null) {
                    shown = true;
                    listener.onShow(this);
                }
            });
        }

        public void stop() {
            if (views != null) for (View v : views) v.setOnClickListener(null);
            views = null;
        }

        public void destroy() {
            stop();
            destroyed = true;
        }
    }
}
