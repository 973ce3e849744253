package com.cleversolutions.adapters;

import com.cleversolutions.adapters.mytarget.MyTargetBidder;
import com.cleversolutions.ads.AdSize2;
import com.cleversolutions.ads.bidding.BidAgent;
import com.cleversolutions.ads.mediation.MediationInfo;
import com.cleversolutions.ads.mediation.NetworkAgent;
import com.cleversolutions.ads.mediation.NetworkInfo2;

import org.json.JSONException;

/**
 * Adapter of the myTarget network, which takes part in the mediation by bidding.
 * <p>
 * The network settings of a mediation unit give the myTarget ids:
 * <ul>
 * <li>"appId" and "sspId" (sent as the "pid" of the bid request);</li>
 * <li>the numeric slot id of each format: "banner", "interstitial" and "rewarded".</li>
 * </ul>
 * A missing app id or slot id throws KeyNotFoundException.
 */
public final class MyTargetAdapter extends NetworkAgent {

    private String sspId = "";

    public MyTargetAdapter() {
        super("MyTarget");
    }

    @Override
    public void prepareSettings(NetworkInfo2 info) throws JSONException {
        MediationInfo settings = info.getNetworkSettings();
        setAppID(settings.getString("appId"));
        sspId = settings.optString("sspId", "");
    }

    /**
     * Nothing to start: the bidder token and the ads are asked of the SDK by slot.
     */
    @Override
    public void initMain() {
        onInitialized(true, "");
    }

    @Override
    public String getVersionAndVerify() throws IllegalAccessException, NoSuchFieldException {
        return getConstValue("com.my.target.common.MyTargetVersion", "VERSION");
    }

    @Override
    public String getRequiredVersion() {
        return "5.16.5";
    }

    @Override
    public BidAgent initBidding(int type, NetworkInfo2 info, AdSize2 adSize) throws JSONException {
        String slot = info.getNetworkSettings().getFormatId(type);
        if (slot == null) return null;
        int slotId = Integer.parseInt(slot);
        return new MyTargetBidder(type, info, slotId, adSize, this);
    }

    public String getSspId() {
        return sspId;
    }
}
