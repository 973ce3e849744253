/*
 * Holds the SDK's process-wide shared state: context provider, network monitor, consent and
 * privacy helpers, impression counters, test and debug flags, and a registry of ad managers.
 * applyBuilder is the setup path. It copies the user id and mediation extras, swaps the context
 * provider, restores impression counters from preferences, and creates a network monitor if none
 * has a connectivity manager yet. applyManagerSettings then pushes a manager's config into device
 * info, ad settings, analytics, privacy and consent. Actions passed to runOrQueue are held while
 * busy and released later by flushPendingActions.
 */
package com.cleversolutions.internal.services

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessage
import com.cleversolutions.ads.mediation.ContextProvider
import com.cleversolutions.basement.BackgroundExecutor
import com.cleversolutions.basement.ListenerList
import com.cleversolutions.internal.DeviceUtils
import com.cleversolutions.internal.consent.ConsentManager
import com.cleversolutions.internal.content.InterstitialContent
import com.cleversolutions.internal.impl.AdSettingsImpl
import com.cleversolutions.internal.impl.CasManagerBuilder
import com.cleversolutions.internal.impl.ManagerImpl
import com.squareup.picasso.Picasso
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToLong
import okhttp3.OkHttpClient

internal object SdkCore {

    val activityTracker = ActivityLifecycleTracker()
    val consent = ConsentManager()
    val analytics = AnalyticsReporter()
    val privacySettings = PrivacySettings()
    val deviceInfo = DeviceInfo()
    val httpClient = OkHttpClient()
    /**
     * Filled only from builder mediation extras. Keys are added or overwritten and never removed
     * here.
     */
    private val metadata = ConcurrentHashMap<String, String>()

    /**
     * Weak references keep this registry from holding managers alive, so findManager returns null
     * once a manager has been collected.
     */
    private val managers = ConcurrentHashMap<String, WeakReference<ManagerImpl>>()

    /**
     * English symbols keep the decimal separator a dot on every device locale; for example
     * 12.3456789 formats as "12.345679".
     */
    val decimalFormat: DecimalFormat = DecimalFormat(
        "#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH)
    ).apply { maximumFractionDigits = 6 }

    var isDebugMode = false
        private set

    /**
     * Null means test mode is not yet resolved. The first updateTestMode call stores the result
     * and later calls return it unchanged.
     */
    var testMode: Boolean? = null
        private set

    var isTestDevice = false
        private set

    var returnToAppTrigger: ReturnToAppTrigger? = null
        private set

    var impressionDepth = 0
        private set

    /**
     * Revenue is kept in millionths, so a reported revenue of 0.0025 adds 2500.
     */
    var impressionRevenue = 0L
        private set

    /**
     * Stays 0 until a manager config supplies a positive timeout; zero or negative config values
     * never overwrite it.
     */
    var loadTimeout = 0
        private set

    var isInitialized = false
        private set

    var userId = ""
        private set

    /**
     * The starting provider is built with null arguments. replaceService registers lifecycle
     * callbacks only while the current provider's contextOrNull is null.
     */
    var service: ContextProvider = ActivityTracker(null, null)
        private set

    var networkState: NetworkState = NetworkStateDetector(null)
        private set

    private var picassoInstance: Picasso? = null
    private val pendingActions = ListenerList<Runnable>()

    /**
     * True while an activity is paused or a consent flow is showing; runOrQueue and
     * flushPendingActions both check it.
     */
    val isBusy: Boolean
        get() = activityTracker.wasPaused || consent.isFlowShowing()

    /**
     * Built on first access from the provider's application context and cached, so a context must
     * already be available.
     */
    val picasso: Picasso
        get() = picassoInstance ?: let {
            val built = Picasso.Builder(service.context.applicationContext).build()
            picassoInstance = built
            built
        }

    val sharedPreferences: SharedPreferences
        get() = service.context.getPrefs()

    fun replaceReturnToAppTrigger(trigger: ReturnToAppTrigger?) {
        returnToAppTrigger = trigger
    }

    fun markInitialized() {
        isInitialized = true
    }

    /**
     * A non-positive config timeout leaves the previous loadTimeout in place; the remaining
     * settings are applied in a fixed order ending with a consent refresh.
     */
    fun applyManagerSettings(manager: ManagerImpl) {
        val config = manager.settings
        if (config.loadTimeout > 0) {
            loadTimeout = config.loadTimeout
        }
        val context = service.context
        deviceInfo.loadRemoteData(context, config, manager.managerId)
        (CAS.settings as AdSettingsImpl).applyRemoteSettings(context, config)
        analytics.updateFromConfig(config)
        privacySettings.applyRemoteData(config)
        consent.refresh()
    }

    /**
     * The application callbacks are registered only when the current provider has no context.
     * Otherwise the old ContextAwareProvider is detached before the new one is attached, so only
     * the active provider receives activity events.
     */
    fun replaceService(newService: ContextProvider) {
        if (newService == service) {
            return
        }
        if (service.contextOrNull == null) {
            newService.application.registerActivityLifecycleCallbacks(activityTracker)
        } else {
            val current = service
            if (current is ContextAwareProvider) {
                activityTracker.listeners.remove(current)
            }
        }
        service = newService
        if (newService is ContextAwareProvider) {
            activityTracker.listeners.add(newService)
        }
    }

    /**
     * Returns null both for absent keys and when the lookup throws, after logging the error.
     */
    fun getMetadataValue(key: String): String? = try {
        metadata[key]
    } catch (throwable: Throwable) {
        ErrorLogger.log(throwable, LogMessage.build("Get CAS Metadata", ": "), "CAS", throwable)
        null
    }

    fun applyBuilder(builder: CasManagerBuilder) {
        if (builder.userId.isNotEmpty()) {
            // An empty builder userId keeps the current userId instead of clearing it.
            userId = builder.userId
        }
        if (builder.mediationExtras.isNotEmpty()) {
            for ((key, value) in builder.mediationExtras) {
                metadata[key] = value
            }
        }
        // The provider is swapped before preferences are read, so the context below comes from the
        // new provider.
        builder.contextService?.let { replaceService(it) }

        val context = service.context
        try {
            val prefs = context.getPrefs()
            val editor = prefs.edit()
            // Stored values win; the current in-memory counters are used only when the keys are
            // absent.
            impressionDepth = prefs.getInt("prefs_impression_depth", impressionDepth)
            impressionRevenue = prefs.getLong("prefs_impression_revenue", impressionRevenue)
            privacySettings.syncPrivacyPrefs(prefs, editor)
            editor.apply()
        } catch (throwable: Throwable) {
            ErrorLogger.log(throwable, LogMessage.build("Edit CAS Prefs failed", ": "), "CAS", throwable)
        }

        // On API 21 and later a callback monitor running on the background executor is used. If
        // creation throws, the error is logged and the previous detector stays.
        if (networkState.connectivityManager == null) {
            try {
                networkState = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    NetworkCallbackMonitor(context, BackgroundExecutor.getAsyncExecutor())
                } else {
                    NetworkStateDetector(context)
                }
            } catch (throwable: Throwable) {
                ErrorLogger.log(throwable, LogMessage.build("NetworkStateManager", ": "), "CAS", throwable)
            }
        }

        MediationManager.refresh()
        consent.applyBuilder(builder)
    }

    /**
     * forceTestMode true returns true at once. With no Android id it returns false and caches
     * false. A match with any configured test device id sets both testMode and isTestDevice.
     */
    fun updateTestMode(context: Context, forceTestMode: Boolean): Boolean {
        if (testMode != null) {
            return testMode!!
        }
        testMode = forceTestMode
        if (forceTestMode) {
            return true
        }

        val androidId = deviceInfo.loadAndroidId(context) ?: return false
        val testDevices = CAS.settings.testDeviceIds

        for (deviceId in testDevices) {
            if (androidId == deviceId) {
                Log.w(
                    "CAS",
                    "Test ads mode is activated because your device is listed for testing."
                )
                testMode = true
                isTestDevice = true
                break
            }
        }

        return if (testMode == false) {
            Log.i("CAS", deviceInfo.testDeviceMessage)
            false
        } else {
            true
        }
    }

    /**
     * Does nothing if the value is unchanged. The mediation debug update is posted to the
     * background executor rather than run on the caller's thread.
     */
    fun setDebugMode(enabled: Boolean) {
        if (isDebugMode == enabled) {
            return
        }
        Log.w("CAS", "Debug mode changed to $enabled")
        isDebugMode = enabled
        BackgroundExecutor.post(::updateDebugState)
    }

    private fun updateDebugState() {
        MediationManager.updateDebugMode()
    }

    // Queues the action while the SDK is busy, otherwise dispatches it depending on the network state.
    fun runOrQueue(action: Runnable): Boolean {
        if (isBusy) {
            pendingActions.add(action)
        } else {
            // Returns false only when online and no interstitial content callback list exists.
            // Offline, the action goes to networkState.post.
            if (networkState.isConnected()) {
                val contentList = InterstitialContent.getInstance()
                    ?.getCallbacks()
                if (contentList != null) {
                    contentList.add(action)
                    return true
                } else {
                    return false
                }
            } else {
                networkState.post(action)
            }
        }
        return true
    }

    /**
     * Does nothing while busy, so a caller must invoke it again once the SDK is no longer busy.
     */
    fun flushPendingActions() {
        if (!isBusy) {
            DeviceUtils.flush(pendingActions)
        }
    }

    /**
     * Also makes this manager the global CAS.manager; a later manager with the same id replaces
     * the earlier registry entry.
     */
    fun registerManager(manager: ManagerImpl) {
        CAS.manager = manager
        managers[manager.managerId] = WeakReference(manager)
    }

    fun findManager(managerID: String): ManagerImpl? = managers[managerID]?.get()

    /**
     * The editor is obtained before anything changes, so if preferences cannot be opened both
     * counters stay as they were. Depth grows on every call, while revenue is added only when
     * positive.
     */
    fun recordImpression(context: Context, revenue: Double) {
        try {
            val editor = context.getPrefs().edit()
            impressionDepth++
            editor.putInt("prefs_impression_depth", impressionDepth)
            if (revenue > 0.0) {
                // For example 0.00123456789 times 1000000 is 1234.56789, which rounds to 1235.
                impressionRevenue += (revenue * 1000000).roundToLong()
                editor.putLong("prefs_impression_revenue", impressionRevenue)
            }
            editor.apply()
        } catch (throwable: Throwable) {
            ErrorLogger.log(throwable, LogMessage.build("Edit CAS Prefs failed", ": "), "CAS", throwable)
        }
    }

}
