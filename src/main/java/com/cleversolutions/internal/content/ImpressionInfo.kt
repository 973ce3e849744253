package com.cleversolutions.internal.content

import android.content.Context
import com.cleversolutions.ads.Ad
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessage
import com.cleversolutions.internal.services.SdkCore
import kotlin.math.round

/**
 * Impression data with several parameters
 * that make it easy to track the performance of ads.
 */
internal class ImpressionInfo(
    ad: Ad,
    impressionPrice: Double,
    private val priceType: Int
) : Ad {

    private val adType: AdType = ad.getType()

    override fun getType(): AdType = adType

    override fun getPriceType(): Int = priceType

    override val networkName: String = ad.networkName

    override val placement: String = ad.placement

    override val extra: String = ad.extra

    override val isImpression: Boolean
        get() = true

    /**
     * Creative identifier associated with the agent.
     */
    val creativeId: String? = try {
        // Exceptions from the network while reading the creative ID are logged, and the ID becomes
        // null.
        ad.getCreativeIdentifier()
    } catch (e: Throwable) {
        ErrorLogger.log(e, LogMessage.build("[${ad.networkName}] Get creative ID failed", ": "), "CAS", e)
        null
    }

    override fun getCreativeIdentifier(): String? = creativeId

    private val creativeTitle: String = ""

    private val creativeFormat: String = ""

    override val priority: Int = ad.priority

    override val ecpm: Double = ad.ecpm

    /**
     * Revenue of this ad impression.
     */
    val revenue: Double =
        if (priceType == 2)
            /**
             * Type 2 carries no revenue. Otherwise revenue is impressionPrice times impressionRate,
             * rounded to 6 decimals: 0.00123456789 with a factor of 1.0 gives 0.001235.
             */
            0.0
        else
            round(impressionPrice * SdkCore.analytics.impressionRate * 1_000_000.0) / 1_000_000.0

    /**
     * Converts back to a price per thousand: an impressionPrice of 0.0025 gives a cpm of 2.5.
     */
    override val cpm: Double = impressionPrice * 1000.0

    /**
     * Records the revenue of this impression and reports it,
     * unless test mode is on or the network is unknown or LastPage.
     */
    fun sendImpression(context: Context?) {
        if (SdkCore.testMode != true && networkName.isNotEmpty() && networkName != "LastPage") {
            // Revenue is recorded only with a context, while tracking runs either way.
            if (context != null) {
                SdkCore.recordImpression(context, revenue)
            }
            SdkCore.analytics.trackImpression(this)
        }
    }
}
