package com.cleversolutions.ads

/**
 * Information about an ad: its format, network, price and impression data.
 */
interface Ad {

    /** Format of the ad. */
    fun getType(): AdType = AdType.None

    /** 2 means the impression carries no revenue. */
    fun getPriceType(): Int = 0

    /** Name of the ad network. */
    val networkName: String get() = ""

    /** Identifier of the ad unit in the network. */
    fun getIdentifier(): String = ""

    val placement: String get() = ""

    val extra: String get() = ""

    /** Priority of the network in the mediation. */
    val priority: Int get() = 0

    /** Creative identifier of the ad, or null if unknown. */
    fun getCreativeIdentifier(): String? = null

    /** Version of the network SDK. */
    fun getSdkVersion(): String = ""

    /** Count of impressions in the application's lifetime. */
    fun getImpressionDepth(): Int = 0

    /** Revenue of the application's lifetime in USD. */
    fun getLifetimeRevenue(): Double = 0.0

    val isImpression: Boolean get() = false

    /** Price per mille in USD. */
    val cpm: Double get() = bidPrice

    val ecpm: Double get() = cpm

    /** Price of the bid in USD, 0 when not a bid. */
    val bidPrice: Double get() = 0.0

    /** The ad is loaded and not failed. */
    fun isCached(): Boolean = false

    fun isAdReady(): Boolean = isCached()
}
