/*
 * Walks an ordered array of mediation units one at a time, creating network agents on demand,
 * starting at most one load per network and pausing until that load reports back through the
 * listener callbacks. run() is the single driver: it advances the shared position index, returns
 * while a request or adapter initialization is pending, and is re-entered from onInit,
 * onAgentFailed or onAgentLoaded. A position equal to units.size means no pass is active;
 * startRequest rewinds it to 0 and posts run() to the background executor. When a pass ends,
 * tryNextOrFinish lowers priority by one and starts another pass, or calls notifyFailed once
 * priority is 0.
 */
package com.cleversolutions.internal.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.InitListener
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkAgent
import com.cleversolutions.basement.BackgroundExecutor
import com.cleversolutions.internal.getAdapterStateName
import com.cleversolutions.internal.services.MediationManager
import com.cleversolutions.internal.services.SdkCore

class MediationWaterfall(
    override val type: AdType,
    val units: Array<MediationAgent>,
    private var priority: Int,
    private val controller: MediationController
) : InitListener, AgentListener, AgentsManager, Runnable {
    /**
     * Maps a network name to the agent currently loading for it, so two agents of one network are
     * never requested together; an entry is removed when that agent fails or loads.
     */
    private val processingAgents = HashMap<String, AdAgent>()
    /**
     * Index of the next unit to examine in the current pass; starting at units.size marks the
     * waterfall as finished until startRequest sets it to 0.
     */
    private var position = units.size
    /**
     * Started with each agent that run() requests; callbacks from the agent it reports as tracked
     * stop it, and only such a load success re-enters run().
     */
    private val loadTracker = NetworkVersion()

    private fun resetPosition() {
        position = units.size
    }

    private val tag: String
        get() = controller.logTag + " Waterfall"

    override val context: Context
        get() = controller.context

    override val bannerSize: AdSize2?
        get() = controller.getAdSize()

    /**
     * Adapter initialization was started by initAgent with this as listener; run() resumes at the
     * unchanged position, so initAgent is tried again for the same unit.
     */
    override fun onInit(agent: NetworkAgent) {
        this.run()
    }

    override fun onAgentFailed(agent: AdAgent) {
        // Frees the network slot first, so the next unit of the same network is not rejected as
        // "Another is already processed".
        removeProcessing(agent)
        if (loadTracker.isTracked(agent)) {
            loadTracker.stop()
        }

        // A failure during a pass resumes the walk at the same index; the failed unit is then
        // skipped. Once the pass is already over, the controller is told notifyFailed instead.
        if (position < units.size) {
            this.run()
        }
        else controller.notifyFailed()
    }

    /**
     * A success from an untracked agent only releases its network slot and does not move the walk.
     */
    override fun onAgentLoaded(agent: AdAgent) {
        removeProcessing(agent)
        if (loadTracker.isTracked(agent)) {
            loadTracker.stop()
            this.run()
        }
    }

    /**
     * True when no pass is in progress, either because the walk ran past the last unit or because
     * the floor price cut it short through resetPosition.
     */
    val isFinished: Boolean
        get() = position >= units.size

    /**
     * Stops tracking, forgets in-progress requests and disposes every created agent after clearing
     * its manager and load listener, so it holds no reference back to this waterfall. Units never
     * created are left as they are, and the waterfall ends up finished.
     */
    fun reset() {
        loadTracker.stop()
        processingAgents.clear()
        // Detach and dispose all agents
        for (unit in units) {
            if (unit is AdAgent) {
                unit.manager = null
                unit.loadListener = null
                unit.disposeSafely()
            }
        }
        resetPosition()
    }

    override fun run() {
        // When SdkCore.runOrQueue returns true the units are not walked now; position is left
        // unchanged, so a later run() continues from the same unit.
        if (SdkCore.runOrQueue(this)) {
            if (SdkCore.isDebugMode) {
                Log.println(Log.VERBOSE, "CAS", "$tag Request was postponed")
            }
            return
        }

        // With mustWait set to true, run() returns without advancing, and a
        // load callback or onAdapterReady re-enters at the same index.
        while (position < units.size) {
            val agentToRun = units[position]
            // Skip agents of networks with lower priority
            if (agentToRun.getNetworkInfo().getNetworkPriority() < priority) {
                position++
                continue
            }

            // Units below the floor price end the waterfall
            val floorPrice = controller.getFloorPrice()
            // Example: with a floor of 0.5, a unit earning 0.3 stops the pass here; units after it
            // are not requested, and the pass ends through tryNextOrFinish with position reset.
            if (floorPrice > 0.0 && agentToRun.getRevenue() < floorPrice) {
                logMessage("Skipped with floor $floorPrice", agentToRun, false)
                resetPosition()
                break
            }

            // Create the agent before request, stop if it is not ready yet
            if (agentToRun.getState() == 1) {
                // initAgent returns false only while the adapter is initializing; run() exits and
                // onInit restarts it at this index. Otherwise units[position] may now hold a new
                // AdAgent, so it is read again below.
                if (!initAgent(position)) return
            }

            var mustWait = false
            // Re-read after initAgent, which may have replaced the unit; units that are not
            // AdAgent are simply stepped over.
            val currentAgent = units[position] as? AdAgent
            if (currentAgent != null) {
                // An agent in state 2 holds the walk at this index without a new request being
                // issued.
                if (currentAgent.getState() == 2) {
                    mustWait = true
                } else if (currentAgent.canRetry()) {
                    try {
                        // An agent whose content is still showing is not reloaded; it gets an
                        // error message and the walk moves on.
                        if (currentAgent.contentListener != null) {
                            currentAgent.setErrorMessage("Agent still visible")
                        } else if (currentAgent.isCached()) {
                            // A cached agent is reset, and the walk then waits on it instead of
                            // moving on.
                            currentAgent.reset()
                            mustWait = true
                        } else {
                            // Get name of the network
                            val name = currentAgent.getNetworkInfo().getNetworkName()
                            // Check if agent of same network is processing
                            val same = processingAgents[name]
                            // Example: with two units of the same network, while the first is
                            // loading the second is marked and skipped, so both never load in
                            // parallel.
                            if (same != null && same != currentAgent) {
                                currentAgent.setErrorMessage("Another is already processed")
                            } else {
                                // Start request
                                currentAgent.notifyMessage("Begin request", true)
                                processingAgents[name] = currentAgent
                                loadTracker.start(currentAgent)
                                mustWait = true
                            }
                        }
                    } catch (e: Throwable) {
                        // mustWait is set last in each branch, so after any exception it is still
                        // false: the agent is failed through failWithCode, onUnitUpdated runs in
                        // finally and the walk moves to the next unit.
                        currentAgent.failWithCode(e.toString(), 0, 360000L)
                    } finally {
                        onUnitUpdated(currentAgent)
                    }
                }
            }

            // Wait for request to finish
            if (mustWait) {
                return
            }
            position++
        }

        // Reached when the walk runs past the last unit or is cut by the floor price; a pass
        // suspended by initAgent or mustWait never gets here.
        tryNextOrFinish(controller)
    }


    /**
     * Finds the first price in the waterfall below the given threshold.
     *
     * @param price The threshold price to compare against.
     * @return The first price found below the threshold, or 0.0 if no such price exists.
     */
    fun findLowestPriceBelow(price: Double): Double {
        for (item in units) {
            if (item is AdAgent) {
                // Created agents in state 3 are ignored; unlike units not yet created, a created
                // agent with revenue of 0 or less still qualifies.
                if (item.getState() != 3) {
                    if (item.getRevenue() < price) {
                        return item.getRevenue()
                    }
                }
            } else {
                val lowestPrice = item.getRevenue()
                if (lowestPrice > 0.0 && lowestPrice < price) {
                    return lowestPrice
                }
            }
        }
        return 0.0
    }


    /**
     * A finished waterfall starts a fresh pass at index 0; a pass already in progress is not
     * rewound, but a cached agent's price is reported to the controller at once. Either way run()
     * is posted to the background executor.
     */
    fun startRequest(controller: MediationController) {
        if (isFinished) {
            position = 0
            if (SdkCore.isDebugMode) {
                Log.println(Log.VERBOSE, "CAS", "$tag Begin request with priority $priority")
            }
        } else {
            val ready = findReadyAgent()
            ready?.let {
                controller.notifyLoadedPrice(it.getRevenue())
            }
        }
        BackgroundExecutor.post(this)
    }

    /**
     * Replaces the unit at index with an agent built by the adapter of its network. Returns false
     * only after starting adapter initialization, so run() waits for onInit; every other outcome,
     * including failures recorded on the old unit as state 1, 5 or 6, returns true and the walk
     * moves to the next unit.
     */
    private fun initAgent(index: Int): Boolean {
        // Agent not created
        val old = units[index]
        try {
            val adapter = MediationManager.getAdapter(old.getNetworkInfo().getNetworkName())
            if (adapter == null) {
                old.setErrorMessage("Adapter not found")
                old.setState(5)
                return true
            }

            if (!adapter.isInitialized) {
                // Adapter states 1 and 2 go on to initialize; any other state records its error
                // and the unit is skipped.
                if (adapter.state != 2 && adapter.state != 1) {
                    old.setErrorMessage(adapter.errorMessage ?: getAdapterStateName(adapter.state))
                    return true
                }
                old.setErrorMessage("Initializing")
                adapter.initialize(this)
                return false
            }

            val agent: AdAgent = when (type.value) {
                // A null banner size from the controller throws at !!, which is caught below and
                // leaves the unit in state 6.
                1 -> adapter.initBanner(old.getNetworkInfo(), controller.getAdSize()!!)
                2 -> adapter.initInterstitial(old.getNetworkInfo())
                4 -> adapter.initRewarded(old.getNetworkInfo())
                else -> TODO()
            }
            agent.loadListener = this
            agent.notifyMessage("Agent created", true)
            agent.setupLoad(this, old.getRevenue(), old.getNetworkInfo())
            // The new agent replaces the old unit in the shared array, so later passes and
            // findReadyAgent see it.
            units[index] = agent
        } catch (e: ActivityNotFoundException) {
            logMessage("Init Agent delayed: $e", old)
            old.setErrorMessage("Wait of Activity")
            old.setState(1)
        } catch (t: Throwable) {
            logMessage("Create failed: ${t.localizedMessage}", old)
            old.setErrorMessage(t.localizedMessage ?: "")
            old.setState(6)
        } finally {
            // Reports whichever unit now sits at the index: the new agent or the failed old unit.
            onUnitUpdated(units[index])
        }
        return true
    }

    private fun removeProcessing(agent: AdAgent) {
        // Removes the entry only when it is this exact agent, so a callback from a rejected agent
        // does not free another agent's slot.
        if (processingAgents.isNotEmpty()) {
            val name = agent.getNetworkInfo().getNetworkName()
            if (processingAgents[name] == agent) {
                processingAgents.remove(name)
            }
        }
    }

    override fun onUnitUpdated(unit: MediationAgent) {
        // Every unit change is forwarded with 2; units in state 8 also trigger onUnitPostponed.
        controller.onUnitUpdated(unit, 2)
        if (unit.getState() == 8) {
            controller.onUnitPostponed()
        }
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

    /**
     * Example: with priority 2, a finished pass lowers it to 1 and starts a pass that skips units
     * whose network priority is below 1; after the pass at priority 0 the controller gets
     * notifyFailed.
     */
    private fun tryNextOrFinish(controller: MediationController) {
        val isLogging = SdkCore.isDebugMode
        if (isLogging && units.isNotEmpty()) {
            val log = StringBuilder()
            log.append(this.controller.logTag + " Waterfall:")
            // One char per unit state
            for (unit in units) {
                log.append(
                    when (unit.getState()) {
                        0 -> {
                            // State 0 splits on cache: '+' for a cached unit, '*' otherwise; the
                            // line reads left to right in waterfall order.
                            if (unit.isCached()) {
                                '+'
                            } else {
                                '*'
                            }
                        }
                        1, 6 -> '_'
                        2 -> '~'
                        3 -> '-'
                        4 -> 'T'
                        7, 8 -> '>'
                        else -> '?'
                    }
                )
            }
            Log.v("CAS", log.toString())
        }

        if (priority > 0) {
            priority--
            if (findReadyAgent() != null) {
                controller.notifyLoaded()
            }
            startRequest(controller)
        } else {
            controller.notifyFailed()
        }
    }

    /**
     * Builds a fresh agent for the detached one's slot through initAgent; an agent not found in
     * units is only logged as an error.
     */
    fun onAgentDetached(agent: AdAgent) {
        // Get index of detached item inside waterfall
        val index = units.indexOf(agent)
        if (index < 0) {
            logError("Try Free detached agent from waterfall", agent)
            return
        }
        initAgent(index)
    }

    /**
     * Returns the first cached AdAgent in waterfall order; without a network connection a cached
     * agent counts only if canReload() allows it, and the others are logged and passed over.
     */
    fun findReadyAgent(): AdAgent? {
        val netAvailable = SdkCore.networkState.isConnected()
        for (unit in units) {
            if (unit is AdAgent && unit.isCached()) {
                if (netAvailable || unit.canReload()) {
                    return unit
                } else {
                    unit.logMessage("Ready but show are not allowed without network connection")
                }
            }
        }
        return null
    }
}
