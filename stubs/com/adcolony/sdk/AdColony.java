// Stand-in for the AdColony SDK, written for this library's tests and example.
package com.adcolony.sdk;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Ad requests. A request whose zone or "adm" option contains "nofill" or "neterror" is not filled;
 * any other is filled. Results arrive on the main looper.
 */
public final class AdColony {
    static volatile String appId;
    static volatile AdColonyRewardListener rewardListener;
    private static Context context;

    private AdColony() {
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Sets the app id; false when it is empty. */
    public static boolean configure(Context context, String appId, String... zoneIds) {
        if (appId == null || appId.isEmpty()) return false;
        AdColony.context = context.getApplicationContext();
        AdColony.appId = appId;
        return true;
    }

    public static String getSDKVersion() {
        return a_2.f();
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    private static boolean fills(String zone, AdColonyAdOptions options) {
        String all = zone + " " + (options == null ? "" : options.options.get("adm"));
        return !all.contains("nofill") && !all.contains("neterror");
    }

    public static boolean requestInterstitial(String zone, AdColonyInterstitialListener listener, AdColonyAdOptions options) {
        boolean fill = fills(zone, options);
        post(() -> {
            if (fill) listener.onRequestFilled(new AdColonyInterstitial(zone, listener));
            else listener.onRequestNotFilled(new AdColonyZone());
        });
        return true;
    }

    public static boolean requestAdView(String zone, AdColonyAdViewListener listener, AdColonyAdSize size, AdColonyAdOptions options) {
        boolean fill = fills(zone, options);
        post(() -> {
            Context c = context != null ? context : ActivityThread.currentApplication();
            if (fill) listener.onRequestFilled(new AdColonyAdView(c, size, listener));
            else listener.onRequestNotFilled(new AdColonyZone());
        });
        return true;
    }
}
