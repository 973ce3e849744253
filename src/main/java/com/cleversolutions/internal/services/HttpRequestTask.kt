package com.cleversolutions.internal.services

import com.cleversolutions.ads.bidding.BidAgent
import com.cleversolutions.ads.bidding.BidError
import com.cleversolutions.ads.bidding.BidListener
import com.cleversolutions.basement.BackgroundExecutor
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

/**
 * Sends a request on the async executor and hands the result to the [listener] or [callback].
 * When the app sets the "bidEndpoint" mediation extra, a bid request (one whose callback is a
 * [BidAgent]) goes to that base URL instead, with its own path and query.
 */
class HttpRequestTask(
    private val request: Request.Builder,
    private val listener: BidListener?,
    private val callback: ResponseCallback?
) : Runnable {

    interface ResponseCallback {
        fun onResponse(response: NetworkResponse)
    }

    fun execute() {
        BackgroundExecutor.AsyncExecutor.execute(this)
    }

    private fun redirect(request: Request): Request {
        if (callback !is BidAgent) return request
        val base = SdkCore.getMetadataValue("bidEndpoint")?.toHttpUrlOrNull() ?: return request
        val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port)
        return request.newBuilder().url(url.build()).build()
    }

    override fun run() {
        val response = try {
            SdkCore.httpClient.newCall(redirect(request.build())).execute().use {
                val body = it.body?.string()
                NetworkResponse(it.code, if (body.isNullOrBlank()) null else JSONObject(body), null)
            }
        } catch (e: Throwable) {
            NetworkResponse(0, null, e)
        }
        callback?.onResponse(response)
        if (listener != null) {
            if (response.error != null) {
                listener.onBidError(BidError(2, response.error.toString()))
            } else if (response.code !in 200..299) {
                listener.onBidError(BidError(0, "HTTP " + response.code, response.json))
            } else {
                listener.onBidResponse(response.json ?: JSONObject())
            }
        }
    }
}
