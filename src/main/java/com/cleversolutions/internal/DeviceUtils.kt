package com.cleversolutions.internal

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.util.Log
import com.cleversolutions.ads.AdSettings
import com.cleversolutions.basement.ListenerList
import java.security.MessageDigest

internal object DeviceUtils {

    /**
     * Takes the actions out of the list and runs each of them; a throwing action does not stop the
     * others.
     */
    fun flush(list: ListenerList<Runnable>) {
        var node = list.getHead()
        list.clear()
        while (node != null) {
            try {
                node.getValue().run()
            } catch (t: Throwable) {
                Log.e("CAS", "Action failed", t)
            }
            node = node.getNext()
        }
    }

    /**
     * One-way hash of the ID in hex. Throws on null.
     */
    fun encodeId(id: String?): String {
        val digest = MessageDigest.getInstance("MD5").digest(id!!.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun getPackageInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    fun getActivityInfo(activity: Activity): ActivityInfo =
        activity.packageManager.getActivityInfo(activity.componentName, 0)

    fun getErrorMessage(code: Int): String = when (code) {
        2 -> "No internet connection detected"
        3 -> "No Fill"
        6 -> "Invalid configuration"
        1001 -> "Ad are not ready. You need to call Load ads or use one of the automatic cache mode."
        1002 -> "Manager is disabled or not properly initialized"
        1004 -> "Reached the limit of impressions. Please try again in a few minutes."
        2001 -> "The interval between impressions Interstitial Ad has not yet passed."
        2002 -> "Another ads is displayed on screen"
        2003 -> "The application is paused"
        else -> "Internal error"
    }

    /** The first retry delay of a failed load in milliseconds. */
    fun getRetryDelay(settings: AdSettings): Long = 10_000L
}
