package com.cleversolutions.internal.bidding

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BidAgent
import com.cleversolutions.ads.bidding.BidError
import com.cleversolutions.ads.bidding.BidListener
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.BackgroundExecutor
import com.cleversolutions.internal.mediation.AgentsManager
import com.cleversolutions.internal.mediation.MediationController
import com.cleversolutions.internal.mediation.NetworkVersion
import com.cleversolutions.internal.services.SdkCore
import org.json.JSONObject

/**
 * Runs the auction of the bid units of a controller: each unit sends its bid request, and once
 * all have answered the highest bid wins, its win notice is sent and its agent is loaded. The
 * other bids send their loss notice and are dropped. The state is kept on the background
 * executor.
 */
class BidManager(
    private val controller: MediationController,
    val bidUnits: Array<BidAgent>
) : AgentsManager {

    /** The units whose bid request is in flight. */
    private val requests = HashSet<BidAgent>()

    /** The unit that won the last auction, while its agent loads or waits to be shown. */
    @Volatile
    private var winner: BidAgent? = null
    private val loadTracker = NetworkVersion()

    private val tag: String
        get() = controller.logTag + " Bidding"

    override val type: AdType
        get() = controller.adType

    override val context: Context
        get() = controller.context

    override val bannerSize: AdSize2?
        get() = controller.getAdSize()

    /** No bid request, nor the load of the won agent, is in flight. */
    fun isBiddingFinished(): Boolean =
        requests.isEmpty() && winner?.loadedAgent?.let { loadTracker.isTracked(it) } != true

    /**
     * Sends the bid request of each unit that may retry, unless an auction is running or the won
     * agent is loading or ready. A bid whose agent was shown is dropped first.
     */
    fun startRequest() = BackgroundExecutor.execute {
        if (!isBiddingFinished() || getReadyAgent() != null) return@execute
        winner = null
        for (unit in bidUnits) {
            if (!unit.canRetry()) continue
            unit.clearBid()
            unit.loadedAgent = null
            unit.manager = this
            requests.add(unit)
            unit.startLoading()
            logMessage("Begin request", unit, true)
            try {
                unit.prepareRequest(BidRequest(context, BidAgent.getEcpm(unit.networkName, unit.adType)))
            } catch (e: Throwable) {
                unit.failWithCode(e.toString(), 0, -1L)
            }
        }
    }

    /** Drops every bid and agent, when the controller is replaced. */
    fun reset() {
        loadTracker.stop()
        requests.clear()
        winner = null
        for (unit in bidUnits) {
            unit.manager = null
            unit.loadedAgent?.let {
                it.loadListener = null
                it.disposeSafely()
            }
            unit.loadedAgent = null
        }
    }

    /**
     * A won agent that is ready but not shown sends the loss notice of its bid and is dropped
     * when the bid has expired.
     */
    fun releaseExpired() {
        for (unit in bidUnits) {
            if (unit.loadedAgent?.isCached() == true) unit.onBidExpired(LOSS_EXPIRED, unit.bidPrice)
        }
        if (winner?.loadedAgent == null) winner = null
    }

    fun getReadyAgent(): AdAgent? = winner?.loadedAgent?.takeIf { it.isCached() }

    /** The price of the ready won agent, or 0. */
    fun getReadyPrice(): Double = getReadyAgent()?.cpm ?: 0.0

    /** The won [agent] is placed in a view: the next load starts a new auction. */
    fun onAgentDetached(agent: AdAgent) {
        val unit = bidUnits.firstOrNull { it.loadedAgent === agent } ?: return
        unit.loadedAgent = null
        if (winner === unit) winner = null
    }

    /** A unit got its bid, or the agent of its won bid is loaded. */
    fun onAgentReady(agent: BidAgent) {
        BackgroundExecutor.post {
            if (requests.remove(agent)) {
                logMessage("Bid ${agent.bidPrice}", agent, true)
                if (requests.isEmpty()) finishAuction()
            } else if (agent === winner) {
                loadTracker.stop()
                controller.notifyLoaded()
            }
        }
    }

    /** A unit got no bid, or the agent of its won bid failed to load. */
    fun onAgentFailed(agent: BidAgent) {
        BackgroundExecutor.post {
            if (requests.remove(agent)) {
                if (requests.isEmpty()) finishAuction()
            } else if (agent === winner) {
                loadTracker.stop()
                winner = null
                controller.notifyFailed()
            }
        }
    }

    private fun finishAuction() {
        var best: BidAgent? = null
        for (unit in bidUnits) {
            if (unit.isAdReady() && (best == null || unit.bidPrice > best.bidPrice)) best = unit
        }
        if (best == null) {
            controller.notifyFailed()
            return
        }
        for (unit in bidUnits) {
            if (unit !== best && unit.isAdReady()) unit.onBidExpired(LOSS_TO_HIGHER_BID, best.bidPrice)
        }
        winner = best
        best.sendBid(best.bidPrice, WinNotice(best))
        try {
            val agent = checkNotNull(best.createAgent()) { "No agent for the bid" }
            best.attachAgent(agent, this)
            best.bindAgent(agent)
            loadTracker.start(agent)
        } catch (e: Throwable) {
            best.failWithCode(e.toString(), 0, -1L)
        }
    }

    override fun onUnitUpdated(unit: MediationAgent) {
        controller.onUnitUpdated(unit, 1)
    }

    override fun logMessage(message: String, unit: MediationAgent, verbose: Boolean) {
        if (SdkCore.isDebugMode) {
            Log.println(
                if (verbose) Log.VERBOSE else Log.DEBUG,
                "CAS",
                tag + " [" + unit.getIdentifier() + "] " + message
            )
        }
    }

    override fun logError(message: String, unit: MediationAgent) {
        Log.println(Log.WARN, "CAS", tag + " [" + unit.getIdentifier() + "] " + message)
    }

    private inner class WinNotice(private val unit: BidAgent) : BidListener {
        override fun onBidResponse(response: JSONObject) = logMessage("Win notice sent", unit, true)

        override fun onBidError(error: BidError) = logError("Win notice failed: ${error.message}", unit)
    }

    private companion object {
        /** OpenRTB loss reasons. */
        const val LOSS_EXPIRED = 2
        const val LOSS_TO_HIGHER_BID = 102
    }
}
