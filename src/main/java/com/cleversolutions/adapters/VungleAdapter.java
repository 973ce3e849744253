package com.cleversolutions.adapters;

import com.cleversolutions.adapters.vungle.VungleBidder;
import com.cleversolutions.ads.AdSize2;
import com.cleversolutions.ads.bidding.BidAgent;
import com.cleversolutions.ads.mediation.MediationInfo;
import com.cleversolutions.ads.mediation.NetworkAgent;
import com.cleversolutions.ads.mediation.NetworkInfo2;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import org.json.JSONException;

/**
 * Adapter of the Vungle network, which takes part in the mediation by bidding.
 * <p>
 * The network settings of a mediation unit give the Vungle ids:
 * <ul>
 * <li>"appId", "publisherId" and "endPointId" (the last path segment of the bid address);</li>
 * <li>the placement of each format: "banner", "interstitial" and "rewarded".</li>
 * </ul>
 * A missing app id or placement throws KeyNotFoundException. The SDK is started with the app id
 * as soon as the settings are applied, since it gives no bid tokens before.
 */
public final class VungleAdapter extends NetworkAgent {

    private String publisherId = "";
    private String endPointId = "";

    public VungleAdapter() {
        super("Vungle");
    }

    @Override
    public boolean isEarlyInit() {
        return true;
    }

    @Override
    public void prepareSettings(NetworkInfo2 info) throws JSONException {
        MediationInfo settings = info.getNetworkSettings();
        setAppID(settings.getString("appId"));
        publisherId = settings.optString("publisherId", "");
        endPointId = settings.optString("endPointId", "");
    }

    @Override
    public void initMain() {
        Vungle.init(getAppID(), getContextService().getContext(), new InitCallback() {
            @Override
            public void onSuccess() {
                onInitialized(true, "");
            }

            @Override
            public void onError(VungleException e) {
                onInitialized(false, e.getLocalizedMessage());
            }
        });
    }

    @Override
    public String getVersionAndVerify() throws IllegalAccessException, NoSuchFieldException {
        return getConstValue("com.vungle.warren.BuildConfig", "VERSION_NAME");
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

    public String getPublisherId() {
        return publisherId;
    }

    public String getEndPointId() {
        return endPointId;
    }
}
