/*
 * Places one banner agent's view into a banner container, removes it again, and routes impressions
 * and clicks through the shared content flags. The constructor registers this content as the
 * agent's content listener. detach clears the callback at once, then clears both agent listeners
 * and disposes the agent on a background executor. attach triggers the first show.
 */
package com.cleversolutions.internal.content

import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.BaseBannerAd
import com.cleversolutions.basement.BackgroundExecutor
import com.cleversolutions.internal.impl.BannerInternal
import com.cleversolutions.internal.mediation.AgentListener
import com.cleversolutions.internal.mediation.MediationController

/**
 * Contains state of Ad to displayed by CAS Banner view.
 *
 * @param controller The creator of this content
 * @param agent The banner agent whose view is attached to the Banner View
 */
internal class BannerContent(
    val agent: BaseBannerAd,
    controller: MediationController
) : AdContent(controller, null) {

    init {
        agent.contentListener = this
    }

    fun setListener(listener: AgentListener?) {
        agent.loadListener = listener
    }

    fun isRefreshable(): Boolean = agent.refreshable

    fun isDestroyed(): Boolean = agent.destroyed.get()

    fun reportImpression() {
        reportImpressionOnce(agent)
    }

    fun trackImpression() {
        try {
            agent.onPauseAd()
        } catch (e: Throwable) {
            agent.reportError("Impression complete: $e")
        }
    }

    fun detach() {
        callback = null
        BackgroundExecutor.AsyncExecutor.execute {
            agent.loadListener = null
            agent.contentListener = null
            agent.disposeSafely()
        }
    }

    /**
     * Returns false when the agent has no view, when the sizes differ, or when adding the view
     * throws. If the view's parent is already the container, nothing changes and true is returned.
     */
    fun attach(container: BannerInternal): Boolean {
        val banner = agent.adView
        if (banner == null) {
            agent.reportError("Attached banner view are null")
            return false
        }
        if (container.size != agent.adSize) {
            agent.reportError("Size not match with required: ${container.size}")
            return false
        }
        // The old parent and all of the container's children are removed first, so the container
        // holds only this banner. Each removal failure is reported but does not stop the attach.
        if (banner.parent != container) {
            try {
                val parent = banner.parent
                if (parent is ViewGroup) {
                    parent.removeView(banner)
                }
            } catch (e: Throwable) {
                agent.reportError("Remove banner from parent: $e")
            }
            try {
                container.removeAllViewsInLayout()
            } catch (e: Throwable) {
                agent.reportError("Remove all child: $e")
            }
            try {
                banner.visibility = View.VISIBLE
                container.addView(banner)
                agent.reload()
                // A banner that was shown before and is attached again only logs, so show and the
                // TryShow event happen once per content.
                if (isShown()) {
                    agent.logMessage("Shown")
                } else {
                    show(agent)
                    reportEvent("TryShow", agent)
                }
            } catch (e: Throwable) {
                agent.reportError("Attach banner view: $e")
                container.onAttachFailed()
                return false
            }
        }
        return true
    }

    fun hide(container: BannerInternal) {
        val banner = agent.adView
        // A null view still runs the agent calls, while a view that is already GONE skips all of
        // this.
        if (banner == null || banner.visibility != View.GONE) {
            try {
                agent.notifyMessage("Hidden agent", true)
                agent.onResume()
            } catch (e: Throwable) {
                agent.reportError("Exception on pause: $e")
            }
            agent.adView?.visibility = View.GONE
            try {
                container.removeAllViewsInLayout()
            } catch (e: Throwable) {
                agent.reportError("Remove all child: $e")
            }
        }
    }

    /**
     * The impression is reported at most once, on this content's own agent, before the click event
     * and callback.
     */
    override fun onClick(agent: AdAgent) {
        reportImpressionOnce(this.agent)
        super.onClick(agent)
    }
}
