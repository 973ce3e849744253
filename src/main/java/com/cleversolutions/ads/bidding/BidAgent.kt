/*
 * Runs one bid for one ad format and then loads the ad that won. A subclass builds the request in
 * prepareRequest, and the HTTP reply comes back through onResponse. parseBidResponse keeps the
 * first bid whose impid equals auctionId. A won bid loads an AdAgent that is set up through
 * attachAgent and listened to through bindAgent. Its load callbacks either start a five-minute
 * expiry and mark this agent ready through reset, or go to failWithCode. Both outcomes are
 * reported to the manager when it is a BidManager, and onBidExpired later drops the loaded agent
 * and sends the loss notice.
 */
package com.cleversolutions.ads.bidding

import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo2
import com.cleversolutions.internal.bidding.BidManager
import com.cleversolutions.internal.mediation.AgentListener
import com.cleversolutions.internal.mediation.AgentsManager
import com.cleversolutions.internal.services.HttpRequestTask
import com.cleversolutions.internal.services.MediationManager
import com.cleversolutions.internal.services.NetworkResponse
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

abstract class BidAgent(
	val adType: Int,
	data: NetworkInfo2
): MediationAgent(data), BidListener, AgentListener,
	HttpRequestTask.ResponseCallback {

	var bidResponse: BidInfo? = null
	var loadedAgent: AdAgent? = null
	var lastPrice = 0.0
		private set
	private var expireTime: Long = 0L
	var auctionId = ""

	init {
		setPriority(1)
	}

	/**
	 * With no bid this reports an error. When the bid gives no win notice URL for this price, it
	 * reports success at once with an empty JSON object; otherwise the GET reply goes straight to
	 * the listener.
	 */
	open fun sendBid(price: Double, listener: BidListener) {
		val bid = bidResponse
		if (bid == null) {
			listener.onBidError(BidError("Bid is null"))
		} else {
			val url = bid.winNoticeUrl(price)
			if (url != null) {
				sendGetRequest(url, listener)
			} else listener.onBidResponse(JSONObject())
		}
	}

	open fun handleNotice(notice: BidNotice) =
		sendPostRequest(notice.host, notice.postBody)

	/**
	 * The ad type values are powers of two (1, 2, 4, 8); any other value, including combined flags
	 * such as 3, maps to None.
	 */
	override fun getType(): AdType = when(adType) {
		1 -> AdType.Banner
		2 -> AdType.Interstitial
		4 -> AdType.Rewarded
		8 -> AdType.Native
		else -> AdType.None
	}

	@Throws(JSONException::class)
	open fun prepareRequest(request: BidRequest) {
		onError("Not implemented")
	}

	override fun onAgentLoaded(agent: AdAgent) {
		// The listener is detached first so this agent gets no more callbacks from that agent, and
		// only the agent that is still attached may start the expiry and the ready state.
		agent.loadListener = null
		if (loadedAgent == agent) {
			startExpireTimer()
			reset()
		}
	}

	fun attachAgent(agent: AdAgent, manager: AgentsManager) {
		// bidPrice comes from the current bid, or is 0.0 when there is none.
		agent.setupLoad(manager, bidPrice, getNetworkInfo())
		agent.setPriority(priority)
		loadedAgent = agent
	}

	override fun onResponse(response: NetworkResponse) {
		val body = response.json
		when {
			// Status codes are checked before response.error, so a 204 always counts as a plain
			// no-bid with code 3, whatever else the reply holds.
			response.code == 204 -> failWithCode("No bid", 3, -1L)
			response.code == 400 -> failWithCode("Invalid Bid request", 0, -1L)
			response.error != null -> onBidError(BidError(0, response.error.toString(), body))
			body == null || body.length() == 0 -> failWithCode("Response is empty", 0, -1L)
			else -> {
				onBidResponse(body)
			}
		}
	}

	override fun failWithCode(message: String, code: Int, delay: Long) {
		manager?.logMessage("Bid failed: $message [$elapsedTime millis]", this, true)
		// Four decimals are kept, so a lastPrice of 1.5 gives "Last: 1.5000" in front of the
		// message.
		val last = "Last: %.4f".format(lastPrice)
		super.failWithCode("$last Error: $message", code, delay)
		(manager as? BidManager)?.onAgentFailed(this)
	}

	override fun onBidError(error: BidError) {
		failWithCode(error.message, error.code, -1L)
		// The error is released only after its message and code have been passed on.
		error.release()
	}

	override fun onBidResponse(response: JSONObject) {
		// The agent is ready only if bidResponse was already set. Otherwise the nbr field becomes
		// the reason: nbr 2 gives "Invalid Request", and a missing nbr reads as 0, "No bid".
		if (bidResponse == null) {
			onBidError(BidError(3, noBidReason(response.optInt("nbr")), response))
		} else reset()
	}

	protected fun parseBidResponse(response: JSONObject) {
		val impId = auctionId
		// The first matching bid across all seats wins. An empty object, no seatbid, no match or
		// any exception leaves bidResponse null; a missing cur defaults to USD and a missing price
		// to 0.0.
		bidResponse = try {
			if (response.length() == 0) {
				null
			} else response.optJSONArray("seatbid")?.let seatBids@{ sets ->
				var i = 0
				val sLen = sets.length()
				while (i < sLen) {
					val set = sets.getJSONObject(i)
					set.optJSONArray("bid")?.let { bids ->
						var j = 0
						val bLen = bids.length()
						while (j < bLen) {
							val bid = bids.getJSONObject(j)
							if (bid.optString("impid") == impId) {
								return@seatBids BidInfo(bid, set.optString("seat"),
									response.optString("bidid"),
									response.optString("cur", "USD"),
									bid.optDouble("price", 0.0), bid.optString("adm"))
							}
							j++
						}
					}
					i++
				}
				null
			}
		} catch (e: Throwable) {
			Log.e("CAS", "Create bid response: " + e.javaClass.name, e)
			null
		}
	}

	protected fun attachToManager(agent: AdAgent) {
		// Throws if the agent has no manager yet.
		attachAgent(agent, manager!!)
	}

	protected fun onError(message: String) {
		failWithCode(message, 0, -1L)
	}

	// region Bid Request Task
	protected fun sendGetRequest(host: String, listener: BidListener?) {
		val request = Request.Builder().url(host)
		HttpRequestTask(request, listener, null).execute()
	}

	protected fun sendPostRequest(host: String, postBody: String) {
		val request = Request.Builder().url(host)
			.post(RequestBody.create(null, postBody))
		// Unlike the GET above, the POST reply comes back to this agent's onResponse.
		HttpRequestTask(request, null, this).execute()
	}
	// endregion

	// region Loading Ad Agent
	fun bindAgent(agent: AdAgent) {
		agent.loadListener = this
	}

	abstract fun createAgent(): AdAgent?

	override fun markFailed() {
		super.markFailed()
		manager?.logMessage("Bid Timeout", this, false)
		(manager as? BidManager)?.onAgentFailed(this)
	}

	override fun onAgentFailed(agent: AdAgent) {
		agent.loadListener = null
		if (loadedAgent == agent) {
			// Failed banner agents are disposed here; other ad types are not.
			if (adType == 1) agent.disposeSafely()
			failWithCode(agent.getErrorMessage(), agent.loadStatus, -1L)
		}
	}
	// endregion

	// region Controls
	open val adMarkup: String?
		get() = bidResponse?.adMarkup

	/**
	 * Needs both a held bid and state 0.
	 */
	override fun isAdReady(): Boolean = bidResponse != null && getState() == 0

	protected fun startExpireTimer() {
		// Five minutes, which is 300000 ms.
		expireTime =  System.currentTimeMillis() + 1000 * 60 * 5
	}

	protected fun isExpired(): Boolean {
		// After clearBid sets expireTime to 0, this is true at any later time.
		return expireTime < System.currentTimeMillis()
	}

	open fun clearBid() {
		bidResponse = null
		auctionId = ""
		expireTime = 0L
	}

	/**
	 * Call this method to set the Bid Agent to 'ready to show' state.
	 */
	override fun reset() {
		super.reset()
		// The price is recorded before the manager is told the agent is ready.
		lastPrice = bidPrice
		setErrorMessage("Last: %.4f".format(lastPrice))
		(manager as? BidManager)?.onAgentReady(this)
	}

	/**
	 * Clears the bid and the last price before passing the failure on.
	 */
	override fun setError(message: String, delay: Long) {
		lastPrice = 0.0
		clearBid()
		super.setError(message, delay)
	}

	/**
	 * Releases the loaded agent and the bid when the bid has expired.
	 */
	open fun onBidExpired(lossReason: Int, aucPrice: Double) {
		if (isExpired()) {
			loadedAgent?.let {
				it.logMessage("Ad has Expired")
				it.disposeSafely()
				loadedAgent = null
			}
			// The loss notice URL is read before clearBid clears bidResponse; swapping these lines would
			// drop the notice.
			bidResponse?.lossNoticeUrl(lossReason, aucPrice)?.let { sendGetRequest(it, null) }
			clearBid()
		}
	}

	open fun isSupported(mediation: String, data: NetworkInfo2): Boolean = false

	override val bidPrice: Double
		get() = bidResponse?.price ?: 0.0
	// endregion

	companion object {

		fun noBidReason(code: Int): String {
			return when(code) {
				0 -> "No bid"
				1 -> "Technical Error"
				2 -> "Invalid Request"
				3 -> "Known Web Spider"
				4 -> "Suspected Non-Human Traffic"
				5 -> "Cloud, Data center, or Proxy IP"
				6 -> "Unsupported Device"
				7 -> "Blocked Publisher or Site"
				8 -> "Unmatched User"
				9 -> "Daily Reader Cap Met"
				10 -> "Daily Domain Cap Met"
				else -> "No bid"
			}
		}

		fun getEcpm(net: String, adType: Int): Double {
			val adapter = MediationManager.adapters[net]
			// For types 1, 2 and 4 the adapter's own value is used if it is positive. Otherwise
			// the value falls back to AdMob's minus 0.01: an AdMob banner at 0.5 gives 0.49. AdMob
			// itself ends at 0.001, so when AdMob has no value either the result is 0.001 - 0.01 =
			// -0.009.
			if (adapter != null) {
				val ecpm = when(adType) {
					1 -> adapter.adTypeECPM[0]
					2 -> adapter.adTypeECPM[1]
					4 -> adapter.adTypeECPM[2]
					else -> return 0.001
				}
				if (ecpm > 0f) return ecpm.toDouble()
			}
			return if (net == "AdMob") 0.001 else
				getEcpm("AdMob", adType) - 0.01
		}

	}
}
