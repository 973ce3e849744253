/*
 * Coordinates interstitial, rewarded and banner ad loading for one manager by turning every public
 * request into a Task and handing it to BackgroundExecutor, where Task.run dispatches on an
 * integer action code. Construction registers the manager with SdkCore and posts INITIALIZE.
 * Initialization then picks cached, test-demo or freshly loaded RemoteConfig, merges it in
 * onSettingsUpdated and finishes in completeInitialization. That last step rebuilds every
 * mediation controller with the final weights, sets the initialized flag and schedules SEND_EVENT
 * so the init listeners are told once. The settings, the three kinds of mediation and the
 * enabledPlacements bit mask are shared state that the tasks read and replace.
 */
package com.cleversolutions.internal.impl

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdManager
import com.cleversolutions.ads.AdRequest2
import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.InterstitialEvent
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationCallbacks
import com.cleversolutions.basement.BackgroundExecutor
import com.cleversolutions.basement.ListenerList
import com.cleversolutions.internal.RemoteConfig
import com.cleversolutions.internal.RemoteSettingsLoader
import com.cleversolutions.internal.content.BannerContent
import com.cleversolutions.internal.content.InterstitialContent
import com.cleversolutions.internal.mediation.BannerMediation
import com.cleversolutions.internal.mediation.MediationController
import com.cleversolutions.internal.services.MediationManager
import com.cleversolutions.internal.services.ReturnToAppTrigger
import com.cleversolutions.internal.services.SdkCore
import com.cleversolutions.internal.services.saveBannerSize
import com.cleversolutions.internal.services.saveUsedFormats
import com.google.gson.Gson
import java.util.concurrent.Callable

/**
 * Both the public ad API and the mediation callback target; mediations receive this instance
 * through attach.
 */
internal class ManagerImpl(builder: CasManagerBuilder) : AdManager, MediationCallbacks {

    /**
     * Bit mask of enabled ad types, one bit per type as returned by AdType.mask(); changed only by
     * applyEnabled.
     */
    private var enabledPlacements = builder.enabledAdTypes
    /**
     * One banner mediation per banner size; loadBanner fills it, and completeInitialization
     * replaces the whole map.
     */
    private var bannerMediations = HashMap<AdSize2, BannerMediation>()
    private var lastPageAdContent: LastPageAdContent? = null

    override val loadListeners = ListenerList<AdLoadCallback?>()

    val lastPageAd: LastPageAdContent?
        get() = lastPageAdContent

    override fun showInterstitial(activity: Activity, listener: AdCallback?) {
        BackgroundExecutor.execute(Task(SHOW_INTERSTITIAL, activity, listener))
    }

    override fun addCallback(listener: AdCallback) {
        BackgroundExecutor.execute(Task(ADD_CALLBACK, listener))
    }

    override fun setLastPageAd(content: LastPageAdContent?) {
        // A null content clears the page; a content with an empty destination URL is rejected and
        // also clears any content set earlier.
        lastPageAdContent = if (content != null && content.getDestinationURL().isEmpty()) {
            Log.e(
                "CAS",
                "Last Page Ad should always have a non-empty destination URL. Please fill ad fields and try again to apply the content."
            )
            null
        } else content
    }

    /**
     * The change is applied later on the executor, so isEnabled may still report the old value
     * right after this returns.
     */
    override fun setEnabled(type: AdType, value: Boolean) {
        if (SdkCore.isDebugMode) {
            Log.v("CAS", "Set enabled processing by user of type $type to $value")
        }
        BackgroundExecutor.execute(Task(APPLY_ENABLE, type, value))
    }

    override fun isEnabled(type: AdType): Boolean {
        // Masks the placements with the type's bit and compares with the bit, e.g. placements 3
        // and a type mask of 4 give 0, not 4, so false.
        val typeMask = type.mask()
        return enabledPlacements and typeMask == typeMask
    }

    override fun showRewarded(activity: Activity, listener: AdCallback?) {
        BackgroundExecutor.execute(Task(SHOW_REWARDED, activity, listener))
    }

    override fun isTestMode(): Boolean = SdkCore.testMode == true

    override fun loadInterstitial() {
        BackgroundExecutor.execute(Task(LOAD_INTERSTITIAL))
    }

    override fun loadRewarded() {
        BackgroundExecutor.execute(Task(LOAD_REWARDED))
    }

    override fun isInterstitialReady(): Boolean {
        // Reports not ready while any interstitial content is on screen, even if a loaded ad is
        // waiting.
        return !InterstitialContent.isShowing() && interstitialMediation.isAdReady()
    }

    override fun isRewardedReady(): Boolean {
        return rewardedMediation.isAdReady()
    }

    override fun clearOverlay() {
        BackgroundExecutor.execute(Task(CLEAR_OVERLAY))
    }

    override fun closeOverlay() {
        BackgroundExecutor.execute(Task(CLOSE_OVERLAY))
    }

    // CAS Internal
    override val managerId: String = builder.casId

    /**
     * Starts as a default RemoteConfig and is replaced during initialization; the setter stays
     * private so only this class swaps it.
     */
    var settings: RemoteConfig = RemoteConfig()
        private set

    /**
     * Built with empty weights before any settings arrive; completeInitialization replaces both
     * controllers with copies that carry the real weights.
     */
    var interstitialMediation = MediationController(
        AdType.Interstitial,
        settings,
        FloatArray(0),
        null
    )
        private set
    var rewardedMediation =
        MediationController(AdType.Rewarded, settings, FloatArray(0), null)
        private set

    private var initialized = false

    val initListeners = ListenerList<InitializationListener>()
    val eventListeners = ListenerList<InterstitialEvent>()

    /**
     * Order matters: listeners and mediation attachments are in place before INITIALIZE is posted,
     * so a fast initialization finds them.
     */
    init {
        builder.completionListener?.let {
            initListeners.add(it)
        }
        interstitialMediation.attach(this)
        rewardedMediation.attach(this)

        SdkCore.registerManager(this)
        BackgroundExecutor.post(Task(INITIALIZE, builder))
    }

    fun isInitialized() = initialized

    /**
     * The load mode value 1 is passed to the request as a true flag; any other value gives false.
     */
    fun newAdRequest(error: String?): AdRequest2 {
        return AdRequest2(
            error,
            this,
            settings.loadTime,
            settings.loadMode == 1
        )
    }

    //<editor-fold desc="Initialization">
    fun initialize(builder: CasManagerBuilder) {
        // The builder is applied to SdkCore first because the context and test-mode check below
        // read from SdkCore.
        SdkCore.applyBuilder(builder)
        val context = SdkCore.service.context.applicationContext
        // The cached config is restored in both branches: test mode still takes its cached flag,
        // and otherwise it becomes the settings.
        val cachedSettings = RemoteConfig.restore(context, this)
        if (SdkCore.updateTestMode(context, builder.testAdMode)) {
            // In test mode, use demo ad data
            if (SdkCore.isDebugMode) {
                Log.d("CAS", "Apply DEMO ad data for test")
            }
            // Test mode starts from a fresh config and copies only networks, mediation data and
            // network extras from the metadata JSON when that value is present and non-empty.
            settings = RemoteConfig().apply {
                // Try load Demo Ad data
                val demoJson = SdkCore.getMetadataValue("testMediationData")
                if (demoJson != null && demoJson.isNotEmpty()) {
                    val demoConfig = Gson().fromJson(demoJson, RemoteConfig::class.java)
                    networks = demoConfig.networks
                    mediationData = demoConfig.mediationData
                    networkExtras = demoConfig.networkExtras
                }
                // Weights descend by network order
                val size = networks.size
                val weights = FloatArray(size)
                // Each network gets (count − index) / 1000, so three networks give 0.003, 0.002
                // and 0.001, the first network ranking highest for every format.
                for (i in 0 until size) weights[i] = (networks.size - i) / 1000f
                interstitialWeights = weights
                bannerWeights = weights
                rewardedWeights = weights
                cached = cachedSettings.cached
            }
            // A Last Page Ad the user set before initialization is kept; the demo page is only
            // filled in when none exists.
            if (lastPageAdContent == null) {
                setLastPageAd(
                    LastPageAdContent(
                        "Clever Ads Solutions",
                        "Nice job! You're displaying test ad from CAS.",
                        "https://sdk-vendor.example",
                        "https://assets.example/cas_bg.jpg",
                        "https://sdk-vendor.example/land/img/mediation/test/round-logo.png"
                    )
                )
            }
            // A test manager id without a dot skips both the cache and the remote load;
            // onSettingsUpdated(null) keeps the demo settings and finishes initialization
            // directly.
            if (!managerId.contains('.')) {
                onSettingsUpdated(null)
                return
            }
        } else {
            settings = cachedSettings
        }
        // Check settings actual state or request update
        if (cachedSettings.cached) {
            if (SdkCore.isDebugMode) {
                Log.d("CAS", "Remote Settings loaded from cache")
            }
            // In test mode this still goes through the merge in onSettingsUpdated, which keeps the
            // demo networks.
            onSettingsUpdated(cachedSettings)
        } else {
            if (SdkCore.isDebugMode) {
                Log.d("CAS", "Require update Remote Settings")
            }
            // Runs the loader synchronously on the current thread with the enabled placements and
            // framework details from the builder.
            RemoteSettingsLoader(
                context,
                this,
                enabledPlacements,
                builder.framework,
                builder.frameworkVersion
            ).run()
        }
    }

    /**
     * A null update keeps the current settings but still applies them to SdkCore and completes
     * initialization.
     */
    fun onSettingsUpdated(update: RemoteConfig?) {
        update?.also {
            if (SdkCore.isDebugMode) {
                Log.d("CAS", "Update Remote settings success")
            }
            // Test mode copies only timing, flags, sizes and cache fields, so networks, mediation
            // data and weights stay from the demo config.
            if (isTestMode()) {
                // Keep the test mediation data and take the remaining settings
                settings.flags = it.flags
                settings.bannerInterval = it.bannerInterval
                settings.interstitialInterval = it.interstitialInterval
                settings.testFlags = it.testFlags
                settings.loadTime = it.loadTime
                settings.versionCode = it.versionCode
                settings.adSizes = it.adSizes
                settings.cacheMode = it.cacheMode
                settings.rewardDelay = it.rewardDelay
            } else {
                // Use the updated settings
                settings = it
            }
        }
        SdkCore.applyManagerSettings(this)
        completeInitialization()
    }

    /**
     * The settings could not be loaded: the init listeners get the error and stay registered.
     */
    fun onSettingsFailed() {
        BackgroundExecutor.post(Task(CAS_NOT_LOADED))
    }

    fun completeInitialization() {
        // When runOrQueue returns true the method stops here; the COMPLETED task handed to it
        // dispatches back into this method from Task.run.
        if (SdkCore.runOrQueue(Task(COMPLETED))) {
            return
        }
        // Complete SDK initialization
        if (isTestMode()) {
            Log.e(
                "CAS",
                "Initialization complete in TEST AD MODE by CAS version: ${CAS.getVersion()}" +
                        " for enabled placements: ${enabledPlacements.toString(2)}" +
                        "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\nMake sure you replace these test ad mode to FALSE before publishing your app.\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            )
        } else {
            Log.d(
                "CAS",
                "Initialization complete with id: ${managerId}" +
                        " by CAS version: ${CAS.getVersion()}" +
                        " for enabled placements: ${enabledPlacements.toString(2)}" +
                        " in ${settings.loadTime}"
            )
        }
        MediationManager.applySettings(settings)
        initialized = true
        // A new map is filled from the old one and then swapped in, so each banner mediation
        // created before initialization with empty weights gets the banner weights.
        bannerMediations = HashMap<AdSize2, BannerMediation>(bannerMediations.size).also {
            for (entry in bannerMediations) {
                it[entry.key] = entry.value.withBannerSettings(settings, settings.bannerWeights)
            }
        }
        interstitialMediation = interstitialMediation.withSettings(settings, settings.interstitialWeights)
        rewardedMediation = rewardedMediation.withSettings(settings, settings.rewardedWeights)
        // Listeners are notified only if at least one is registered; SEND_EVENT is handled in
        // Task.call, not in run.
        if (initListeners.getHead() != null) {
            BackgroundExecutor.schedule(0L, Task(SEND_EVENT))
        }
    }
    //</editor-fold>

    //<editor-fold desc="Banner view">
    fun loadBanner(container: BannerInternal, content: BannerContent?) {
        // A container whose size already has a mediation reuses it and returns without creating or
        // saving anything.
        bannerMediations[container.getSize()]?.also {
            it.bindView(container, content)
            return
        }
        // Before initialization the banner gets empty weights; completeInitialization later swaps
        // in a copy built with the banner weights.
        val weights = if (initialized) settings.bannerWeights else FloatArray(0)
        val mediation = BannerMediation(AdType.Banner, settings, weights, container.getSize())
        mediation.attach(this)
        // The size is saved to shared preferences only when a new mediation is created for it.
        SdkCore.sharedPreferences.saveBannerSize(container.getSize())
        bannerMediations[container.getSize()] = mediation
        mediation.bindView(container, content)
    }

    /**
     * Posts the load of an ad into the [container], which shows its [content] again when it has
     * one.
     */
    fun requestBanner(container: BannerInternal, content: BannerContent?) {
        BackgroundExecutor.execute(Task(LOAD_BANNER, container, content))
    }

    /**
     * Posts the move of the banner mediation of the [size] to the [newSize].
     */
    fun updateBannerSize(size: AdSize2, newSize: AdSize2) {
        BackgroundExecutor.execute(Task(UPDATE_BANNER_SIZE, size, newSize))
    }
    //</editor-fold>

    //<editor-fold desc="Background Task">
    private inner class Task(val action: Int, val arg1: Any?, val arg2: Any?) : Runnable, Callable<Any> {
        /**
         * Shortcut for actions with one argument or none; the missing arguments stay null.
         */
        constructor(action: Int, arg1: Any? = null) : this(action, arg1, null)

        /**
         * Only SEND_EVENT does work here; every other action returns Unit without effect, and run
         * has no SEND_EVENT branch.
         */
        override fun call(): Any {
            if (action == SEND_EVENT) {
                val initRequest = manager.newAdRequest(null)
                var caller = manager.initListeners.getHead()
                while (caller != null) {
                    // The next link is read before the callback runs, and each callback's
                    // exception is logged so the remaining listeners are still called.
                    val next = caller.getNext()
                    try {
                        caller.getValue().onCASInitialized(initRequest)
                    } catch (e: Throwable) {
                        Log.e("CAS", "From event", e)
                    }
                    caller = next
                }
                // Clearing after a successful notice means each listener hears success at most
                // once; listeners added later wait for another SEND_EVENT.
                manager.initListeners.clear()
            }
            return Unit
        }

        override fun run() {
            when (action) {
                COMPLETED -> manager.completeInitialization()
                INITIALIZE -> manager.initialize(arg1 as CasManagerBuilder)
                LOAD_INTERSTITIAL -> {
                    val mediation = manager.interstitialMediation
                    mediation.prepareLoad()
                    mediation.load()
                }
                LOAD_REWARDED -> {
                    manager.rewardedMediation.apply {
                        prepareLoad()
                        load()
                    }
                }
                // Interstitials are shown only when canShow allows it; rewarded content below is
                // shown without that check.
                SHOW_INTERSTITIAL -> InterstitialContent(
                    manager.interstitialMediation,
                    arg2 as? AdCallback
                ).apply {
                    if (canShow()) show(arg1 as? Activity)
                }
                SHOW_REWARDED -> InterstitialContent(manager.rewardedMediation, arg2 as? AdCallback)
                    .show(arg1 as? Activity)
                // SdkCore holds one return-to-app trigger, so this replaces any trigger that was
                // registered before.
                ADD_CALLBACK ->
                    SdkCore.replaceReturnToAppTrigger(ReturnToAppTrigger(manager, arg1 as AdCallback))
                CLEAR_OVERLAY -> {
                    // The trigger is removed only if it names no manager or names this one, so one
                    // manager cannot clear another's trigger.
                    val triggerManager = SdkCore.returnToAppTrigger?.manager?.get()
                    if (triggerManager == null || triggerManager == manager) {
                        SdkCore.replaceReturnToAppTrigger(null)
                    }
                }
                CLOSE_OVERLAY -> SdkCore.returnToAppTrigger?.skipNextTrigger()
                APPLY_ENABLE -> applyEnabled(
                    manager,
                    arg1 as AdType,
                    arg2 as Boolean
                )
                UPDATE_BANNER_SIZE -> {
                    // Looks up the mediation by the old size and does nothing when no banner of
                    // that size was loaded.
                    val mediation = manager.bannerMediations[arg1 as AdSize2]
                    mediation?.updateSize(arg2 as AdSize2)
                }
                LOAD_BANNER -> manager.loadBanner(
                    arg1 as BannerInternal,
                    arg2 as? BannerContent
                )
                // Sends a request carrying the error "No connection" to every init listener
                // without removing them, so a later success reaches the same listeners.
                CAS_NOT_LOADED -> {
                    val initRequest = manager.newAdRequest("No connection")
                    var caller = manager.initListeners.getHead()
                    while (caller != null) {
                        val next = caller.getNext()
                        try {
                            caller.getValue().onCASInitialized(initRequest)
                        } catch (e: Throwable) {
                            Log.e("CAS", "From event", e)
                        }
                        caller = next
                    }
                }
            }
        }

        /**
         * Gives Task code a named reference to the enclosing manager.
         */
        val manager: ManagerImpl
            get() = this@ManagerImpl
    }
    //</editor-fold>

    companion object {
        /**
         * Action codes read by Task; each value selects one branch in run or call, so the codes
         * must stay distinct.
         */
        private const val COMPLETED = 19
        private const val INITIALIZE = 1
        private const val SEND_EVENT = 15
        private const val CAS_NOT_LOADED = 20
        private const val APPLY_ENABLE = 7
        private const val UPDATE_BANNER_SIZE = 8
        private const val LOAD_BANNER = 11
        private const val LOAD_INTERSTITIAL = 2
        private const val LOAD_REWARDED = 3
        private const val SHOW_INTERSTITIAL = 4
        private const val SHOW_REWARDED = 5
        private const val ADD_CALLBACK = 16
        private const val CLEAR_OVERLAY = 17
        private const val CLOSE_OVERLAY = 18

        /**
         * Enabling sets the type's bit, saves the new mask and notifies the matching mediations;
         * disabling only clears the bit, without saving or notifying.
         */
        @JvmStatic
        internal fun applyEnabled(client: ManagerImpl, type: AdType, enabled: Boolean) {
            val mask = type.mask()
            if (enabled) {
                client.enabledPlacements = client.enabledPlacements or mask
                SdkCore.sharedPreferences.saveUsedFormats(client.enabledPlacements)
                // Mask 1 notifies every banner mediation of each size, 2 the interstitial one and
                // 4 the rewarded one; other masks notify nothing.
                when (mask) {
                    1 -> {
                        for (unit in client.bannerMediations)
                            unit.value.onEnabled()
                    }
                    2 -> client.interstitialMediation.onEnabled()
                    4 -> client.rewardedMediation.onEnabled()
                }
            } else {
                // OR then XOR always clears the bit, e.g. placements 7 and mask 2 give 7 xor 2 =
                // 5, while 5 with mask 2 stays 5 instead of toggling.
                client.enabledPlacements =
                    mask xor (client.enabledPlacements or mask)
            }
        }
    }
}
