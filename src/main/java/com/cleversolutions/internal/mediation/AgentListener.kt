package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.AdAgent

/**
 * Receives the load result of an agent.
 */
interface AgentListener {
    fun onAgentLoaded(agent: AdAgent)

    fun onAgentFailed(agent: AdAgent)
}
