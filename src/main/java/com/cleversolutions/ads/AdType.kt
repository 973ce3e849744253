package com.cleversolutions.ads

/**
 * Ad formats. [value] is the bit of the format in a mask of enabled formats.
 */
enum class AdType(val value: Int) {
    Banner(1),
    Interstitial(2),
    Rewarded(4),
    Native(8),
    None(0);

    fun mask(): Int = value
}
