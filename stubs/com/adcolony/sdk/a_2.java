// Stand-in for the AdColony SDK, written for this library's tests and example.
package com.adcolony.sdk;

import java.util.UUID;

public final class a_2 {
    private a_2() {
    }

    /** SDK version. */
    public static String f() {
        return "4.8.0";
    }

    /** Collects bid signals on the main looper; fails until {@link AdColony#configure} set an app id. */
    public static void a(n listener) {
        boolean ok = AdColony.appId != null;
        AdColony.post(() -> {
            if (ok) listener.onSuccess("adc-" + UUID.randomUUID());
            else listener.onFailure();
        });
    }
}
