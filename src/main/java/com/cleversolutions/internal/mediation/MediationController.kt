package com.cleversolutions.internal.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BidAgent
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo2
import com.cleversolutions.internal.RemoteConfig
import com.cleversolutions.internal.bidding.BidManager
import com.cleversolutions.internal.impl.ManagerImpl
import com.cleversolutions.internal.services.MediationManager
import com.cleversolutions.internal.services.SdkCore
import java.lang.ref.WeakReference

/**
 * Mediation of one ad format: the waterfall of the configured networks and the bid units of the
 * networks that bid, built from the settings. The weights are the prices of the units in order.
 */
open class MediationController(
    val adType: AdType,
    settings: RemoteConfig,
    weights: FloatArray,
    private var adSize: AdSize2?
) {
    internal var manager: ManagerImpl? = null
        private set
    private var activity: WeakReference<Activity>? = null
    /** A load was asked of the manager before it had its settings. */
    private var loadPending = false

    val logTag: String = adType.name

    val adEntries: MediationWaterfall
    val bidManager: BidManager

    init {
        val units = ArrayList<MediationAgent>()
        val bids = ArrayList<BidAgent>()
        for (i in settings.networks.indices) {
            val net = settings.networks[i]
            // The n-th unit of a network takes the n-th entry of that network in mediationData,
            // or its first entry when there are fewer.
            val entries = settings.mediationData?.filter { it.getNetworkName() == net }.orEmpty()
            val nth = (0 until i).count { settings.networks[it] == net }
            val info = entries.getOrNull(nth) ?: entries.firstOrNull() ?: NetworkSettings(net)
            val price = if (i < weights.size) weights[i].toDouble() else 0.0
            val bid = try {
                MediationManager.getAdapter(net)?.initBidding(adType.value, info, adSize)
            } catch (e: Throwable) {
                Log.e("CAS", "$logTag $net bidding failed: $e")
                null
            }
            if (bid != null) bids.add(bid) else units.add(PendingUnit(info, price))
        }
        adEntries = MediationWaterfall(adType, units.toTypedArray(), 0, this)
        bidManager = BidManager(this, bids.toTypedArray())
    }

    val context: Context
        get() = activity?.get() ?: SdkCore.service.context

    fun getAdSize(): AdSize2? = adSize

    protected fun setAdSize(size: AdSize2) {
        adSize = size
    }

    internal fun attach(manager: ManagerImpl) {
        this.manager = manager
    }

    fun attachActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    /**
     * A new controller for new settings that keeps the manager and the activity of this one, and
     * starts the load asked of this one before the settings.
     */
    fun withSettings(settings: RemoteConfig, weights: FloatArray): MediationController =
        inherit(MediationController(adType, settings, weights, adSize))

    protected fun <T : MediationController> inherit(next: T): T {
        next.manager = manager
        next.activity = activity
        adEntries.reset()
        bidManager.reset()
        if (loadPending) next.load()
        return next
    }

    /** Drops the expired bids before a new load. */
    fun prepareLoad() {
        bidManager.releaseExpired()
    }

    /** Starts nothing while the manager has the format disabled: enabling loads. */
    fun load() {
        if (manager?.isEnabled(adType) == false) return
        if (manager?.isInitialized() == false) {
            loadPending = true
            return
        }
        bidManager.startRequest()
        adEntries.startRequest(this)
    }

    fun isAdReady(): Boolean = getReadyAgent(false) != null

    /**
     * The ready agent with the highest price, of the waterfall or, unless [waterfallOnly], of the
     * bids.
     */
    fun getReadyAgent(waterfallOnly: Boolean): AdAgent? {
        val agent = adEntries.findReadyAgent()
        val bid = if (waterfallOnly) null else bidManager.getReadyAgent()
        return if (bid != null && (agent == null || bid.cpm >= agent.cpm)) bid else agent
    }

    /** The waterfall skips the units priced below the best bid. */
    fun getFloorPrice(): Double = bidManager.getReadyPrice()

    fun notifyLoadedPrice(price: Double) {
        log("Loaded price $price")
    }

    fun notifyLoaded() {
        log("Ad loaded")
    }

    fun notifyFailed() {
        if (!isAdReady()) log("No ad loaded")
    }

    open fun onUnitUpdated(unit: MediationAgent, source: Int) {}

    fun onUnitPostponed() {}

    open fun onEnabled() {
        if (manager?.isInitialized() == true && !isAdReady()) load()
    }

    fun onStateCleared() {}

    fun onAgentReleased() {}

    /** Loads the next ad after a show. */
    fun loadNext() {
        load()
    }

    private fun log(message: String) {
        if (SdkCore.isDebugMode) Log.d("CAS", "$logTag $message")
    }

    /**
     * A unit of the waterfall whose agent is not created yet.
     */
    private class PendingUnit(info: NetworkInfo2, private val price: Double) : MediationAgent(info) {
        init {
            setState(1)
        }

        override fun getRevenue(): Double = price
    }
}
