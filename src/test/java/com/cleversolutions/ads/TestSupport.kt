package com.cleversolutions.ads

import android.os.Looper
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
