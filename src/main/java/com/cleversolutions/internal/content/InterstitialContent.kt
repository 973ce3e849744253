package com.cleversolutions.internal.content

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.MediationLog
import com.cleversolutions.basement.BackgroundExecutor
import com.cleversolutions.basement.ListenerList
import com.cleversolutions.basement.ScheduledTask
import com.cleversolutions.internal.DeviceUtils
import com.cleversolutions.internal.lastpagead.LastPageAgent
import com.cleversolutions.internal.mediation.MediationController
import com.cleversolutions.internal.mediation.MediationWaterfall
import com.cleversolutions.internal.services.SdkCore
import java.util.concurrent.atomic.AtomicLong

internal class InterstitialContent(
    controller: MediationController,
    callback: AdCallback?
) : AdContent(controller, callback) {

    /**
     * State shared by every interstitial content. At most one content is held as the showing
     * instance.
     */
    companion object {
        /**
         * Instance of current Interstitial Ad that is being displayed.
         */
        private var instance: InterstitialContent? = null

        /**
         * Delayed task that reports a failed impression after the launcher activity is restarted.
         */
        private var launcherRestartCheck: ScheduledTask? = null

        /**
         * Time of the last closed Interstitial Ad measured in milliseconds by [System.currentTimeMillis]
         */
        private val lastShownTime = AtomicLong()

        fun getInstance(): InterstitialContent? = instance

        fun getLastShownTime(): AtomicLong = lastShownTime

        fun isShowing(): Boolean {
            return instance != null
        }

        /**
         * Used for check if interval time from last interstitial is elapsed.
         */
        fun isIntervalElapsed(): Boolean {
            val interval = CAS.settings.interstitialInterval
            // The interval is in seconds, and a value below 1 turns the check off. With an
            // interval of 30 and a close at time T, this becomes true once the current time passes
            // T + 30000 ms.
            return interval < 1 ||
                    lastShownTime.get() + interval * 1000L < System.currentTimeMillis()
        }

        /**
         * Reports a failed impression of the showing Ad if the launcher activity is opened again.
         *
         * @param activity The launcher activity.
         */
        fun checkLauncherRestart(activity: Activity) {
            // Any earlier pending check is cancelled on every call, including ones that return
            // early.
            launcherRestartCheck?.cancel()
            launcherRestartCheck = null
            val showingAd = instance ?: return
            if (!SdkCore.isBusy) {
                return
            }
            // Only a launcher activity in single task mode is handled
            val intent = activity.intent ?: return
            val categories = intent.categories ?: return
            if (!categories.contains(Intent.CATEGORY_LAUNCHER)) {
                return
            }
            val launchMode = DeviceUtils.getActivityInfo(activity).launchMode
            if (launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
                return
            }
            // The task runs after 2 s and acts only if the same content is still showing. It then
            // clears the shared state, reports a failure and releases the agent.
            launcherRestartCheck =
                BackgroundExecutor.AsyncExecutor.schedule(2000L) {
                    if (showingAd == instance) {
                        launcherRestartCheck = null
                        Log.e("CAS", "Restart launcher activity so impression failed")
                        val agent = showingAd.agent
                        showingAd.clearState()
                        showingAd.reportFailure(0, null)
                        showingAd.releaseAd(agent)
                    }
                }
        }
    }

    /**
     * Runnables released together with the showing state.
     */
    private val callbacks = ListenerList<Runnable>()

    fun getCallbacks(): ListenerList<Runnable> = callbacks

    private var agent: AdAgent? = null

    /**
     * The timestamp of the last try to show this interstitial.
     *
     * @see System.currentTimeMillis
     */
    private var shownAt = 0L

    /**
     * Method used to present this interstitial Ad from activity.
     *
     * @param activity The activity from which will try present ads.
     * This can be `null` to use the [Activity] of the controller or of the SDK service.
     */
    fun show(activity: Activity?) {
        // An explicit activity is also attached to the controller. A null activity falls back to
        // the controller context and then to the SDK service.
        val context = if (activity != null) {
            controller.attachActivity(activity)
            activity
        } else {
            controller.context as? Activity
                ?: SdkCore.service.activityOrNull
                ?: run {
                    Log.e("CAS", "${controller.logTag} Activity to present ads are lost.")
                    reportFailure(impCode = 0, shortCause = "NoContext")
                    return
                }
        }
        val manager = controller.manager
        // Code 1002 is used when the manager is missing, not initialized, or this ad type is
        // disabled.
        if (manager == null || !manager.isInitialized() || !manager.isEnabled(controller.adType)) {
            reportFailure(1002, null)
            return
        }
        // Track current try show Ad
        shownAt = System.currentTimeMillis()
        // If Ad visible or not in restart interval show error
        instance?.let { active ->
            if (active.shownAt + 10_000L < shownAt) {
                // An ad still marked as showing more than 10 s after its own show attempt is
                // treated as stuck: its failure is reported and this attempt goes on. Within 10 s
                // this attempt fails with 2002.
                Log.e("CAS", "Visible ads skipped after timeout: ${shownAt - active.shownAt}")
                active.reportFailure(0, null)
            } else {
                reportFailure(2002, "Displayed:${active.agent?.networkName}")
                return
            }
        }
        // If App not in foreground show fail error
        if (SdkCore.isBusy) {
            reportFailure(2003, "AppPaused")
            return
        }
        controller.getReadyAgent(false)?.let { agent ->
            instance = this
            this.agent = agent
            reportEvent("TryShow", agent)
            agent.show(this)
            return
        }
        // Check Interstitial redirect only if current type is Rewarded
        if (controller.adType == AdType.Rewarded &&
            CAS.settings.isAllowInterForRewarded && manager.isEnabled(AdType.Interstitial)
        ) {
            if (SdkCore.isDebugMode) {
                MediationLog.print(controller.logTag, ' ', "Ad not ready. But impression redirected to Interstitial Ad", Log.DEBUG, "CAS")
            }
            // A new content on the interstitial mediation takes over with the same callback and
            // activity. This rewarded content is never registered as the instance.
            InterstitialContent(manager.interstitialMediation, callback)
                .show(context)
            return
        }
        val adentries = controller.adEntries
        val bidManager = controller.bidManager
        manager.lastPageAd?.let { data ->
            val lastPage = LastPageAgent(data, adentries)
            // The last page ad is used only after no ready agent was found and no redirect
            // applied.
            instance = this
            agent = lastPage
            reportEvent("TryShow", lastPage)
            lastPage.show(this)
            return
        }
        // All possible Agents is failed so cleanup and report failure
        clearState()
        // Failure codes: 6 when there are no units at all, 2 or 1001 once loading and bidding are
        // finished, and 1001 with "Loading" while they are still running.
        when {
            adentries.units.isEmpty() && bidManager.bidUnits.isEmpty() -> {
                reportFailure(6, "NoConfig")
            }
            adentries.isFinished && bidManager.isBiddingFinished() -> {
                if (!SdkCore.networkState.isConnected()) {
                    reportFailure(2, "NoNet")
                } else {
                    reportFailure(1001, "NoFill")
                }
            }
            else -> {
                reportFailure(1001, "Loading")
            }
        }
        // A null agent still lets the controller load the next ad unless loading mode 5 is set.
        releaseAd(null)
    }

    /**
     * The 2001 failure is reported here, so callers only need the returned result.
     */
    fun canShow(): Boolean {
        // If interval for interstitial ads not elapsed report failure and close
        if (!isIntervalElapsed()) {
            reportFailure(2001, null)
            return false
        }
        return true
    }

    /**
     * Invoked when Your content has been closed.
     */
    override fun onClosed(agent: AdAgent) {
        // Callbacks for a content that is no longer the showing instance are ignored.
        if (this !== instance) return
        // Notify the service that the Ad is closed
        SdkCore.returnToAppTrigger?.delayNextTrigger()
        // Save time of last interstitial ad
        if (controller.adType == AdType.Interstitial) {
            // Only interstitial closes restart the interval, so closing a rewarded ad never delays
            // the next interstitial.
            lastShownTime.set(System.currentTimeMillis())
        }
        // Clear state before report
        clearState()
        reportImpressionOnce(agent)
        // Interstitials are always reported as completed. Other types are reported as completed
        // only after markClosed was called.
        if (isClosed() || controller.adType == AdType.Interstitial) {
            // Report as completed if marked or auto close
            agent.logMessage("Completed")
            CallbackRunner(callback).dispatch(1, Unit)
        }
        agent.logMessage("Closed")
        reportEvent("Closed", agent)
        CallbackRunner(callback).dispatch(2, Unit)
        releaseAd(agent)
    }

    override fun onError(agent: AdAgent, error: String) {
        // Flags are updated even for a stale content, before the instance check.
        super.onError(agent, error)
        if (this !== instance) return
        agent.reportError("Show failed: $error")
        agent.setError(error, -1L)

        // A failed last page ad ends the chain. For any other agent it is marked failed and
        // released, and a fresh content retries with the next ready agent.
        if (agent is LastPageAgent) {
            clearState()
            reportFailure(0, null)
            releaseAd(agent)
        } else {
            clearState()
            if (error.isNotEmpty()) {
                reportEvent("Fail:$error", agent)
            }
            releaseAd(agent)
            InterstitialContent(controller, callback).show(null)
        }
    }

    /**
     * Clears state to original by free all restart references.
     */
    private fun clearState() {
        instance = null
        agent = null
        launcherRestartCheck?.cancel()
        launcherRestartCheck = null
        DeviceUtils.flush(callbacks)
        // In loading mode 5 the controller is told when the state is cleared, instead of when an
        // agent is released.
        if (CAS.settings.loadMode == 5) {
            controller.onStateCleared()
        }
    }

    /**
     * Destroy the current ad and clean up resources.
     */
    private fun releaseAd(agent: AdAgent?) {
        if (agent != null) {
            agent.contentListener = null
            agent.disposeSafely()
            (agent.manager as? MediationWaterfall)?.onAgentDetached(agent)
        }
        if (CAS.settings.loadMode != 5) {
            controller.onAgentReleased()
            controller.loadNext()
        }
    }

    private fun reportFailure(impCode: Int, shortCause: String?) {
        val error = DeviceUtils.getErrorMessage(impCode)
        // Code 0 is not logged, but the failure is still sent to the callback.
        if (impCode != 0) {
            if (SdkCore.isDebugMode) {
                MediationLog.print(controller.logTag, ' ', "Show Failed: $error", Log.DEBUG, "CAS")
            }
        }
        CallbackRunner(callback).dispatch(3, error)
        if (shortCause != null) {
            SdkCore.analytics.reportSkipped(controller.adType.name, shortCause)
        }
    }
}
