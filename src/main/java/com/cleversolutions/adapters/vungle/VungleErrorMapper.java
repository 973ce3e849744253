/*
 * Holds the map of which banner agent owns each placement's Vungle banner, and turns SDK exception
 * codes into failWithDelay calls. Each call carries a message, an error code and a delay value.
 */
package com.cleversolutions.adapters.vungle;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import com.cleversolutions.ads.mediation.AdAgent;
import com.vungle.warren.error.VungleException;

public final class VungleErrorMapper {

    // Banner currently holding the Vungle banner of each placement
    private static final HashMap<String, WeakReference<VungleBannerAd>> cache = new HashMap<>();

    /**
     * Returns the live map itself; callers read, put and clear entries directly.
     */
    public static final HashMap<String, WeakReference<VungleBannerAd>> getCache() {
        return cache;
    }

    /**
     * For example, code 8 gives ("Instance already presenting or loading", 0, 5), and codes 3, 5,
     * 12 and the other codes in that group pass on the SDK's own message with error code 6 and a
     * delay of 360. A null error and any unlisted code give "Unknown error" with 0 and -1.
     */
    public static final void reportError(AdAgent agent, VungleException error) {
        if (error == null) {
            agent.failWithDelay("Unknown error", 0, -1f);
        } else switch (error.getExceptionCode()) {
            case 1:
                agent.failWithDelay("No Fill", 3, -1f);
                break;
            case 3:
            case 5:
            case 12:
            case 13:
            case 17:
            case 18:
            case 19:
            case 28:
            case 29:
            case 30:
            case 34:
            case 35:
            case 36:
                agent.failWithDelay(error.getLocalizedMessage(), 6, 360);
                break;
            case 4:
            case 37:
                agent.failWithDelay("Ad Expired", 1001, 0);
                break;
            case 6:
            case 7:
            case 9:
            case 16:
                agent.failWithDelay("Not initialized", 0, -1f);
                break;
            case 8:
                agent.failWithDelay("Instance already presenting or loading", 0, 5);
                break;
            case 10:
            case 25:
                agent.failWithDelay("Operation canceled", 0, -1f);
                break;
            case 11:
            case 20:
            case 23:
            case 24:
            case 33:
            case 38:
                agent.failWithDelay("No connection", 2, 10);
                break;
            case 14:
            case 21:
            case 22:
            case 26:
                agent.failWithDelay("Server error", 2, -1f);
                break;
            case 15:
                agent.failWithDelay("Already playing", 0, -1f);
                break;
            case 27:
            case 31:
            case 32:
                agent.failWithDelay("WebView Error", 0, -1f);
                break;
            default:
                agent.failWithDelay("Unknown error", 0, -1f);
                break;
        }
    }

}
