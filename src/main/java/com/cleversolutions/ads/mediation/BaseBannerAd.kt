/*
 * Tracks the size and view of a banner ad agent. setupLoad copies the manager's banner size into
 * adSize. The adSize setter maps its standard size to sizeType 0, 1 or 2 (banner, leaderboard,
 * medium rectangle) or -1, and the two layout-params getters turn these into pixels. isCached also
 * requires a non-null adView, and onCallback detaches that view from a given View's parent.
 */
package com.cleversolutions.ads.mediation

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.cleversolutions.ads.AdSize2
import com.cleversolutions.internal.mediation.AgentsManager
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseBannerAd(var refreshable: Boolean) : AdAgent() {

    constructor() : this(true)

    val destroyed = AtomicBoolean(false)

    /**
     * The adSize initializer does not run its setter, so this stays -1 until adSize is assigned,
     * for example by setupLoad.
     */
    var sizeType = -1
        private set
    var adSize = AdSize2.BANNER
        set(value) {
            field = value
            val kind = value.standardSize()
            sizeType = if (kind == AdSize2.BANNER) 0
            else if (kind == AdSize2.LEADERBOARD) 1
            else if (kind == AdSize2.MEDIUM_RECTANGLE) 2
            else -1
        }

    val createViewParams: ViewGroup.LayoutParams
        get() {
            return ViewGroup.LayoutParams(
                    adSize.widthPixels(context),
                    if (adSize.height > AdSize2.MEDIUM_RECTANGLE.height) AdSize2.MEDIUM_RECTANGLE.heightPixels(context) else adSize.heightPixels(context))
        }

    final override fun setupLoad(manager: AgentsManager, ecpm: Double, netInfo: NetworkInfo2) {
        super.setupLoad(manager, ecpm, netInfo)
        val size = manager.bannerSize
        if (size != null) adSize = size
    }

    val createRelativeLayoutParams: RelativeLayout.LayoutParams
        get() {
            // A known sizeType uses the exact standard size; -1 falls back to adSize as set.
            val size = when (sizeType) {
                0 -> AdSize2.BANNER
                1 -> AdSize2.LEADERBOARD
                2 -> AdSize2.MEDIUM_RECTANGLE
                else -> adSize
            }
            return RelativeLayout.LayoutParams(
                    size.widthPixels(context),
                    size.heightPixels(context))
        }

    abstract val adView: View?

    override fun onShow() {
    }

    override fun isCached(): Boolean {
        return super.isCached() && adView != null
    }

    open fun onResume() {
    }

    open fun onPauseAd() {
    }

    override fun onAdShown() {
    }

    override fun onCallback(target: Any) {
        if (target is View) {
            val parentView = target.parent as? ViewGroup
            if (parentView != null) {
                // This removes adView, not target, from target's parent; a target that is not a
                // View or has no ViewGroup parent is ignored.
                parentView.removeView(adView)
                logMessage("View removed from parent on Destroy")
            }
        }
    }

    open fun reload() {
        // The default reload only calls onShow, which is empty here.
        onShow()
    }

    final override fun notifyShowFailed(reason: String) {
        failWithDelay(reason, 0, -1.0f)
    }

    override fun postContentFinished() {
    }
}
