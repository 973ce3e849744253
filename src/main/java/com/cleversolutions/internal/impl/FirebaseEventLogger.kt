/*
 * Forwards each event name and bundle unchanged to a FirebaseAnalytics instance, which is obtained
 * once when the logger is constructed.
 */
package com.cleversolutions.internal.impl

import android.content.Context
import android.os.Bundle
import com.cleversolutions.basement.Analytics.EventLogger
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseEventLogger(context: Context) : EventLogger {

    private val analytics = FirebaseAnalytics.getInstance(context)

    override fun logEvent(eventName: String, content: Bundle) {
        analytics.logEvent(eventName, content)
    }
}
