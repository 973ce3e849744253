// Stand-in for the Tapjoy SDK, written for this library's tests and example.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/** Connection state and placements. A key that is empty or contains "neterror" fails to connect. */
public final class Tapjoy {
    private static volatile boolean connected;

    private Tapjoy() {
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static String getVersion() {
        return "13.0.1";
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        post(() -> {
            connected = sdkKey != null && !sdkKey.isEmpty() && !sdkKey.contains("neterror");
            if (listener == null) return;
            if (connected) listener.onConnectSuccess();
            else listener.onConnectFailure();
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setActivity(Activity activity) {
    }

    /** Null for an empty name. */
    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return name == null || name.isEmpty() ? null : new TJPlacement(name, listener);
    }
}
