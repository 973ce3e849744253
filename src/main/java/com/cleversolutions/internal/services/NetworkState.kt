package com.cleversolutions.internal.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import com.cleversolutions.basement.ListenerList
import com.cleversolutions.internal.DeviceUtils
import java.util.concurrent.Executor

/**
 * Network connection state. [post] runs an action once the device is online.
 */
interface NetworkState {
    val connectivityManager: ConnectivityManager?
    fun isConnected(): Boolean
    fun post(action: Runnable)
}

/**
 * Polls the active network. Without a context the state is unknown and read as connected.
 */
internal open class NetworkStateDetector(context: Context?) : NetworkState {
    override val connectivityManager: ConnectivityManager? =
        context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    protected val pending = ListenerList<Runnable>()

    @Suppress("DEPRECATION")
    override fun isConnected(): Boolean {
        val manager = connectivityManager ?: return true
        return manager.activeNetworkInfo?.isConnected == true
    }

    override fun post(action: Runnable) {
        if (isConnected()) action.run() else pending.add(action)
    }
}

/**
 * Follows the network callbacks and runs the posted actions on [executor] when a network is
 * available.
 */
internal class NetworkCallbackMonitor(
    context: Context,
    private val executor: Executor
) : NetworkStateDetector(context) {

    init {
        connectivityManager!!.registerNetworkCallback(
            NetworkRequest.Builder().build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    executor.execute { DeviceUtils.flush(pending) }
                }
            })
    }
}
