package com.cleversolutions.adapters;

import com.adcolony.sdk.AdColony;
import com.cleversolutions.adapters.adcolony.AdColonyBidding;
import com.cleversolutions.ads.AdSize2;
import com.cleversolutions.ads.bidding.BidAgent;
import com.cleversolutions.ads.mediation.MediationInfo;
import com.cleversolutions.ads.mediation.NetworkAgent;
import com.cleversolutions.ads.mediation.NetworkInfo2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Adapter of the AdColony network, which takes part in the mediation by bidding.
 * <p>
 * The network settings of a mediation unit give the AdColony ids:
 * <ul>
 * <li>"appId", "publisherId" and "sspId" (the SSP of the bid address);</li>
 * <li>the zone of each format: "banner", "interstitial" and "rewarded".</li>
 * </ul>
 * A missing app id or zone throws KeyNotFoundException. The SDK is configured as soon as the
 * settings are applied, since it collects no bid signals before.
 */
public final class AdColonyAdapter extends NetworkAgent {

    private static final String[] FORMATS = {"banner", "interstitial", "rewarded"};

    private String publisherId = "";
    private String sspId = "";
    private final List<String> zones = new ArrayList<>();

    public AdColonyAdapter() {
        super("AdColony");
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
        sspId = settings.optString("sspId", "");
        zones.clear();
        for (String format : FORMATS) {
            String zone = settings.optString(format, "");
            if (!zone.isEmpty()) zones.add(zone);
        }
    }

    @Override
    public void initMain() {
        String[] zoneIds = zones.toArray(new String[0]);
        if (AdColony.configure(getContextService().getContext(), getAppID(), zoneIds)) {
            onInitialized(true, "");
        } else {
            onInitialized(false, "Configure failed");
        }
    }

    @Override
    public String getVersionAndVerify() {
        return AdColony.getSDKVersion();
    }

    @Override
    public String getRequiredVersion() {
        return "4.8.0";
    }

    @Override
    public BidAgent initBidding(int type, NetworkInfo2 info, AdSize2 adSize) throws JSONException {
        String zoneId = info.getNetworkSettings().getFormatId(type);
        if (zoneId == null) return null;
        return new AdColonyBidding(type, info, zoneId, this, adSize);
    }

    public String getAppPublisherId() {
        return publisherId;
    }

    public String getSspId() {
        return sspId;
    }
}
