package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.basement.BackgroundExecutor
import com.cleversolutions.basement.ScheduledTask
import com.cleversolutions.internal.services.SdkCore

/**
 * Tracks the one agent whose load the waterfall waits on: starts its load and marks it failed
 * when no result comes within the load timeout.
 */
class NetworkVersion {
    private var agent: AdAgent? = null
    private var timeout: ScheduledTask? = null

    fun start(agent: AdAgent) {
        stop()
        this.agent = agent
        val seconds = if (SdkCore.loadTimeout > 0) SdkCore.loadTimeout else DEFAULT_TIMEOUT
        timeout = BackgroundExecutor.postDelayed(seconds * 1000L) {
            if (isTracked(agent)) {
                stop()
                agent.markFailed()
            }
        }
        agent.startLoading()
    }

    fun stop() {
        timeout?.cancel()
        timeout = null
        agent = null
    }

    fun isTracked(agent: AdAgent): Boolean = this.agent === agent

    companion object {
        private const val DEFAULT_TIMEOUT = 30
    }
}
