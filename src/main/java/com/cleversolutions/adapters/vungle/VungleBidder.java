/*
 * Builds an OpenRTB-style bid request for a Vungle placement and sends it, then creates the ad
 * agent once a bid has been won. prepareRequest first checks the network and the SDK bid token. It
 * then writes the request JSON with the base request adding the imp, app, device, regs, user and
 * root fields, and posts it to an endpoint chosen by the adapter. onBidResponse parses the reply
 * before the base handling. createAgent later uses the won ad markup.
 */
package com.cleversolutions.adapters.vungle;

import android.util.DisplayMetrics;

import com.cleversolutions.adapters.VungleAdapter;
import com.cleversolutions.ads.bidding.BidAgent;
import com.cleversolutions.ads.bidding.BidError;
import com.cleversolutions.ads.bidding.BidRequest;
import com.cleversolutions.ads.mediation.AdAgent;
import com.cleversolutions.ads.mediation.NetworkInfo2;
import com.cleversolutions.basement.BackgroundExecutor.AsyncExecutor;
import com.vungle.warren.Vungle;

import java.util.Objects;
import java.util.UUID;

import kotlin.NotImplementedError;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class VungleBidder extends BidAgent {
    
    private final String placementId;
    private final VungleAdapter adapter;
    
    public VungleBidder(int type, NetworkInfo2 data, String placementId, VungleAdapter adapter) {
        super(type, data);
        this.placementId = placementId;
        this.adapter = adapter;
    }
    
    @Override
    public AdAgent createAgent() {
        String adMarkup = getAdMarkup();
        // createAgent is valid only after a bid response has supplied markup; a null markup throws
        // here.
        Objects.requireNonNull(adMarkup);
        // 1 - banner, 2 - interstitial, 4 - rewarded
        switch (getAdType()) {
            case 1:
                return new VungleBannerAd(placementId, adMarkup);
            case 2:
            case 4:
                return new VungleInterstitialAd(placementId, adMarkup);
            default:
                throw new NotImplementedError();
        }
    }

    @Override
    public void prepareRequest(BidRequest request) throws JSONException {
        if (!AsyncExecutor.isNetworkConnected()) {
            // With no network the bid fails with BidError code 2 before any token is requested.
            onBidError(new BidError(2, "Not connection"));
            return;
        }
        String bidToken = Vungle.getAvailableBidTokens(request.getContext(), placementId, 0);
        // A null or empty token and a token shorter than 10 characters are told apart; for
        // example, a 9-character token gives "Bid token is invalid".
        if (bidToken == null || bidToken.length() == 0) {
            onError("Bid token is empty");
            return;
        } else if (bidToken.length() < 10) {
            onError("Bid token is invalid");
            return;
        }
        // A new UUID is made for each request and serves as both the request id and the single imp
        // id.
        String auctionId = UUID.randomUUID().toString();
        setAuctionId(auctionId);
        JSONStringer body = new JSONStringer();
        body.object();
        body.key("id").value(getAuctionId());
        body.key("imp").array();
        // JSONStringer.object returns the same stringer, so imp and body write to one stream, and
        // every object and endObject call below must stay balanced in this exact order.
        JSONStringer imp = body.object();
        imp.key("id").value(getAuctionId());
        imp.key("tagid").value(placementId);
        imp.key("displaymanager").value("Vungle");
        imp.key("displaymanagerver").value(adapter.getRequiredVersion());
        // The base request writes its own imp fields between displaymanagerver and ext.
        request.writeImp(body);
        imp.key("ext").object();
        body.key("vungle").object();
        body.key("bid_token").value(bidToken);
        body.endObject();
        // These two calls close the vungle object and then ext, which hold only the bid token.
        body.endObject();
        DisplayMetrics display = request.getContext().getResources().getDisplayMetrics();
        // Ad type 2 is described as a full-screen banner with instl set to 1; every other type,
        // rewarded included, is described by a video object.
        if (getAdType() == 2) {
            imp.key("instl").value(1L);
            imp.key("banner").object();
            // Width and height are the screen's size in pixels, not in dp.
            body.key("w").value(display.widthPixels);
            body.key("h").value(display.heightPixels);
            body.key("pos").value(7L);
            body.key("topframe").value(1L);
            body.key("ext").object();
            body.key("placementtype").value("interstitial");
            body.key("playableonly").value(false);
            body.key("allowscustomclosebutton").value(false);
            body.endObject();
            body.key("btype").array();
            body.value(4L);
            body.endArray();
            body.key("battr").array();
            body.value(1L);
            body.value(2L);
            body.endArray();
        } else {
            imp.key("video").object();
            body.key("w").value(display.widthPixels);
            body.key("h").value(display.heightPixels);
            body.key("mimes").array();
            body.value("video/mp4");
            body.endArray();
            body.key("protocols").array();
            body.value(2L);
            body.value(5L);
            body.endArray();
            body.key("skip").value(1L);
            body.key("skipmin").value(6L);
            body.key("skipafter").value(5L);
            body.key("minduration").value(0L);
            body.key("maxduration").value(60L);
            body.key("linearity").value(1L);
            body.key("minbitrate").value(250L);
            body.key("maxbitrate").value(9999);
            body.key("boxingallowed").value(1L);
            body.key("playbackmethod").array();
            body.value(1L);
            body.value(2L);
            body.value(3L);
            body.value(4L);
            body.endArray();
            body.key("delivery").array();
            body.value(2L);
            body.endArray();
            body.key("pos").value(7L);
        }
        // Closes the banner or video object, then the imp entry, then the imp array.
        body.endObject();
        imp.endObject();
        body.endArray();
        body.key("app").object();
        body.key("id").value(adapter.getAppID());
        body.key("publisher").object();
        body.key("id").value(adapter.getPublisherId());
        body.endObject();
        request.writeApp(body);
        body.endObject();
        body.key("device").object();
        request.writeDevice(body);
        body.endObject();
        body.key("regs").object();
        request.writeRegs(body);
        body.endObject();
        body.key("user").object();
        request.writeUser(body);
        body.endObject();
        // In OpenRTB, an at value of 1 asks for a first-price auction.
        body.key("at").value(1L);
        request.writeRoot(body);
        body.endObject();
        String url = "https://rtb.ads.vungle.com/bid/t/" + adapter.getEndPointId();
        String jsonBody = body.toString();
        sendPostRequest(url, jsonBody);
    }

    @Override
    public void onBidResponse(JSONObject response) {
        // The response is parsed here before the base class handles it.
        parseBidResponse(response);
        super.onBidResponse(response);
    }

}
