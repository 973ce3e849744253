/*
 * Collects manager options through chained with* calls, each returning the same builder. Three
 * initialize overloads end in initialize(ContextProvider); the Application and Activity forms wrap
 * the context in an ActivityTracker. That method returns a ManagerStub in non-main processes or
 * when no ID is set outside test mode. It returns an already-registered manager for the same ID,
 * or else builds a ManagerImpl from this builder's fields.
 */
package com.cleversolutions.internal.impl

import android.app.Activity
import android.app.Application
import android.util.Log
import com.cleversolutions.ads.AdManager
import com.cleversolutions.ads.AdRequest2
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextProvider
import com.cleversolutions.basement.isMainProcess
import com.cleversolutions.internal.ManagerStub
import com.cleversolutions.internal.services.ActivityTracker
import com.cleversolutions.internal.services.MediationManager
import com.cleversolutions.internal.services.SdkCore

class CasManagerBuilder : CAS.ManagerBuilder {

    /**
     * Set only by a successful main-process initialize; a later initialize(Application) reuses it
     * instead of creating a new tracker.
     */
    internal var contextService : ContextProvider? = null

    internal var completionListener: InitializationListener? = null

    /**
     * withManagerId and withCasId both write this, and the last call wins.
     */
    internal var casId: String = ""

    internal var testAdMode = false

    /**
     * Bitmask of ad types, 7 by default; withAdTypes rebuilds it from AdType values.
     */
    internal var enabledAdTypes = 7

    internal val mediationExtras = HashMap<String, String>()

    internal var userId = ""

    internal var framework: String? = null

    internal var frameworkVersion: String? = null

    internal var consentFlow: ConsentFlow? = null

    override fun withManagerId(managerId: String): CAS.ManagerBuilder {
        casId = managerId
        return this
    }

    override fun withTestAdMode(testMode: Boolean): CAS.ManagerBuilder {
        testAdMode = testMode
        return this
    }

    override fun withAdTypes(vararg adTypes: AdType): CAS.ManagerBuilder {
        // Reset first so the call replaces any earlier mask. No arguments gives 0, and a repeated
        // type changes nothing because OR-ing the same bits twice has no effect.
        enabledAdTypes = 0
        for (adType in adTypes) {
            enabledAdTypes = enabledAdTypes or adType.value
        }
        return this
    }

    override fun withEnabledAdTypes(adTypes: Int): CAS.ManagerBuilder {
        enabledAdTypes = adTypes
        return this
    }

    override fun withCompletionListener(listener: InitializationListener): CAS.ManagerBuilder {
        completionListener = listener
        return this
    }

    override fun withMediationExtras(key: String, value: String): CAS.ManagerBuilder {
        // A repeated key overwrites the earlier value.
        mediationExtras[key] = value
        return this
    }

    override fun withCasId(casId: String): CAS.ManagerBuilder {
        this.casId = casId
        return this
    }

    override fun withUserID(userID: String): CAS.ManagerBuilder {
        userId = userID
        return this
    }

    override fun withFramework(name: String, version: String): CAS.ManagerBuilder {
        framework = name
        frameworkVersion = version
        return this
    }

    override fun initialize(application: Application): AdManager {
        val service = contextService
        return if (service != null) {
            initialize(service)
        } else {
            initialize(ActivityTracker(application, null))
        }
    }

    override fun initialize(activity: Activity): AdManager {
        // Passes the activity along with its application, whereas initialize(Application) passes
        // null for the activity.
        return initialize(ActivityTracker(activity.application, activity))
    }

    override fun withConsentFlow(flow: ConsentFlow): CAS.ManagerBuilder {
        consentFlow = flow
        return this
    }

    override fun initialize(contextService: ContextProvider): AdManager {
        val application = contextService.application
        // A secondary process gets a stub carrying the current casId, even an empty one.
        // contextService is not stored in this case.
        if (!application.isMainProcess()) {
            MediationManager.initSecondProcess(application)
            return ManagerStub(casId)
        }
        this.contextService = contextService
        // The provider is installed before the ID is checked, so even a call that fails below has
        // replaced SdkCore's service.
        SdkCore.replaceService(contextService)

        if (casId.isEmpty()) {
            if (testAdMode) {
                casId = "demo"
            } else {
                val errorMessage =
                    "The CAS ID cannot be empty together. You can use BuildConfig.APPLICATION_ID to set CAS ID for your application."
                // With no listener an empty ID throws. With a listener the error is reported
                // synchronously through AdRequest2, and a stub named "Invalid" is returned.
                if (completionListener == null) {
                    throw RuntimeException(errorMessage)
                } else {
                    return ManagerStub("Invalid").apply {
                        completionListener?.onCASInitialized(
                            AdRequest2(
                                errorMessage,
                                this,
                                null,
                                false
                            )
                        )
                    }
                }
            }

        }

        // The existing manager is returned as is, so options from this builder are not applied to
        // it. The listener is called now if that manager has finished initializing, and queued on
        // it otherwise.
        SdkCore.findManager(casId)?.let {
            if (SdkCore.isDebugMode) Log.d("CAS", "MediationManager with ID $casId already initialized")
            completionListener?.let { listener ->
                if (it.isInitialized()) {
                    listener.onCASInitialized(it.newAdRequest(null))
                } else {
                    it.initListeners.add(listener)
                }
            }
            return it
        }
        // ManagerImpl receives the whole builder and reads its internal fields.
        return ManagerImpl(this)
    }
}
