// Stand-in for the Vungle SDK, written for this library's tests and example.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Loads and plays ads locally once started by init with an app id; before that it gives no bid
 * token and a load fails with code 9 (not initialized). A load fails with code 1 (no fill) when
 * the placement or markup contains "nofill" and with code 11 (no connection) when it contains
 * "neterror"; otherwise the ad for that placement and markup is held until it is played. Results
 * arrive on the main looper.
 */
public final class Vungle {
    private static final Set<String> loaded = new HashSet<>();
    private static volatile boolean initialized;

    private Vungle() {
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static String key(String placementId, String markup) {
        return placementId + "\n" + (markup == null ? "" : markup);
    }

    /** Removes the loaded ad; false when there was none. */
    static synchronized boolean take(String placementId, String markup) {
        return loaded.remove(key(placementId, markup));
    }

    public static synchronized boolean canPlayAd(String placementId, String markup) {
        return loaded.contains(key(placementId, markup));
    }

    /** Starts at once with a non-empty app id, else fails with code 6; the callback follows. */
    public static void init(String appId, Context context, InitCallback callback) {
        boolean valid = appId != null && !appId.isEmpty();
        if (valid) initialized = true;
        post(() -> {
            if (valid) callback.onSuccess();
            else callback.onError(new VungleException(6));
        });
    }

    public static void loadAd(String placementId, String markup, AdConfig config, LoadAdCallback callback) {
        String all = placementId + " " + markup;
        boolean started = initialized;
        post(() -> {
            if (!started) {
                callback.onError(placementId, new VungleException(9));
            } else if (all.contains("nofill")) {
                callback.onError(placementId, new VungleException(1));
            } else if (all.contains("neterror")) {
                callback.onError(placementId, new VungleException(11));
            } else {
                synchronized (Vungle.class) {
                    loaded.add(key(placementId, markup));
                }
                callback.onAdLoad(placementId);
            }
        });
    }

    /** Plays the ad as if watched to the end and closed; error 4 when none is loaded. */
    public static void playAd(String placementId, String markup, AdConfig config, PlayAdCallback callback) {
        boolean ready = take(placementId, markup);
        post(() -> {
            if (!ready) {
                callback.onError(placementId, new VungleException(4));
                return;
            }
            callback.creativeId("creative-" + placementId);
            callback.onAdStart(placementId);
            callback.onAdViewed(placementId);
            callback.onAdRewarded(placementId);
            callback.onAdEnd(placementId, true, false);
            callback.onAdEnd(placementId);
        });
    }

    public static String getAvailableBidTokens(Context context, String placementId, int size) {
        return initialized ? "vungle-" + UUID.randomUUID() : null;
    }
}
