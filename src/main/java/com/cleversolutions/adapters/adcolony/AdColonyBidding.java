/*
 * Runs one bidding round for an AdColony zone. prepareRequest first checks for an IP address, then
 * passes a callback to a_2.a, and either outcome of that callback moves the work to a background
 * executor. There buildBidRequest writes an OpenRTB-style JSON body and posts it. Every failure on
 * that path ends in onError: a missing IP, empty signals, or any throwable while building. On a
 * response, parseBidResponse runs before the inherited handling, and createAgent later turns the
 * ad type and stored markup into a banner or full-screen agent for the same zone.
 */
package com.cleversolutions.adapters.adcolony;

import com.cleversolutions.adapters.AdColonyAdapter;
import com.cleversolutions.ads.AdSize2;
import com.cleversolutions.ads.bidding.BidAgent;
import com.cleversolutions.ads.bidding.BidRequest;
import com.cleversolutions.ads.mediation.AdAgent;
import com.cleversolutions.ads.mediation.NetworkInfo2;
import com.cleversolutions.basement.BackgroundExecutor;

import java.util.UUID;

import kotlin.NotImplementedError;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class AdColonyBidding extends BidAgent {

    /**
     * Sent both as tagid and as adc_zone_id in the request, and passed to whichever agent
     * createAgent builds.
     */
    private final String zoneId;
    private final AdColonyAdapter adapter;
    private final AdSize2 adSize;

    public AdColonyBidding(int adType, NetworkInfo2 data, String zoneId, AdColonyAdapter adapter, AdSize2 adSize) {
        super(adType, data);
        this.zoneId = zoneId;
        this.adapter = adapter;
        this.adSize = adSize;
    }

    private void runBidRequest(final BidRequest request, final String signals) {
        // Building and sending run off the calling thread. The lambda goes through
        // runBidRequestSafely so that a throw on the executor still reaches onError.
        BackgroundExecutor.AsyncExecutor.execute(() -> runBidRequestSafely(this, request, signals));
    }

    /**
     * Catches Throwable, not only JSONException, so any failure inside buildBidRequest becomes an
     * onError call. The message is the localized one, or "Request failed" when that is null.
     */
    private static void runBidRequestSafely(AdColonyBidding agent, BidRequest request, String signals) {
        try {
            agent.buildBidRequest(request, signals);
        } catch (Throwable t) {
            String message = t.getLocalizedMessage();
            if (message == null) message = "Request failed";
            agent.onError(message);
        }
    }

    private void buildBidRequest(BidRequest request, String signals) throws JSONException {
        // Null arrives from the onFailure path in prepareRequest. Both null and empty signals stop
        // here, before an auction id is set.
        if (signals == null || signals.length() == 0) {
            onError("Collect signals failed");
            return;
        }
        // Each request gets a fresh random UUID, which is reused as the request id and as the id
        // of its single imp.
        setAuctionId(UUID.randomUUID().toString());

        // Prepare Body
        JSONStringer body = new JSONStringer();
        // JSONStringer's object, array, key and value calls return the same stringer, so root,
        // imps, imp and the other locals all write into body. The JSON nesting therefore comes
        // only from the order of calls, and each opening call needs its matching end call.
        final JSONStringer root = body.object();
        root.key("id").value(getAuctionId());

        // Imps Array
        final JSONStringer imps = root.key("imp");
        JSONStringer impsArray = imps.array();
        final JSONStringer imp = impsArray.object();
        imp.key("id").value(getAuctionId());
        imp.key("tagid").value(zoneId);

        // Media Info
        imp.key("displaymanager").value("AdColony");
        imp.key("displaymanagerver").value(com.adcolony.sdk.a_2.f());
        // writeImp adds its fields into the imp object that is still open here, ahead of ext and
        // the format object.
        request.writeImp(body);

        // Imp Ext
        final JSONStringer ext = imp.key("ext");
        JSONStringer extObject = ext.object();
        extObject.key("adc_data").value(signals);
        extObject.key("adc_zone_id").value(zoneId);
        extObject.key("adc_app_id").value(adapter.getAppID());
        ext.endObject();

        // A null adSize, or a null height, selects the full-screen video impression instead of a
        // banner.
        Integer height = adSize != null ? adSize.getHeight() : null;
        // In this branch instl is 1 only for ad type 2. Other types, such as 4 in createAgent,
        // send 0.
        if (height == null) {
            // Full screen
            imp.key("instl").value(getAdType() == 2 ? 1L : 0L);

            // Video object
            final JSONStringer video = imp.key("video");
            JSONStringer videoObject = video.object();
            // writeAdFormat writes inside the open video object, before mimes and the fixed video
            // fields.
            request.writeAdFormat(body);

            // Mimes Array
            final JSONStringer mimes = videoObject.key("mimes");
            JSONStringer mimeArray = mimes.array();
            mimeArray.value("video/mp4");
            mimes.endArray();

            // Other fields
            videoObject.key("skip").value(1L); // Skippable
            videoObject.key("skipmin").value(6L); // Only videos longer than this can be skipped
            videoObject.key("skipafter").value(5L); // Seconds before skipping is enabled
            videoObject.key("minduration").value(0L); // Minimum length of the video
            videoObject.key("maxduration").value(60L); // Maximum length of the video
            videoObject.key("linearity").value(1L); // 1 for linear (in-stream)
            video.endObject();
        } else {
            // Not full screen. A banner.
            final JSONStringer banner = imp.key("banner");
            JSONStringer bannerObject = banner.object();

            // Picks the largest fixed size whose height fits. A height of 250 or more gives
            // 300x250, 120 gives 728x90, and 89 or less, for example 50, gives 320x50.
            if (height > 249) {
                // if it fits 250 height
                bannerObject.key("h").value(250);
                bannerObject.key("w").value(300);
            } else if (height > 89) {
                // if it at least fits 90 height
                bannerObject.key("h").value(90);
                bannerObject.key("w").value(728);
            } else {
                // if smaller height
                bannerObject.key("h").value(50);
                bannerObject.key("w").value(320);
            }

            // Mimes Array
            final JSONStringer mimes = bannerObject.key("mimes");
            JSONStringer mimeArray = mimes.array();
            mimeArray.value("text/html");
            mimeArray.value("text/javascript");
            mimeArray.value("image/gif");
            mimeArray.value("image/png");
            mimeArray.value("image/jpeg");
            mimes.endArray();

            banner.endObject();
        }
        // Closes the single imp object and then the imp array, so one impression is sent per
        // request.
        impsArray.endObject();
        imps.endArray();

        // App Section
        final JSONStringer app = root.key("app");
        JSONStringer appObject = app.object();
        appObject.key("id").value(adapter.getAppID());
        // Publisher
        final JSONStringer publisher = appObject.key("publisher");
        JSONStringer publisherObject = publisher.object();
        publisherObject.key("id").value(adapter.getAppPublisherId());
        publisher.endObject();
        // writeApp appends after the publisher object while app is still open.
        request.writeApp(body);
        app.endObject();

        // Device section
        final JSONStringer dev = root.key("device");
        dev.object();
        request.writeDevice(body);
        dev.endObject();

        // Regs Section
        final JSONStringer regs = root.key("regs");
        regs.object();
        request.writeRegs(body);
        regs.endObject();

        // User info
        final JSONStringer user = root.key("user");
        user.object();
        request.writeUser(body);
        user.endObject();

        // Bidder parameters
        root.key("at").value(2L);
        request.writeRoot(body);
        body.endObject();

        // Request Server
        String address = "https://rtb.adcolony.com/bid_request?ssp_id=" + adapter.getSspId();
        // Posts to the bid endpoint with the adapter's SSP id as the ssp_id query parameter.
        // body.toString() is complete only after the root endObject above.
        sendPostRequest(address, body.toString());
    }

    @Override
    public AdAgent createAgent() {
        // Type 1 gives a banner agent, 2 a full-screen agent with false, and 4 one with true. Null
        // markup becomes an empty string, and any other type throws NotImplementedError.
        switch (getAdType()) {
            case 1:
                String adMarkup = getAdMarkup();
                if (adMarkup == null) adMarkup = "";
                return new AdColonyBannerAgent(zoneId, adMarkup);

            case 2:
                adMarkup = getAdMarkup();
                if (adMarkup == null) adMarkup = "";
                return new AdColonyFullScreenAgent(zoneId, false, adMarkup);

            case 4:
                adMarkup = getAdMarkup();
                if (adMarkup == null) adMarkup = "";
                return new AdColonyFullScreenAgent(zoneId, true, adMarkup);
            default:
                throw new NotImplementedError();
        }
    }

    @Override
    public void prepareRequest(BidRequest request) {
        // Without an IP address the round fails at once and no signals are collected.
        if (!request.hasIpAddress()) {
            onError("Ip Address can not be empty");
            return;
        }

        // Both outcomes go on to runBidRequest. onFailure passes null, which buildBidRequest
        // reports as "Collect signals failed".
        com.adcolony.sdk.a_2.a(new com.adcolony.sdk.n() {
            @Override
            public void onFailure() {
                runBidRequest(request, null);
            }

            @Override
            public void onSuccess(String signals) {
                runBidRequest(request, signals);
            }
        });
    }

    @Override
    public void onBidResponse(JSONObject response) {
        parseBidResponse(response);
        super.onBidResponse(response);
    }
}
