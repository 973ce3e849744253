package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.Ad
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.DeviceUtils
import com.cleversolutions.internal.ValueHolder
import com.cleversolutions.internal.mediation.AgentsManager
import com.cleversolutions.internal.mediation.NetworkSettings
import com.cleversolutions.internal.services.MediationManager
import com.cleversolutions.internal.services.SdkCore
import kotlin.math.min

/**
 * Base class of an ad agent for a mediation network.
 */
abstract class MediationAgent(networkInfo: NetworkInfo2) : Ad {

    private var nextRetryTime = 0L
    private var state = 0
    private var networkPriority = 0
    private var networkInfo = networkInfo
    private var retryDelay = DeviceUtils.getRetryDelay(CAS.settings)

    /**
     * The manager for the current ad agent.
     */
    var manager: AgentsManager? by ValueHolder<AgentsManager?>(null)
    private var errorMessage = ""

    constructor(net: String) : this(NetworkSettings(net))

    /**
     * Returns the information about an ad network.
     */
    fun getNetworkInfo(): NetworkInfo2 = networkInfo

    /**
     * Returns the internal state of the agent.
     */
    fun getState(): Int = state

    /**
     * Returns the last error message.
     */
    fun getErrorMessage(): String = errorMessage

    /**
     * Returns the time elapsed since [nextRetryTime], or 0 when it is not set.
     */
    val elapsedTime: Long get() {
        return if (nextRetryTime > 0L)
            System.currentTimeMillis() - nextRetryTime
        else 0L
    }

    /**
     * Returns a flag indicating whether a new request for an ad can be sent.
     */
    open fun canRetry(): Boolean {
        // State 4, set by markFailed, blocks retries whatever the time; lower states may retry
        // only after nextRetryTime has passed.
        return state < 4 && nextRetryTime < System.currentTimeMillis()
    }

    /**
     * Starts loading the ad.
     */
    open fun startLoading() {
        errorMessage = ""
        state = 2 // loading
        // nextRetryTime also holds the load start time, so getElapsedTime measures how long the
        // current load has run.
        nextRetryTime = System.currentTimeMillis()
    }

    /**
     * Called when an unsuccessful attempt to load an ad.
     */
    open fun failWithCode(error: String, code: Int, delay: Long) {
        val finalDelay: Long
        // Codes 6 and 1004 force a 360000 ms (6 min) wait and code 2 forces 10000 ms; other codes
        // pass the caller's delay through, where 0 and negative values keep their meaning in
        // setError.
        if (code == 6 || code == 1004) {
            finalDelay = 360000L
        } else if (code == 2) {
            finalDelay = 10000L
        } else {
            finalDelay = delay
        }
        setError(error, finalDelay)
    }

    /**
     * Called on an unsuccessful attempt to load an ad.
     * A zero delay resets the state; a negative delay uses the growing retry delay.
     */
    open fun setError(error: String, delay: Long) {
        // A zero delay clears the state and the retry time but keeps the previous errorMessage.
        if (delay == 0L) {
            state = 0
            nextRetryTime = 0L
        } else {
            errorMessage = error
            state = 3
            nextRetryTime = if (delay < 0) {
                val now = System.currentTimeMillis()
                val current = this.retryDelay
                // The current delay is used for this attempt, and the next one grows by a fifth,
                // capped at 300000 ms. For example, 10000 gives 12000, then 14400.
                this.retryDelay = min(current / 5 + current, 300000L)
                now + current
            } else {
                System.currentTimeMillis() + delay
            }
        }
    }

    /**
     * Sets the internal state.
     */
    fun setState(state: Int) {
        this.state = state
    }

    /**
     * Sets the last error message.
     */
    fun setErrorMessage(message: String) {
        errorMessage = message
    }

    /**
     * To set information about an ad network.
     */
    fun setNetworkInfo(info: NetworkInfo2) {
        this.networkInfo = info
    }

    /**
     * Sets the priority.
     */
    fun setPriority(value: Int) {
        networkPriority = value
    }

    /**
     * Resets the error message and the state.
     */
    open fun reset() {
        errorMessage = ""
        state = 0
    }

    /**
     * Marks the agent so that it can no longer retry.
     */
    open fun markFailed() {
        state = 4
    }

    override val networkName: String get() = networkInfo.getNetworkName()

    override fun getIdentifier(): String = networkInfo.getNetworkKey()

    final override val priority: Int get() = networkPriority

    override fun getType(): AdType = manager?.type ?: AdType.None

    final override fun getImpressionDepth(): Int = SdkCore.impressionDepth

    /**
     * The revenue value is divided by 1,000,000 before it is returned.
     */
    final override fun getLifetimeRevenue(): Double = SdkCore.impressionRevenue / 1000000.0

    override fun getSdkVersion(): String {
        return try {
            // A missing adapter or any exception while reading the version gives an empty string.
            MediationManager.getAdapter(networkName)?.getVersionAndVerify() ?: ""
        } catch (_: Throwable) {
            ""
        }
    }

    override fun getCreativeIdentifier(): String? = null

    /**
     * Price per mille of the unit in USD.
     */
    open fun getRevenue(): Double = cpm
}
