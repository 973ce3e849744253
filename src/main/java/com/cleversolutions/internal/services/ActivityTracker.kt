/*
 * Keeps the application and the most recently resumed activity, holding the activity only behind a
 * WeakReference so it can still be collected. onResumed replaces that reference and onDestroyed
 * clears it. The plain getters throw when nothing is available, while the OrNull forms return
 * null.
 */
package com.cleversolutions.internal.services

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import java.lang.ref.WeakReference

/**
 * Provides the application and the current activity, held weakly.
 */
internal class ActivityTracker(
    private val app: Application?,
    activity: Activity?
) : ContextAwareProvider {

    private var current = activity?.let { WeakReference(it) }

    override val activity: Activity
        get() = activityOrNull ?: throw ActivityNotFoundException("No active Activity")

    override val activityOrNull: Activity?
        get() = current?.get()

    override val context: Context
        get() = contextOrNull ?: throw IllegalStateException("No Context")

    override val contextOrNull: Context?
        get() = app ?: activityOrNull?.applicationContext

    override val application: Application
        get() = app ?: activityOrNull?.application ?: throw IllegalStateException("No Application")

    override fun onResumed(activity: Activity) {
        current = WeakReference(activity)
    }

    override fun onDestroyed(activity: Activity) {
        // Clears only when the destroyed activity is the tracked one, so destroying an older
        // activity keeps a newer one.
        if (current?.get() === activity) current = null
    }
}
