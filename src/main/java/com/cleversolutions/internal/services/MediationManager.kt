package com.cleversolutions.internal.services

import android.app.Application
import android.util.Log
import com.cleversolutions.ads.mediation.NetworkAgent
import com.cleversolutions.basement.ClassLoaderUtils
import com.cleversolutions.internal.RemoteConfig
import com.cleversolutions.internal.mediation.NetworkSettings

/**
 * The network adapters by network name. The adapter of a network is the class
 * `com.cleversolutions.adapters.<name>Adapter` when it is on the classpath.
 */
internal object MediationManager {

    private val networks = arrayOf("AdMob", "Vungle", "Tapjoy", "AdColony", "MyTarget")

    val adapters = HashMap<String, NetworkAgent>()

    /** Networks whose initialization is locked by another network. */
    var lockedNetworks: MutableList<String>? = null

    /** Creates the adapters found on the classpath. */
    fun refresh() {
        for (net in networks) {
            if (adapters.containsKey(net)) continue
            try {
                val type = ClassLoaderUtils.loadClass("com.cleversolutions.adapters.${net}Adapter")
                    ?: continue
                adapters[net] = type.getDeclaredConstructor().newInstance() as NetworkAgent
            } catch (e: Throwable) {
                Log.e("CAS", "$net adapter failed: $e")
            }
        }
    }

    fun getAdapter(net: String): NetworkAgent? = adapters[net]

    /**
     * Gives each adapter its settings and its best unit price of each format, and starts the
     * networks that initialize early.
     */
    fun applySettings(config: RemoteConfig) {
        for (i in config.networks.indices) {
            val adapter = adapters[config.networks[i]] ?: continue
            val weights = arrayOf(config.bannerWeights, config.interstitialWeights, config.rewardedWeights)
            for (type in weights.indices) {
                val price = weights[type].getOrNull(i) ?: continue
                if (price > adapter.adTypeECPM[type]) adapter.adTypeECPM[type] = price
            }
        }
        for ((net, adapter) in adapters) {
            if (!config.networks.contains(net)) continue
            try {
                adapter.prepareSettings(
                    config.mediationData?.firstOrNull { it.getNetworkName() == net } ?: NetworkSettings(net)
                )
                if (adapter.isEarlyInit) adapter.initialize()
            } catch (e: Throwable) {
                Log.e("CAS", "$net apply settings failed: $e")
            }
        }
    }

    fun updateDebugMode() {
        for (adapter in adapters.values) adapter.onDebugModeChanged(SdkCore.isDebugMode)
    }

    fun updateMuteSounds(mute: Boolean) {
        for (adapter in adapters.values) adapter.onMuteAdSoundsChanged(mute)
    }

    fun initSecondProcess(application: Application) {
        refresh()
        for (adapter in adapters.values) adapter.onInitSecondProcess(application)
    }
}
