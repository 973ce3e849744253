package com.cleversolutions.basement

import android.os.Bundle

/**
 * Analytics events of the SDK. A [sink] set by the app receives them instead of Firebase.
 */
object AnalyticsHub {
    const val impressionEventName = "cas_impression"
    const val actionEventName = "cas_ad_action"
    const val errorEventName = "cas_ad_error"

    @JvmStatic
    var sink: Sink? = null

    interface Sink {
        fun logEvent(eventName: String, content: Bundle)
    }
}
