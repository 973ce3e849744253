package com.cleversolutions.ads.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdManager
import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.AdSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BidAgent
import com.cleversolutions.basement.BackgroundExecutor
import com.cleversolutions.basement.ClassLoaderUtils
import com.cleversolutions.internal.mediation.NetworkNames
import com.cleversolutions.internal.services.MediationManager
import com.cleversolutions.internal.services.SdkCore
import java.lang.ref.WeakReference
import kotlin.reflect.KClass
import org.json.JSONException

/**
 * ## Mediation adapter for an ad network.
 * Initializes the ad network SDK and tracks its state.
 *
 * @param net Name of ad network.
 */
abstract class NetworkAgent(val net: String) {

    open val isEarlyInit: Boolean
        get() = false

    /**Implementation class for network adapter and creating ad agents.
     * Default return common [NetworkNames].
     */
    open val networkClass: KClass<*> get() = NetworkNames::class

    /**
     * Application identifier of the network.
     */
    var appID: String = ""

    internal var errorMessage: String? = null
    private var listeners: MutableList<WeakReference<InitListener>>? = null
    internal val adTypeECPM = FloatArray(3)

    /** Initialization state */
    internal var state = STATE_NEW

    /**
     * Subclasses may override this, so it can be true while state is not yet STATE_INITIALIZED.
     */
    open val isInitialized: Boolean get() = state == STATE_INITIALIZED

    /** Sets INITIALIZED state
     * without calling onInitialized()
     */
    protected fun skipInitialize() {
        // Only moves out of NEW. Listeners are not notified, and a failed, timed-out or running
        // init is left alone.
        if (state == STATE_NEW) {
            state = STATE_INITIALIZED
        }
    }

    open fun onInitSecondProcess(context: Context) {}

    /** Check and start init ad network SDK. */
    internal fun initialize(listener: InitListener? = null) {
        if (isInitialized) {
            // Syncs state with an overridden isInitialized, so later checks on state agree with
            // it.
            state = STATE_INITIALIZED
            listener?.onInit(this)
        } else {
            when (state) {
                // A running init only queues the listener; it is called when the result arrives.
                STATE_INITIALIZING -> addListener(listener)
                // Terminal states answer at once; the listener can read errorMessage for the
                // reason.
                STATE_NO_INITIALIZATION, STATE_DISPOSED -> listener?.onInit(this)
                else -> if (validateBeforeInit()) {
                    addListener(listener)
                    state = STATE_INITIALIZING
                    startInit()
                }
            }
        }
    }

    /**
     * Kotlin parses this as (loadTimeout and 1) != 1, so it is true for even values: 10 gives
     * true, 15 gives false.
     */
    val isAvoidAndroid8ANRAllowed: Boolean
        get() = SdkCore.loadTimeout and 1 != 1

    /**
     * Get demo mode status for current session.
     */
    val isDemoAdMode: Boolean get() = SdkCore.testMode == true

    /**
     * Settings for current mediation manager.
     */
    val settings: AdSettings get() = CAS.settings

    /**
     * Get String data from Settings MetaData if exist.
     */
    fun getMetaData(key: String): String? = SdkCore.getMetadataValue(key)

    /**
     * Access similar to Bool Getter of GDPR, CCPA and Consent Flag settings.
     */
    val privacySettings get() = SdkCore.privacySettings

    /**
     * User Identifier from Settings to distinguish user in callbacks if needed.
     */
    val userID: String get() = SdkCore.userId

    /**
     * Provider that allow track Activity, main Application components.
     */
    val contextService: ContextProvider get() = SdkCore.service

    fun getRemoteField(fieldId: Int, adSize: AdSize2?, portrait: Boolean, initial: Boolean): String {
        return RemoteFieldProvider().read(fieldId, adSize, portrait, initial)
    }

    /**
     * Function that called when load Bidding ads.
     *
     * *Return* [BidAgent] or null if not implemented.
     */
    @Throws(JSONException::class)
    open fun initBidding(type: Int, info: NetworkInfo2, adSize: AdSize2?): BidAgent? = null

    /** Implementation Ignition for current network */
    abstract fun initMain()

    @Throws(JSONException::class)
    open fun prepareSettings(info: NetworkInfo2) {}

    /** Implementation Agent for Banner ad. */
    @Throws(MediationException::class, JSONException::class)
    open fun initBanner(info: NetworkInfo2, adSize: AdSize2): BaseBannerAd {
        throw NotImplementedError("Format not supported")
    }

    /** Implementation Agent for Front ad. */
    @Throws(MediationException::class, JSONException::class)
    open fun initInterstitial(info: NetworkInfo2): AdAgent {
        throw NotImplementedError("Format not supported")
    }

    /** Implementation Agent for Rewarded ad. */
    @Throws(MediationException::class, JSONException::class)
    open fun initRewarded(info: NetworkInfo2): AdAgent {
        throw NotImplementedError("Format not supported")
    }

    /** Implementation Agent for Application Open ad. */
    open fun initAppOpenAd(adUnitId: String, manager: AdManager): AppOpenAgent? = null

    /**
     * @return Print information about error if any incorrect Integration, otherwise null.
     */
    open fun getIntegrationError(context: Context): String? = null

    /**
     * Error in the State of the Project or empty text if everything is ok.
     */
    open fun getVerifyError(): String = ""

    /**
     * The default ignores the flag; validateBeforeInit always passes false.
     */
    open fun getVerifyError(checkNetworkVersion: Boolean): String = getVerifyError()

    internal fun validateBeforeInit(): Boolean {
        var error: String?
        try {
            // An exception thrown while verifying is treated as the error text, so it cannot
            // escape initialize.
            error = getVerifyError(false)
        } catch (e: Throwable) {
            error = e.toString()
        }
        if (!error.isNullOrEmpty()) {
            Log.e("CAS", "$net Verification failed: $error")
            state = STATE_DISPOSED
            errorMessage = error
            return false
        }
        return true
    }

    private fun startInit() {
        // unlockInitializeNetwork calls this on any adapter by name, so only one that is still
        // INITIALIZING may start.
        if (state != STATE_INITIALIZING) return
        // State stays INITIALIZING; unlockInitializeNetwork(net) resumes it later.
        if (MediationManager.lockedNetworks?.contains(net) == true) {
            if (SdkCore.isDebugMode)
                log("Delayed init cause by locked another network")
            return
        }
        if (SdkCore.isDebugMode)
            log(buildString {
                append("Begin init with B[")
                append(adTypeECPM[0])
                append("] I[")
                append(adTypeECPM[1])
                append("] R[")
                append(adTypeECPM[2])
                append(']')
            })
        try {
            initMain()
            // Wait response from network
            if (!isInitialized && state == STATE_INITIALIZING)
                // Waits DELAY_INIT_TIME (1000 × 15) for onInitialized; the check runs again when
                // the wait ends, because a result may arrive meanwhile.
                BackgroundExecutor.postDelayed(DELAY_INIT_TIME) {
                    // Init not completed
                    if (!isInitialized && state == STATE_INITIALIZING)
                        onInitializeTimeout()
                }
        } catch (ie: ActivityNotFoundException) {
            if (SdkCore.isDebugMode)
                log("Delayed init cause Activity not found")
            // State stays INITIALIZING, so the retry passes the guard at the top.
            val delayedInit = Runnable { startInit() }
            if (!SdkCore.runOrQueue(delayedInit))
                // Falls back to a retry after 1000 × 2 when SdkCore does not queue the runnable.
                BackgroundExecutor.postDelayed(1000L * 2, delayedInit)

        } catch (e: Throwable) {
            // Unlike a failure reported through onInitialized, this path schedules no return to
            // NEW.
            state = STATE_DISPOSED
            val message: String?
            if (e is NoClassDefFoundError || e is ClassNotFoundException) {
                // A missing class means the network SDK is not on the classpath; no stack trace is
                // logged for it.
                message = "SDK Not Found"
            } else {
                Log.e("CAS", "$net Initialization failed: ${e.javaClass.name}", e)
                message = e.message
            }
            errorMessage = message
            notifyListeners()
            // Listeners are dropped after they are told, so a later init attempt starts with an
            // empty list.
            listeners = null
        }
    }

    /**
     * Called when the network does not complete initialization in time.
     */
    open fun onInitializeTimeout() {
        // Listeners are kept, and a late onInitialized still overrides this state.
        state = STATE_NO_INITIALIZATION
        errorMessage = "canceled by time out"
        Log.e("CAS", "$net Initialization canceled by time out")
        notifyListeners()
    }

    /**
     * Call onInitialized(true)
     * or onInitialized(false, error message) if failed.
     */
    fun onInitialized(success: Boolean, message: String) {
        // The result is applied on the background executor, never on the caller's thread.
        BackgroundExecutor.post(makeInitResult(success, message))
    }

    /**
     * Marks initialization as successful after a delay.
     */
    fun onInitializeDelayed() {
        onInitializeDelayed(DELAY_VERIFY_TIME)
    }

    fun onInitializeDelayed(delay: Long) {
        BackgroundExecutor.postDelayed(delay, makeInitResult(true, ""))
    }

    private fun makeInitResult(success: Boolean, message: String) = Runnable {
        onInitResult(success, message)
    }

    private fun onInitResult(success: Boolean, message: String) {
        if (success) {
            if (SdkCore.isDebugMode)
                log("Initialization successes $message")
            state = STATE_INITIALIZED
            errorMessage = null
        } else {
            Log.e("CAS", "$net Initialization failed: $message")
            state = STATE_DISPOSED
            errorMessage = message

            // After DELAY_RESTORE_TIME a failed network goes back to NEW, so the next initialize
            // tries again. This is skipped if the state changed in between.
            BackgroundExecutor.postDelayed(DELAY_RESTORE_TIME) {
                if (state == STATE_DISPOSED) {
                    state = STATE_NEW
                    errorMessage = null
                    if (SdkCore.isDebugMode)
                        log("Initialization restored")
                }
            }
        }
        notifyListeners()
        // Listeners survive a failure and are told again by the next attempt's result.
        if (success) {
            listeners = null
        }
    }

    private fun notifyListeners() {
        // Listeners that have been collected are skipped but not removed from the list.
        listeners?.forEach { it.get()?.onInit(this) }
    }

    /**
     * Add listener only once.
     */
    private fun addListener(listener: InitListener?) {
        if (listener == null) return
        // References are weak, so a listener that is held nowhere else is never called.
        val reference = WeakReference(listener)
        listeners?.let {
            for (existing in it)
                // Duplicates are found by equality against the referent.
                if (existing.get() == listener) return
            it.add(reference)
        } ?: run {
            listeners = mutableListOf(reference)
        }
    }

    /**
     * Called when Debug Mode changed in Settings.
     * @param enabled Enabled status of Log SDK information for developer.
     */
    open fun onDebugModeChanged(enabled: Boolean) {}

    /**
     * Called when Mute Ad sounds changed in Settings.
     */
    open fun onMuteAdSoundsChanged(mute: Boolean) {}

    /**
     * Print log in console from current network for developer.
     */
    fun log(message: String) {
        if (SdkCore.isDebugMode)
            Log.println(Log.DEBUG, "CAS", "$net $message")
    }

    /**
     * Print warning in console from current network for developer.
     */
    fun warning(message: String) {
        Log.println(Log.WARN, "CAS", "$net $message")
    }

    /**
     * Locks initialization of other networks
     * until [unlockInitializeNetwork] is called for [network].
     */
    fun lockInitializeNetwork(network: String) {
        if (MediationManager.lockedNetworks == null) {
            MediationManager.lockedNetworks = mutableListOf(network)
        } else {
            // The same name may be added more than once. List.remove drops one entry, so each lock
            // needs its own unlock.
            MediationManager.lockedNetworks?.add(network)
        }
    }

    /**
     * Releases the lock set by [lockInitializeNetwork].
     */
    fun unlockInitializeNetwork(network: String) {
        MediationManager.lockedNetworks?.remove(network)
        // Resume initialization of the network
        MediationManager.adapters[network]?.startInit()
    }

    /**
     * @return Version of connected ad network SDK.
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    abstract fun getVersionAndVerify(): String

    /**
     * @return Version required for proper integration and work with ad network SDK.
     */
    abstract fun getRequiredVersion(): String

    /**
     * @return Version name of current Adapter for ad network SDK.
     */
    open fun getAdapterVersion(): String = ""

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun getConstValue(className: String, constName: String): String {
        val loadClass = ClassLoaderUtils.loadClass(className)
        if (loadClass != null) {
            val field = loadClass.getDeclaredField(constName)
            if (field != null) {
                // A null receiver reads a static field. An unloaded class or a null value yields
                // "".
                val value = field[null]
                if (value != null) return value.toString()
            }
        }
        return ""
    }

    companion object {
        private const val STATE_NEW = 1
        private const val STATE_INITIALIZING = 2
        private const val STATE_INITIALIZED = 0
        private const val STATE_DISPOSED = 5
        private const val STATE_NO_INITIALIZATION = 4
        private const val DELAY_INIT_TIME = 1000L * 15
        private const val DELAY_VERIFY_TIME = 500L
        private const val DELAY_RESTORE_TIME = 30000L
    }
}
