package com.cleversolutions.internal.services

import android.app.Activity

/**
 * Activity events, called on the background executor.
 */
interface LifecycleListener {
    fun onResumed(activity: Activity)
    fun onDestroyed(activity: Activity)
}
