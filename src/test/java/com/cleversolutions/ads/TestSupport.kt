package com.cleversolutions.ads

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.RemoteConfig
import com.cleversolutions.internal.services.SdkCore
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until [condition] holds, failing after [timeoutMillis].
 */
fun waitUntil(timeoutMillis: Long = 10_000L, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("Timed out")
        Thread.sleep(10)
    }
}

/** A demo mediation config with one unit of each network, in order. */
fun demoConfig(vararg units: Pair<String, String>): String = buildString {
    append("{\"networks\":[")
    append(units.joinToString(",") { "\"${it.first}\"" })
    append("],\"mediationData\":[")
    append(units.joinToString(",") { "{\"net\":\"${it.first}\",\"settings\":${it.second}}" })
    append("]}")
}

/**
 * Builds the manager [id] in test ad mode with the demo mediation [config] (and any other
 * mediation [extras]), and waits until its completion listener is told.
 */
fun initTestManager(activity: Activity, id: String, config: String, vararg extras: Pair<String, String>): AdManager {
    val done = CopyOnWriteArrayList<AdRequest2>()
    val builder = CAS.buildManager().withManagerId(id).withTestAdMode(true)
        .withMediationExtras("testMediationData", config)
    for ((key, value) in extras) builder.withMediationExtras(key, value)
    val manager = builder.withCompletionListener { done.add(it) }.initialize(activity)
    waitUntil { done.isNotEmpty() }
    return manager
}

/** Applies the IP address the settings server (none in test ad mode) would give: loopback. */
fun setLoopbackIp(context: Context, managerId: String) =
    SdkCore.deviceInfo.loadRemoteData(context, RemoteConfig().apply { ip = "127.0.0.1" }, managerId)

/**
 * Runs [show] with a callback and returns, once the ad is closed, what it was told in order:
 * "shown <network>", "complete" and "closed".
 */
fun recordShow(show: (AdCallback) -> Unit): List<String> {
    val events = CopyOnWriteArrayList<String>()
    show(object : AdCallback {
        override fun onShown(ad: Ad) {
            events.add("shown " + ad.networkName)
        }

        override fun onComplete() {
            events.add("complete")
        }

        override fun onClosed() {
            events.add("closed")
        }
    })
    waitUntil { "closed" in events }
    return events
}
