package com.cleversolutions.example

import android.app.Activity
import android.os.Bundle
import com.cleversolutions.ads.AdManager
import com.cleversolutions.ads.android.CAS
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The example app: builds a manager in test ad mode with a demo mediation config and prints what
 * it gets back.
 */
class ExampleActivity : Activity() {

    val results = CopyOnWriteArrayList<String>()
    lateinit var manager: AdManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manager = CAS.buildManager()
            .withManagerId("example_app")
            .withTestAdMode(true)
            .withMediationExtras("testMediationData", DEMO_MEDIATION)
            .withCompletionListener {
                print("Initialized ${it.manager.managerId}: error = ${it.error}, test mode = ${it.manager.isTestMode()}")
            }
            .initialize(this)
    }

    fun print(line: String) {
        results.add(line)
        println("[example] $line")
    }

    companion object {
        const val DEMO_MEDIATION = "{\"networks\":[\"AdMob\"],\"mediationData\":[{\"net\":\"AdMob\"," +
                "\"settings\":{\"interstitial\":\"demo/interstitial\",\"rewarded\":\"demo/rewarded\"," +
                "\"banner\":\"demo/banner\"}}]}"
    }
}
