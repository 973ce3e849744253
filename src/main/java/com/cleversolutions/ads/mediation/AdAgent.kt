/*
 * Base class for one ad loaded from a network SDK. It tracks the load result in loadState and
 * reports load, show, click, close and failure events to the manager, loadListener and
 * contentListener. Network callbacks such as onAdLoaded, notifyShowFailed, scheduleRelease and
 * postContentFinished are wrapped in DelayedAction and handed to BackgroundExecutor, so reset,
 * onShow, onRelease and the content callbacks run from those tasks. A load begins with setupLoad
 * and startLoading and ends in reset or failWithCode, and show passes the ad to an AdContent after
 * clearing the loaded state.
 */
package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.BackgroundExecutor
import com.cleversolutions.internal.DeviceUtils
import com.cleversolutions.internal.ValueHolder
import com.cleversolutions.internal.content.AdContent
import com.cleversolutions.internal.mediation.AgentListener
import com.cleversolutions.internal.mediation.AgentsManager
import com.cleversolutions.internal.mediation.NetworkSettings
import com.cleversolutions.internal.services.SdkCore
import java.util.concurrent.Callable

/**## Mediation to CAS content agent.
 * Represent per ad loaded from network SDK for listening interact with CAS.
 */
abstract class AdAgent : MediationAgent(NetworkSettings()), InitListener {

    /**
     * Holds STATE_NOT_LOADED (0), STATE_LOADED (-1) or, after failWithCode, the error code passed
     * in, for example 1001 when a load finished but isCached was false.
     */
    private var loadState: Int = STATE_NOT_LOADED

    var enabled: Boolean = false

    var contentListener: AdContent? by ValueHolder(null)

    var loadListener: AgentListener? by ValueHolder(null)

    private var revenue: Double = -1.0

    /**
     * Settings for current mediation manager.
     */
    val settings: AdSettings get() = CAS.settings

    /**
     * Access similar to Bool Getter of GDPR, CCPA and Consent Flag settings.
     */
    val privacySettings get() = SdkCore.privacySettings

    /**
     * Provider that allow track Activity, main Application components.
     */
    val contextService: ContextProvider get() = SdkCore.service

    /**
     * Context of the manager or base Context of Application.
     */
    val context: Context get() = manager?.context ?: SdkCore.service.context

    /**
     * Activity of the manager or active Activity of Application.
     */
    val activity: Activity
        get() = (manager?.context as? Activity) ?: SdkCore.service.activity


    /**
     * Exceptions from dispose, including overrides, are logged through the manager instead of
     * thrown; failWithCode relies on this when it disposes an agent with no content.
     */
    fun disposeSafely() {
        try {
            dispose()
        } catch (e: Throwable) {
            reportError("Dispose error: $e")
        }
    }

    open fun canReload(): Boolean = true

    /**
     * Implement ad releasing from memory.
     */
    protected open fun onRelease() {}

    protected abstract fun onShow()

    protected open fun onCallback(target: Any) {}

    protected fun scheduleRelease() {
        BackgroundExecutor.runMain(DelayedAction(ACTION_RELEASE, null))
    }

    fun notifyContentDismissed() {
        contentListener?.markClosed()
    }

    open fun postContentFinished() {
        // The close callback waits 200 ms and then calls contentListener.onClosed from the posted
        // task.
        BackgroundExecutor.postDelayed(200L, DelayedAction(ACTION_POST_FINISH, null))
    }


    final override fun startLoading() {
        super.startLoading()
        clearState()
    }

    /**
     * Make new call of reportRevenue with different Impression Depth
     */
    fun reportRevenue(value: Double, impressionDepth: Int) {
        // Scales the per-impression value by 1000 before comparing it with the cpm: with value
        // 0.002 and cpm 3.0, 2.0 < 3.0, so the change is logged. Zero or negative values are
        // reported as 0.0 with depth 2.
        if (value * 1000.0 < revenue) {
            logMessage("Revenue is changed")
        }
        if (value > 0.0) contentListener?.reportImpressionWith(this, value, impressionDepth)
        else contentListener?.reportImpressionWith(this, 0.0, 2)
    }

    open fun onAdLoaded() {
        BackgroundExecutor.postMain(DelayedAction(ACTION_LOADED, null))
    }

    /** Mark ad as failed to load.
     * @param errorCode CAS Error code.
     */
    open fun failLoad(errorCode: Int) {
        failWithDelay(null, errorCode, -1.0f)
    }

    /**
     * Notify that the ad was clicked.
     */
    fun onAdClicked() {
        contentListener?.onClick(this)
    }

    /**
     * Notify that the ad was shown.
     */
    open fun onAdShown() {
        contentListener?.show(this)
    }

    val loadStatus: Int
        get() = loadState

    /**
     * Implement for set ElapsedTime and other param
     */
    open fun setupLoad(
        manager: AgentsManager, revenue: Double,
        netInfo: NetworkInfo2
    ) {
        setErrorMessage("")
        this.manager = manager
        setNetworkInfo(netInfo)
        // The -0.1 threshold accepts 0.0, while the default -1.0 leaves the previous revenue
        // unchanged.
        if (revenue > -0.1) {
            this.revenue = revenue
        }
    }

    protected abstract fun clearState()

    open fun notifyShowFailed(error: String) {
        BackgroundExecutor.postMain(DelayedAction(ACTION_SHOW_FAILED, error))
    }

    open fun dispose() {
        // Only a loaded state is cleared; a stored error code survives dispose.
        if (loadState == STATE_LOADED) {
            loadState = STATE_NOT_LOADED
        }
        notifyMessage("Disposed", true)
    }

    /**
     * Runs from the task posted by onAdLoaded. loadState is set to loaded before super.reset(),
     * and isCached also needs getState() to be 0 afterwards; otherwise the load becomes failure
     * 1001 and neither the manager nor loadListener receives a success.
     */
    final override fun reset() {
        logMessage("Loaded [$elapsedTime millis]")
        loadState = STATE_LOADED
        super.reset()
        if (!isCached()) {
            failWithCode("Loaded but not cached", 1001, -1L)
            return
        }
        manager?.onUnitUpdated(this)
        loadListener?.onAgentLoaded(this)
    }

    final override fun failWithCode(message: String, code: Int, delay: Long) {
        notifyMessage("Failed to load: $message [$elapsedTime millis]", true)
        loadState = code
        super.failWithCode(message, code, delay)
        manager?.onUnitUpdated(this)
        val content = contentListener
        // Non-banner agents with a content listener report the error to it and return without
        // calling loadListener. Banners with content skip both branches. Any agent without content
        // is disposed before loadListener.onAgentFailed.
        if (this !is BaseBannerAd || content == null) {
            if (content != null) {
                content.onError(this, message)
                return
            }
            disposeSafely()
        }
        loadListener?.onAgentFailed(this)
    }

    /**
     * On timeout loadState is left unchanged; only the manager and loadListener are notified.
     */
    final override fun markFailed() {
        super.markFailed()
        notifyMessage("Load timeout", true)
        manager?.onUnitUpdated(this)
        loadListener?.onAgentFailed(this)
    }

    override fun onInit(agent: NetworkAgent) {
        throw NotImplementedError()
    }

    fun show(content: AdContent) {
        notifyMessage("Try show", true)
        // Clearing loadState first keeps isCached false during display. contentListener is set
        // before onShow runs, so an exception from it reaches the listener through
        // notifyShowFailed.
        loadState = STATE_NOT_LOADED
        contentListener = content
        BackgroundExecutor.runMain(DelayedAction(ACTION_SHOW_START, null))
    }

    override fun isCached(): Boolean =
        loadState == STATE_LOADED && getState() == 0

    final override val cpm: Double
        get() = revenue

    protected fun callTarget(target: Any?) {
        if (target != null) {
            try {
                // Scheduled with a delay of 15; DelayedAction.call returns true only when the
                // ACTION_TARGET callback actually ran.
                BackgroundExecutor.schedule(15L, DelayedAction(ACTION_TARGET, target))
            } catch (e: Throwable) {
                reportError(e.toString())
            }
        }
    }


    /**
     * Seconds are truncated to a whole number before scaling: 360.0f becomes 360000 ms, 0.5f
     * becomes 0 and the default -1.0f becomes -1000. Only an exact 0.0f goes through post; every
     * other value goes through postMain.
     */
    open fun failWithDelay(message: String?, errorCode: Int, delaySeconds: Float = -1.0f) {
        val errorTask = Runnable {
            failWithCode(
                message ?: DeviceUtils.getErrorMessage(errorCode),
                errorCode,
                delaySeconds.toLong() * 1000L
            )
        }
        if (delaySeconds == 0.0f) {
            BackgroundExecutor.post(errorTask)
        } else {
            BackgroundExecutor.postMain(errorTask)
        }
    }

    fun logMessage(message: String) =
        notifyMessage(message, false)

    fun reportError(message: String) {
        manager?.logError(message, this)
    }

    fun notifyMessage(message: String, important: Boolean) {
        manager?.logMessage(message, this, important)
    }


    /**
     * One task type handles all deferred work. run dispatches on action inside a try, so a
     * throwing step is reported instead of escaping the executor, and call supplies the Callable
     * that schedule needs.
     */
    private inner class DelayedAction(
        private val action: Int,
        private val data: Any?
    ) : Runnable, Callable<Any> {
        override fun call(): Any {
            if (action == ACTION_TARGET && data != null) {
                onCallback(data)
                return true
            }
            return false
        }

        override fun run() {
            try {
                when (action) {
                    ACTION_LOADED -> reset()
                    ACTION_SHOW_START -> try {
                        onShow()
                    } catch (e: Throwable) {
                        notifyShowFailed("$e")
                    }
                    // With no content listener set, the failure message is dropped and only an
                    // error is logged.
                    ACTION_SHOW_FAILED -> contentListener?.onError(
                        this@AdAgent,
                        data as String
                    ) ?: reportError("Show failed skipped because Content Listener is Null")
                    ACTION_RELEASE -> try {
                        onRelease()
                    } catch (e: Throwable) {
                        // A release failure is turned into a load failure with code 0 and a 360000
                        // ms delay passed to failWithCode.
                        failWithDelay("$e", 0, 360.0f)
                    }
                    ACTION_POST_FINISH -> contentListener?.onClosed(this@AdAgent)
                }
            } catch (e: Throwable) {
                reportError("Action $action exception: $e")
            }
        }
    }

    companion object {
        /**
         * Ad is not loaded (cached).
         */
        private const val STATE_NOT_LOADED = 0

        /**
         * This value set when completed load ad successfully.
         */
        private const val STATE_LOADED = -1
        private const val ACTION_LOADED = 0
        private const val ACTION_POST_FINISH = 4
        private const val ACTION_SHOW_FAILED = 12
        private const val ACTION_SHOW_START = 13
        private const val ACTION_RELEASE = 11
        private const val ACTION_TARGET = 22
    }
}
