/*
 * Builds analytics bundles for impressions, agent actions and errors, gated by the bit mask
 * eventMask taken from remote config, and sends them through logEvent. logEvent prefers the sink
 * set on AnalyticsHub; otherwise it lazily creates a Firebase logger once a context is available,
 * and only if the Firebase Analytics class is on the classpath. The mask also decides
 * impressionRate, which falls back to the visible share derived from hiddenImpressionPercent.
 */
package com.cleversolutions.internal.services

import android.os.Bundle
import android.util.Log
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.BaseBannerAd
import com.cleversolutions.basement.AnalyticsHub
import com.cleversolutions.basement.ClassLoaderUtils
import com.cleversolutions.internal.RemoteConfig
import com.cleversolutions.internal.content.ImpressionInfo
import com.cleversolutions.internal.impl.FirebaseEventLogger
import kotlin.math.roundToLong

class AnalyticsReporter {

    private var firebaseTracker: FirebaseEventLogger? = null
    /**
     * 4 is both the starting value and the value updateFromConfig checks, so the config mask is
     * adopted only while the mask still equals 4.
     */
    private var eventMask = 4
    /**
     * Cleared on the first logEvent that finds a context, so Firebase detection runs at most once,
     * even when it yields no tracker.
     */
    private var needsInit = true

    private var visibilityRatio = 0.9f

    fun updateFromConfig(data: RemoteConfig) {
        if (eventMask == 4) {
            eventMask = data.analyticsMask
            if (SdkCore.testMode == true) {
                // In test mode bit 8 is added on top of the configured mask.
                eventMask = eventMask or 8
            }
        }
        data.hiddenImpressionPercent.let {
            if (it >= 0 && it < 101) {
                // Example: 25 percent hidden gives a ratio of 0.75; values outside 0 to 100 keep
                // the previous ratio.
                visibilityRatio = 1f - it / 100f
            }
        }
    }

    internal fun trackImpression(impression: ImpressionInfo) {
        // Filter: only reportable ad types
        if (impression.getPriceType() == 2) return

        // Bit 0x80 sends the hub's impression event and bit 0x100 the ad_impression event; when
        // both are set, the same bundle goes to both.
        val enabledTracking = (eventMask and 0x80) == 0x80
        val enabledFirebase = (eventMask and 0x100) == 0x100
        if (!enabledTracking && !enabledFirebase) return

        // Send event
        Bundle().apply {
            putString("ad_platform", "CAS")
            putString("ad_source", impression.networkName)
            putString("ad_format", impression.getType().name)
            putString("ad_unit_name", impression.extra)
            putString("currency", "USD")
            putDouble("value", impression.revenue)

            if (enabledFirebase) {
                logEvent("ad_impression", this)
            }
            if (enabledTracking) {
                logEvent(AnalyticsHub.impressionEventName, this)
            }
        }
    }

    fun reportAgentEvent(agent: AdAgent, action: String, waterfallInfo: String?) {
        val networkName = agent.networkName
        // Each action event needs its own mask bit: 4 for agents of network "LastPage", 2 for
        // banners and 1 for other agents.
        val eventBit = when {
            networkName == "LastPage" -> 4
            agent is BaseBannerAd -> 2
            else -> 1
        }
        if ((eventMask and eventBit) != eventBit) return

        Bundle().apply {
            putString("ad", agent.getType().name)
            putString("action", action)
            putString("adapter", agent.getIdentifier())
            if (action == "TryShow") {
                try {
                    if (agent.getPriceType() == 2) {
                        putLong("price", 0)
                    } else {
                        // Price in milli USD, rounded to nearest
                        val milliUSD = (agent.getRevenue() * 1000.0).roundToLong()
                        putLong("price", milliUSD)
                    }
                } catch (t: Throwable) {
                    Log.e("CAS", "Analytics cpm failed: " + t.javaClass.name, t)
                }
            }
            if (!waterfallInfo.isNullOrEmpty()) {
                putString("waterfall", waterfallInfo)
            }
            logEvent(AnalyticsHub.actionEventName, this)
        }
    }

    fun reportLoadError(error: String) {
        // Errors are sent only when the app settings allow collecting analytics.
        if (CAS.settings.isCollectAnalytics) {
            sendEvent("LoadData", "Waterfall", error)
        }
    }

    private fun sendEvent(action: String, format: String, msg: String) {
        Bundle().apply {
            putString("ad", format)
            putString("action", action)
            putString("msg", msg)
            logEvent(AnalyticsHub.errorEventName, this)
        }
    }

    private fun logEvent(name: String, bundle: Bundle) {
        // Check and use custom analytics sink
        val sink = AnalyticsHub.sink
        // A custom sink takes every event, and Firebase is then never touched.
        if (sink != null) {
            logToAnalytics(sink, name, bundle)
            return
        }

        // Check and create Firebase tracker
        if (needsInit) {
            val context = SdkCore.service.contextOrNull
            // Without a context the event is dropped and needsInit stays set, so the next event
            // tries again.
            if (context == null) {
                Log.w("CAS", "Analytics handler have not context")
                return
            }
            needsInit = false
            firebaseTracker = try {
                if (ClassLoaderUtils.findClass("com.google.firebase.analytics.FirebaseAnalytics") == null) {
                    // Firebase Analytics is not in the classpath
                    null
                } else FirebaseEventLogger(context)
            }
            catch (t: Throwable) {
                Log.e("CAS", "Initialize Firebase Analytics error: " + t.javaClass.name, t)
                null
            }
        }

        // Send to Firebase
        firebaseTracker?.let {
            logToAnalytics(it, name, bundle)
        }
    }

    private fun logToAnalytics(tracker: AnalyticsHub.Sink, name: String, bundle: Bundle) {
        try {
            tracker.logEvent(name, bundle)
        } catch (e: ClassNotFoundException) {
            if (SdkCore.isDebugMode) {
                Log.d("CAS", "Analytics Class Not Found. $name ignored.")
            }
        } catch (t: Throwable) {
            Log.e("CAS", "Analytics: " + t.javaClass.name, t)
        }
    }

    /**
     * Gets the impression visibility rate (0-1).
     * Returns 1 if impression events are enabled and bit 0x200 is not set, the configured ratio otherwise.
     */
    val impressionRate: Float
        get() = if ((eventMask and 0x200) != 0x200
            && ((eventMask and 0x80) == 0x80 || (eventMask and 0x100) == 0x100)
        ) 1f else visibilityRatio

    fun reportSkipped(adType: String, errorMessage: String) {
        // Skipped-show errors are reported only when bit 0x10 is set.
        val inspectorEnabled = (eventMask and 0x10) == 0x10
        if (inspectorEnabled) {
            sendEvent("ShowSkipped", adType, errorMessage)
        }
    }
}
