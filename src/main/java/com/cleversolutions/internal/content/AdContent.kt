package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.internal.mediation.MediationController
import com.cleversolutions.internal.services.SdkCore

/**
 * Universal Ad content state and callback for all Ads types.
 *
 * @property controller Manager of Ad representation processes of display by all loaded Agents
 * @property callback Client that will receive callbacks when Ad is showed.
 */
abstract class AdContent(
    val controller: MediationController,
    var callback: AdCallback?
) {

    /**
     * Bit flags: 1 means shown, 2 means impression reported, 4 means closed.
     */
    private var flags: Int = 0

    fun isShown(): Boolean = (flags and 1) == 1

    fun isClosed(): Boolean = (flags and 4) == 4

    /**
     * After this the next show or reportImpressionOnce reports a new impression.
     */
    fun clearImpressionFlag() {
        flags = flags and 2.inv()
    }

    fun markClosed() {
        flags = flags or 4
    }

    /**
     * Call when an Ad is displayed to user for the first time.
     */
    fun show(agent: AdAgent) {
        if (isShown()) {
            return
        }
        flags = flags or 1
        // The agent cpm is a price per thousand, so a cpm of 2.5 gives 0.0025 for a single
        // impression.
        val info = ImpressionInfo(agent, agent.cpm / 1000.0, agent.getPriceType())
        val creativeId = info.creativeId
        if (creativeId != null) {
            agent.logMessage("Shown creative: $creativeId")
        } else {
            agent.logMessage("Shown")
        }
        val runner = CallbackRunner(callback)
        // If the agent is enabled or an impression was already reported, only onShown (code 5) is
        // sent. Otherwise the impression is reported here and code 7 sends onShown followed by
        // onImpression.
        if (agent.enabled || (flags and 2) == 2) {
            runner.dispatch(5, info)
        } else {
            flags = flags or 2
            agent.logMessage("Impression: ${SdkCore.decimalFormat.format(info.revenue)}")
            info.sendImpression(agent.context)
            runner.dispatch(7, info)
        }
    }

    fun reportImpressionOnce(agent: AdAgent) {
        if ((flags and 2) != 2) {
            reportImpressionWith(agent, agent.cpm / 1000.0, agent.getPriceType())
        }
    }

    open fun onClosed(agent: AdAgent) {
    }

    open fun onClick(agent: AdAgent) {
        agent.logMessage("Click")
        reportEvent("Click", agent)
        CallbackRunner(callback).dispatch(0, Unit)
    }

    open fun onError(agent: AdAgent, error: String) {
        // This replaces all flags with the shown and impression bits, clearing the closed bit.
        // Later show and impression calls then return early.
        flags = 3
    }

    fun reportImpressionWith(agent: AdAgent, impressionPrice: Double, priceType: Int) {
        if ((flags and 2) == 2) {
            return
        }
        flags = flags or 2
        val info = ImpressionInfo(agent, impressionPrice, priceType)
        agent.logMessage("Impression: ${SdkCore.decimalFormat.format(info.revenue)}")
        info.sendImpression(agent.context)
        val cb = callback
        // onImpression is sent only to callbacks that implement AdStatusHandler.
        if (cb is AdStatusHandler) {
            CallbackRunner(cb).dispatch(6, info)
        }
    }

    /**
     * Reports an event of the Ad representation unless test mode is on
     * or the network of the agent is unknown.
     *
     * @param event Tracking event.
     */
    protected fun reportEvent(event: String, agent: AdAgent) {
        if (SdkCore.testMode != true && agent.networkName.isNotEmpty()) {
            // Without a manager there is no tracking key, so the event is dropped.
            val manager = controller.manager ?: return
            SdkCore.analytics.reportAgentEvent(agent, event, manager.settings.trackingKey)
        }
    }
}
