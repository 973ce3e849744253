package com.cleversolutions.ads

import android.content.Context
import kotlin.math.roundToInt

/**
 * Size of a banner in dp. An adaptive size resolves to the largest standard size that fits its
 * width; a full width size has no fixed width.
 */
class AdSize2(val width: Int, val height: Int, private val mode: Int = 0) {

    fun widthPixels(context: Context): Int = toPixels(context, width)

    fun heightPixels(context: Context): Int = toPixels(context, height)

    private fun toPixels(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density).roundToInt()

    fun isFullWidth(): Boolean = mode == MODE_FULL_WIDTH

    fun isAdaptive(): Boolean = mode == MODE_ANCHORED || mode == MODE_INLINE

    fun isAnchoredAdaptive(): Boolean = mode == MODE_ANCHORED

    fun isInlineAdaptive(): Boolean = mode == MODE_INLINE

    /**
     * The standard size this size resolves to, or null if none fits.
     */
    fun toFixedSize(): AdSize2? = when {
        isFixed(BANNER) -> BANNER
        isFixed(LEADERBOARD) -> LEADERBOARD
        isFixed(MEDIUM_RECTANGLE) -> MEDIUM_RECTANGLE
        !isAdaptive() -> null
        width >= LEADERBOARD.width -> LEADERBOARD
        width >= BANNER.width -> BANNER
        else -> null
    }

    /**
     * The standard size, or this size when it is not a standard one.
     */
    fun standardSize(): AdSize2 = toFixedSize() ?: this

    private fun isFixed(size: AdSize2) = mode == 0 && width == size.width && height == size.height

    override fun equals(other: Any?): Boolean =
        other is AdSize2 && other.width == width && other.height == height && other.mode == mode

    override fun hashCode(): Int = (width * 31 + height) * 31 + mode

    override fun toString(): String = "(${width}x$height)"

    companion object {
        private const val MODE_FULL_WIDTH = 1
        private const val MODE_ANCHORED = 2
        private const val MODE_INLINE = 3

        @JvmField
        val BANNER = AdSize2(320, 50)

        @JvmField
        val LEADERBOARD = AdSize2(728, 90)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize2(300, 250)
    }
}
