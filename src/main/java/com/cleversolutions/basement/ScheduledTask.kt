package com.cleversolutions.basement

import java.util.concurrent.Future

/**
 * A delayed task that can be cancelled until it runs.
 */
class ScheduledTask(private val future: Future<*>) {
    fun cancel() {
        future.cancel(false)
    }
}
