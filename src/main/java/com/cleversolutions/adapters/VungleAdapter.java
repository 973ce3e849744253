package com.cleversolutions.adapters;

import com.cleversolutions.adapters.vungle.VungleBidder;
import com.cleversolutions.ads.AdSize2;
import com.cleversolutions.ads.bidding.BidAgent;
import com.cleversolutions.ads.mediation.MediationInfo;
import com.cleversolutions.ads.mediation.NetworkAgent;
import com.cleversolutions.ads.mediation.NetworkInfo2;

import org.json.JSONException;

/**
 * Adapter of the Vungle network, which takes part in the mediation by bidding.
 * <p>
 * The network settings of a mediation unit give the Vungle ids:
 * <ul>
 * <li>"appId", "publisherId" and "endPointId" (the last path segment of the bid address);</li>
 * <li>the placement of each format: "banner", "interstitial" and "rewarded".</li>
 * </ul>
 * A missing app id or placement throws KeyNotFoundException.
 */
public final class VungleAdapter extends NetworkAgent {

    private String publisherId = "";
    private String endPointId = "";

    public VungleAdapter() {
        super("Vungle");
    }

    @Override
    public void prepareSettings(NetworkInfo2 info) throws JSONException {
        MediationInfo settings = info.getNetworkSettings();
        setAppID(settings.getString("appId"));
        publisherId = settings.optString("publisherId", "");
        endPointId = settings.optString("endPointId", "");
    }

    /**
     * Nothing to start: the bid tokens and the ads are asked of the SDK by placement.
     */
    @Override
    public void initMain() {
        onInitialized(true, "");
    }

    @Override
    public String getVersionAndVerify() {
        return getRequiredVersion();
    }

    @Override
    public String getRequiredVersion() {
        return "6.12.1";
    }

    @Override
    public BidAgent initBidding(int type, NetworkInfo2 info, AdSize2 adSize) throws JSONException {
        String placementId = info.getNetworkSettings().getFormatId(type);
        if (placementId == null) return null;
        return new VungleBidder(type, info, placementId, this);
    }

    public String getPublisherId$com_cleveradssolutions_vungle() {
        return publisherId;
    }

    public String getEndPointId$com_cleveradssolutions_vungle() {
        return endPointId;
    }
}
