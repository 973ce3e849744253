package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.BaseBannerAd
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.BackgroundExecutor
import com.cleversolutions.internal.RemoteConfig
import com.cleversolutions.internal.bidding.BidManager
import com.cleversolutions.internal.content.BannerContent
import com.cleversolutions.internal.impl.BannerInternal

/**
 * Banner mediation of one size. The bound views get the ready ads in turn, and a shown ad is
 * replaced by the next one after the banner refresh interval of [CAS.settings]. Its state is kept
 * on the background executor; the views are changed on the main thread.
 */
class BannerMediation(
    type: AdType,
    settings: RemoteConfig,
    weights: FloatArray,
    size: AdSize2
) : MediationController(type, settings, weights, size) {

    /**
     * The bound views that wait for an ad, in order.
     */
    private val views = ArrayList<BannerInternal>()

    /**
     * Shows the [content] of the [container] again or, with no content, gives the container the
     * next ready ad.
     */
    internal fun bindView(container: BannerInternal, content: BannerContent?) {
        if (content != null) {
            BackgroundExecutor.runMain { place(container, content) }
        } else {
            if (!views.contains(container)) views.add(container)
            showNext()
        }
    }

    fun withBannerSettings(settings: RemoteConfig, weights: FloatArray): BannerMediation =
        inherit(BannerMediation(adType, settings, weights, getAdSize()!!)).also {
            it.views.addAll(views)
            it.showNext()
        }

    /**
     * Moves to the [size]: the agents created from now on load ads of it.
     */
    fun updateSize(size: AdSize2) {
        setAdSize(size)
    }

    override fun onUnitUpdated(unit: MediationAgent, source: Int) {
        super.onUnitUpdated(unit, source)
        if (unit is BaseBannerAd && unit.isCached()) BackgroundExecutor.post { showNext() }
    }

    /** The views that waited while the format was disabled get the ready ads. */
    override fun onEnabled() {
        super.onEnabled()
        showNext()
    }

    /**
     * Gives the ready agents to the waiting views, none while the format is disabled. Each agent
     * is taken out of the waterfall, whose unit then creates a new one, or out of its won bid, so
     * the next load does not wait for this ad to be hidden.
     */
    private fun showNext() {
        while (views.isNotEmpty() && manager?.isEnabled(adType) != false) {
            val agent = getReadyAgent(false) as? BaseBannerAd ?: break
            val content = BannerContent(agent, this)
            (agent.manager as? MediationWaterfall)?.onAgentDetached(agent)
            (agent.manager as? BidManager)?.onAgentDetached(agent)
            val container = views.removeAt(0)
            content.callback = container.callback
            BackgroundExecutor.runMain {
                // Cleared on the main thread, after the waterfall has been told of the load
                content.setListener(null)
                place(container, content)
            }
        }
        if (views.isNotEmpty()) load()
    }

    /**
     * Shows the [content] in the [container] in place of its current content, which is released.
     * A hidden view keeps the content for its next show. A refused content is released, and a view
     * of this size then waits for the next ad.
     */
    private fun place(container: BannerInternal, content: BannerContent) {
        val shown = container.isShown
        if (shown && !content.attach(container)) {
            if (container.content === content) container.content = null
            content.detach()
            if (container.size == getAdSize()) BackgroundExecutor.post { bindView(container, null) }
            return
        }
        val old = container.content
        container.content = content
        if (old != null && old !== content) release(old)
        val interval = CAS.settings.bannerRefreshInterval
        if (shown && interval > 0) {
            BackgroundExecutor.postDelayed(interval * 1000L) {
                BackgroundExecutor.postMain {
                    if (container.content === content && container.isShown) {
                        content.trackImpression()
                        manager?.requestBanner(container, null)
                    }
                }
            }
        }
    }

    /**
     * Frees a content; a shown one first reports the impression that its network has not.
     */
    private fun release(content: BannerContent) {
        if (content.isShown()) {
            content.reportImpression()
            content.trackImpression()
        }
        content.detach()
    }
}
