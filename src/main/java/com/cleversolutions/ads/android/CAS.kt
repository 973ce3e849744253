/*
 * Keeps SDK-wide state: one settings object created once and shared, a settable slot for a
 * manager, and a factory that returns a new CasManagerBuilder on every call. Callers chain the
 * builder's with methods and finish with an initialize overload to get an AdManager.
 */
package com.cleversolutions.ads.android

import android.app.Activity
import android.app.Application
import com.cleversolutions.ads.AdManager
import com.cleversolutions.ads.AdSettings
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.mediation.ContextProvider
import com.cleversolutions.internal.impl.AdSettingsImpl
import com.cleversolutions.internal.impl.CasManagerBuilder

/**
 * The entry point: global settings, the last initialized manager and the builder of managers.
 */
object CAS {

    /**
     * Settings shared by every manager.
     */
    @JvmStatic
    val settings: AdSettings = AdSettingsImpl()

    /**
     * The last initialized manager.
     */
    @JvmStatic
    var manager: AdManager? = null

    /**
     * The version is a constant literal, so it changes only when this line is edited.
     */
    @JvmStatic
    fun getVersion(): String = "3.0.0"

    /**
     * Starts building a manager; finish with [ManagerBuilder.initialize].
     */
    @JvmStatic
    fun buildManager(): ManagerBuilder = CasManagerBuilder()

    /**
     * Each with method returns a ManagerBuilder so calls chain; the initialize overloads take an
     * Application, Activity or ContextProvider and end the chain.
     */
    interface ManagerBuilder {
        fun withManagerId(managerId: String): ManagerBuilder
        fun withCasId(casId: String): ManagerBuilder
        fun withTestAdMode(testMode: Boolean): ManagerBuilder
        fun withAdTypes(vararg adTypes: AdType): ManagerBuilder
        // Takes a mask of AdType values, for example Banner 1 plus Rewarded 4 gives 5.
        fun withEnabledAdTypes(adTypes: Int): ManagerBuilder
        fun withCompletionListener(listener: InitializationListener): ManagerBuilder
        fun withMediationExtras(key: String, value: String): ManagerBuilder
        fun withUserID(userID: String): ManagerBuilder
        fun withFramework(name: String, version: String): ManagerBuilder
        fun withConsentFlow(flow: ConsentFlow): ManagerBuilder
        fun initialize(application: Application): AdManager
        fun initialize(activity: Activity): AdManager
        fun initialize(contextService: ContextProvider): AdManager
    }
}
