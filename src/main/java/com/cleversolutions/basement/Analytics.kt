package com.cleversolutions.basement

object Analytics {
    /**
     * A logger of the analytics events.
     */
    interface EventLogger : AnalyticsHub.Sink
}
