package com.cleversolutions.ads.mediation

import android.app.Activity
import android.app.Application
import android.content.Context

/**
 * The OrNull members report absence with null, while the other members have non-null types.
 */
interface ContextProvider {

    /**
     * Provides active [Activity].
     */
    val activity: Activity

    /**
     * Provides active [Activity] or null if not found.
     */
    val activityOrNull: Activity?

    /**
     * Provides base [Context].
     */
    val context: Context

    /**
     * Provides base [Context] or null if not found.
     */
    val contextOrNull: Context?

    /**
     * Provides base [Application].
     */
    val application: Application
}
