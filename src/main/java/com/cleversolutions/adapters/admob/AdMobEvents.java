package com.cleversolutions.adapters.admob;

import com.cleversolutions.ads.mediation.AdAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;

/**
 * Passes the AdMob load errors and paid events of an ad to its agent.
 */
public final class AdMobEvents {

    private AdMobEvents() {
    }

    /**
     * Fails the load with the library's code: no fill is 3, a network error 2, an invalid request
     * a configuration error 6, and any other error internal 0.
     */
    public static void dispatchLoadError(AdAgent agent, LoadAdError error) {
        int code;
        switch (error.getCode()) {
            case AdRequest.ERROR_CODE_NO_FILL:
                code = 3;
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                code = 2;
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                code = 6;
                break;
            default:
                code = 0;
                break;
        }
        agent.failWithDelay(error.getMessage(), code, -1f);
    }

    /**
     * Reports the paid value, in micros, as the revenue of one impression in USD.
     */
    public static void dispatchPaidEvent(AdAgent agent, AdValue value) {
        agent.reportRevenue(value.getValueMicros() / 1000000.0, 0);
    }
}
