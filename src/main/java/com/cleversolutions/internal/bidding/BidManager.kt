package com.cleversolutions.internal.bidding

import android.content.Context
import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BidAgent
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.mediation.MediationController

/**
 * Runs the auction of the bid units of a controller.
 */
class BidManager(
    private val controller: MediationController,
    val bidUnits: Array<BidAgent>
) : com.cleversolutions.internal.mediation.AgentsManager {

    override val type: AdType
        get() = controller.adType

    override val context: Context
        get() = controller.context

    override val adConfig: AdSize2?
        get() = controller.getAdSize()

    fun isBiddingFinished(): Boolean = true

    fun startRequest() {}

    fun reset() {}

    fun releaseExpired() {}

    fun getReadyAgent(): AdAgent? = null

    fun getReadyPrice(): Double = 0.0

    fun onAgentReady(agent: BidAgent) {}

    fun onAgentFailed(agent: BidAgent) {}

    override fun onUnitError(unit: MediationAgent) {}

    override fun logMessage(message: String, unit: MediationAgent, verbose: Boolean) {}

    override fun logError(message: String, unit: MediationAgent) {}
}
