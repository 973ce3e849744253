/*
 * Delivers an ad event to a client callback on the async background executor. An integer code
 * picks the callback method. dispatch stores the code and payload, then posts this runner only
 * when a callback exists.
 */
package com.cleversolutions.internal.content

import com.cleversolutions.ads.Ad
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessage
import com.cleversolutions.basement.BackgroundExecutor

internal class CallbackRunner(
    private val callback: AdCallback?
) : Runnable {

    private var code: Int = -1
    private var payload: Any = Unit

    fun dispatch(code: Int, payload: Any) {
        this.code = code
        this.payload = payload
        if (callback != null) {
            BackgroundExecutor.AsyncExecutor.post(this)
        }
    }

    override fun run() {
        callback?.invoke(code, payload)
    }

    /**
     * Code 4 chains show-failed and then closed with the same error string. Code 7 chains shown
     * and then impression. Any exception, including a bad payload cast, is logged with its code
     * and not rethrown.
     */
    private fun AdCallback.invoke(code: Int, payload: Any) {
        try {
            when (code) {
                0 -> onClicked()
                1 -> onComplete()
                2 -> onClosed()
                3 -> onShowFailed(payload as String)
                4 -> {
                    invoke(3, payload)
                    invoke(2, payload)
                }
                5 -> onShown(payload as Ad)
                6 -> (this as? AdStatusHandler)?.onImpression(payload as Ad)
                7 -> {
                    invoke(5, payload)
                    invoke(6, payload)
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e, LogMessage.build("Callback: $code", ": "), "CAS", e)
        }
    }
}
