package com.cleversolutions.adapters;

import com.cleversolutions.adapters.tapjoy.TapjoyInterstitialAd;
import com.cleversolutions.ads.mediation.AdAgent;
import com.cleversolutions.ads.mediation.NetworkAgent;
import com.cleversolutions.ads.mediation.NetworkInfo2;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import org.json.JSONException;

import java.util.Hashtable;

/**
 * Adapter of the Tapjoy network: connects the Tapjoy SDK and creates the Tapjoy agents.
 * <p>
 * The network settings give the SDK key as "sdkKey" and the placement names by format as
 * "interstitial" and "rewarded". A missing value throws KeyNotFoundException.
 */
public class TapjoyAdapter extends NetworkAgent implements TJConnectListener {

    public TapjoyAdapter() {
        super("Tapjoy");
    }

    @Override
    public void prepareSettings(NetworkInfo2 info) throws JSONException {
        setAppID(info.getNetworkSettings().getString("sdkKey"));
    }

    @Override
    public void initMain() {
        Tapjoy.connect(getContextService().getContext(), getAppID(), new Hashtable<>(), this);
    }

    @Override
    public void onConnectSuccess() {
        onInitialized(true, "");
    }

    @Override
    public void onConnectFailure() {
        onInitialized(false, "Connect failed");
    }

    @Override
    public String getVersionAndVerify() {
        return Tapjoy.getVersion();
    }

    @Override
    public String getRequiredVersion() {
        return "13.0.1";
    }

    @Override
    public AdAgent initInterstitial(NetworkInfo2 info) throws JSONException {
        return new TapjoyInterstitialAd(info.getNetworkSettings().getString("interstitial"));
    }

    @Override
    public AdAgent initRewarded(NetworkInfo2 info) throws JSONException {
        return new TapjoyInterstitialAd(info.getNetworkSettings().getString("rewarded"));
    }
}
