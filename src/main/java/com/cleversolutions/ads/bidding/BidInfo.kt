package com.cleversolutions.ads.bidding

import org.json.JSONObject

/**
 * The winning bid of an OpenRTB response.
 *
 * @param bid the bid object with its notice URLs: "nurl" (win), "burl" (billing), "lurl" (loss).
 */
class BidInfo(
    private val bid: JSONObject,
    val seat: String,
    val bidId: String,
    val currency: String,
    val price: Double,
    val adMarkup: String
) {
    /** The win notice URL for the clearing [price], or null if the bid has none. */
    fun winNoticeUrl(price: Double): String? = noticeUrl("nurl", price, null)

    /** The billing notice URL for the clearing [price], or null if the bid has none. */
    fun billingNoticeUrl(price: Double): String? = noticeUrl("burl", price, null)

    /** The loss notice URL with the OpenRTB loss reason [lossReason], or null if the bid has none. */
    fun lossNoticeUrl(lossReason: Int, aucPrice: Double): String? = noticeUrl("lurl", aucPrice, lossReason)

    private fun noticeUrl(key: String, price: Double, loss: Int?): String? {
        val url = bid.optString(key)
        if (url.isEmpty()) return null
        var result = url.replace("\${AUCTION_PRICE}", price.toString())
            .replace("\${AUCTION_ID}", bidId)
            .replace("\${AUCTION_BID_ID}", bid.optString("id"))
            .replace("\${AUCTION_IMP_ID}", bid.optString("impid"))
            .replace("\${AUCTION_SEAT_ID}", seat)
            .replace("\${AUCTION_CURRENCY}", currency)
        if (loss != null) result = result.replace("\${AUCTION_LOSS}", loss.toString())
        return result
    }
}
