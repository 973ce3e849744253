package com.cleversolutions.internal.mediation

import android.content.Context
import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Owner of mediation agents: the waterfall or the bid manager.
 */
interface AgentsManager {
    val type: AdType

    /** The activity of the controller or the application context. */
    val context: Context

    /** The banner size, null for full screen formats. */
    val bannerSize: AdSize2?

    /** Called after each state change of an agent. */
    fun onUnitUpdated(unit: MediationAgent)

    fun logMessage(message: String, unit: MediationAgent, verbose: Boolean = false)

    fun logError(message: String, unit: MediationAgent)
}
