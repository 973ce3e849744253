/*
 * Builds a JSON bid request for one ad slot, posts it, checks the reply and holds a billing notice
 * URL until it is sent. prepareRequest writes an impression shaped by the ad size or ad type, then
 * app, device, regs, user and ext sections, before posting the body. onBidResponse rejects replies
 * without a bid ID. sendBid stores the notice URL for the final price, and sendPendingBid sends it
 * by GET and clears it. createAgent passes the slot to a per-format adapter, and getAdMarkup
 * returns the bid ID as the markup.
 */
package com.cleversolutions.adapters.mytarget;

import com.cleversolutions.adapters.MyTargetAdapter;
import com.cleversolutions.ads.bidding.BidError;
import com.cleversolutions.ads.bidding.BidInfo;
import com.cleversolutions.ads.bidding.BidAgent;
import com.cleversolutions.ads.bidding.BidListener;
import com.cleversolutions.ads.bidding.BidRequest;
import com.cleversolutions.ads.AdSize2;
import com.cleversolutions.ads.mediation.AdAgent;
import com.cleversolutions.ads.mediation.NetworkInfo2;

import java.util.UUID;

import kotlin.NotImplementedError;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class MyTargetBidder extends BidAgent {

    private final MyTargetAdapter adapter;
    private final int slotId;
    /**
     * Set by sendBid and cleared by prepareRequest and sendPendingBid, so each stored URL is sent
     * at most once.
     */
    private String billingNoticeUrl;
    private final AdSize2 adSize;

    public MyTargetBidder(
            int adType,
            NetworkInfo2 data,
            int slotId,
            AdSize2 adSize,
            MyTargetAdapter adapter) {
        super(adType, data);
        this.slotId = slotId;
        this.adSize = adSize;
        this.adapter = adapter;
    }

    /**
     * Ad types 1, 2 and 4 map to the banner, interstitial and video adapters. Any other type
     * throws NotImplementedError.
     */
    @Override
    public AdAgent createAgent() {
        switch (getAdType()) {
            case 1:
                return new MyTargetBannerAdapter(slotId, this);
            case 2:
                return new MyTargetInterstitialAdapter(slotId, this);
            case 4:
                return new MyTargetVideoAdapter(slotId, this);
            default:
                throw new NotImplementedError();
        }
    }

    @Override
    public void sendBid(double priceUSD, BidListener listener) {
        // The notice URL depends on the final price; with no parsed response it becomes null, so a
        // later sendPendingBid sends nothing.
        BidInfo bidInfo = getBidResponse();
        billingNoticeUrl = bidInfo == null ? null : bidInfo.billingNoticeUrl(priceUSD);
        super.sendBid(priceUSD, listener);
    }

    @Override
    public void prepareRequest(final BidRequest request) throws JSONException {
        // Returns before any auction state changes; the failure is reported through onError rather
        // than thrown.
        if (!request.hasIpAddress()) {
            onError("Ip Address can not be null");
            return;
        }
        // The returned value is sent unchanged as user.ext.buyeruid.
        String buyerUid = com.my.target.common.d.a(request.getContext());

        // Drops any notice URL left from an earlier auction so that sendPendingBid cannot send it
        // once a new request has started.
        billingNoticeUrl = null;

        // One random auction ID serves as the request id, the impression id and the companion ad
        // id.
        String id = UUID.randomUUID().toString();
        setAuctionId(id);

        JSONStringer body = new JSONStringer();
        {
            body.object();
            {
                body.key("id").value(getAuctionId()).key("imp").array();
                {
                    body.object();
                    {
                        body.key("id").value(getAuctionId()).key("tagid")
                                .value(String.valueOf(slotId)).key("displaymanager").value("myTarget")
                                .key("displaymanagerver").value("5.16.5");

                        request.writeImp(body);

                        // A known height selects one of three fixed banner sizes and writes no
                        // video object; without a size, a video object is written, plus a banner
                        // object and instl flag for ad type 2.
                        Integer height = adSize == null ? null : adSize.getHeight();
                        if (height != null) {
                            body.key("banner").object();
                            {
                                // Heights are bucketed by threshold: for example, 300 gives
                                // 300x250, 100 gives 728x90, and 60 or 0 gives 320x50.
                                if (height > 249) {
                                    body.key("h").value(250L).key("w").value(300L);
                                } else if (height > 89) {
                                    body.key("h").value(90L).key("w").value(728L);
                                } else {
                                    body.key("h").value(50L).key("w").value(320L);
                                }

                                body.endObject();
                            }
                        } else {
                            if (getAdType() == 2) {
                                body.key("banner").object();
                                {
                                    body.key("pos").value(7L);

                                    request.writeAdFormat(body);

                                    body.endObject();
                                }

                                // instl is written only for ad type 2, after its banner object and
                                // before the video object.
                                body.key("instl").value(1L);
                            }

                            body.key("video").object();
                            {
                                request.writeAdFormat(body);

                                body.key("mimes").array();
                                {
                                    body.value("video/mp4");

                                    body.endArray();
                                }

                                body.key("minduration").value(5L).key("maxduration")
                                        .value(60L).key("companiontype").value(1L);

                                body.key("protocols").array();
                                {
                                    body.value(3L).value(4L);
                                    body.endArray();
                                }

                                // skip is 0 for ad type 4 and 1 for the other types that reach
                                // this branch.
                                body.key("skip").value(getAdType() == 4 ? 0L : 1L).key("pos")
                                        .value(7L);

                                body.key("companionad").array();
                                {

                                    body.object();
                                    {
                                        body.key("id").value(getAuctionId()).key("btype")
                                                .array();
                                        {
                                            body.value(4L);

                                            body.endArray();
                                        }
                                        body.key("pos").value(4L);
                                        body.endObject();
                                    }

                                    body.endArray();
                                }
                                body.endObject();
                            }
                        }

                        body.endObject();
                    }
                    body.endArray();
                }

                body.key("app").object();
                {
                    body.key("id").value(adapter.getAppID());

                    request.writeApp(body);

                    body.endObject();
                }

                body.key("device").object();
                request.writeDevice(body);
                body.endObject();

                body.key("regs").object();
                request.writeRegs(body);
                body.endObject();

                // writeUser may add further user fields after the ext object is closed.
                body.key("user").object();
                {
                    body.key("id").value(request.getUserId());

                    body.key("ext").object();
                    {
                        body.key("buyeruid").value(buyerUid);

                        body.endObject();
                    }

                    request.writeUser(body);

                    body.endObject();
                }

                body.key("ext").object();
                {
                    body.key("pid").value(adapter.getSspId());

                    body.endObject();
                }

                // Top-level fields from the request are added last; JSONStringer throws
                // JSONException if objects and arrays are left unbalanced.
                request.writeRoot(body);

                body.endObject();
            }
        }

        String bodyText = body.toString();
        sendPostRequest("https://ad.mail.ru/api/bid", bodyText);
    }

    @Override
    public void onBidResponse(JSONObject response) {
        // The parsed result is read back through getBidResponse on the next line, so parsing has
        // to come first.
        parseBidResponse(response);

        BidInfo bidResponse = getBidResponse();
        // A missing response and a null or empty bid ID both end as a bid error with code 0, so
        // super.onBidResponse only runs when there is a usable bid ID.
        if ((bidResponse != null ? bidResponse.getBidId() : null) == null || ((bidResponse != null ? bidResponse.getBidId() : null).length() == 0)) {
            onBidError(new BidError(0, "Bid ID is empty", response));
            return;
        }

        super.onBidResponse(response);
    }

    public final void sendPendingBid() {
        // The field is read into a local and cleared before the GET, so a second call sends
        // nothing.
        String pendingUrl = billingNoticeUrl;
        if (pendingUrl != null) {
            billingNoticeUrl = null;
            sendGetRequest(pendingUrl, null);
        }
    }

    @Override
    public String getAdMarkup() {
        // Returns null when no response has been parsed.
        BidInfo bidInfo = getBidResponse();
        return bidInfo == null ? null : bidInfo.getBidId();
    }

}
