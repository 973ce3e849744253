/*
 * Exercises the HTTP side of BidAgent against a local BidServer stub. The first test builds a
 * BidRequest with no remote data applied and checks that the device JSON has no address fields. In
 * the second, the Probe subclass turns each outcome into one string in a queue: failWithCode gives
 * "code message", and onBidResponse parses the bid and gives "bid price markup". post sends one
 * request and blocks for that string, so each assertion matches one response branch, chosen by the
 * tagid the server sees.
 */
package com.cleversolutions.ads.bidding

import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.internal.mediation.NetworkSettings
import com.cleversolutions.stubs.BidServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.json.JSONStringer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BidAgentTest {

    @Test
    fun requestWithoutIpAddress() {
        // No settings were applied, so the device has no IP address
        val request = BidRequest(RuntimeEnvironment.getApplication(), 0.5)
        assertFalse(request.hasIpAddress())
        // writeDevice appends keys into an already opened object, which must then be closed with
        // endObject before it is parsed back.
        val body = JSONStringer().`object`()
        request.writeDevice(body)
        val device = JSONObject(body.endObject().toString())
        assertFalse(device.has("ip") || device.has("ipv6"))
        assertEquals("android", device.getString("os"))
    }

    @Test
    fun responseBranches() {
        val server = BidServer(0)
        val probe = Probe()
        // The tagid picks the stub's answer. The expected string is the code and message passed to
        // failWithCode.
        assertEquals("3 No bid", probe.post(server.url, imp("nofill")))
        assertEquals("0 Invalid Bid request", probe.post(server.url, "not json"))
        assertEquals("0 Response is empty", probe.post(server.url, imp("malformed")))
        // Any free loopback port with no listener works. Only the exception prefix is compared,
        // because the rest of the message varies.
        assertTrue(probe.post("http://127.0.0.1:1", imp("any"))!!.startsWith("0 java.net.ConnectException"))
        assertEquals("bid 1.5 adm-inter", probe.post(server.url, imp("inter")))
        server.stop()
    }

    /**
     * Minimal body with one impression. Its ids equal the Probe's auctionId "a".
     */
    private fun imp(tagId: String) = """{"id":"a","imp":[{"id":"a","tagid":"$tagId","bidfloor":0.5}]}"""

    /** Records how each response ends. */
    private class Probe : BidAgent(2, NetworkSettings("Vungle")) {
        /**
         * Results come from the request's thread, so a blocking queue hands them to the test
         * thread.
         */
        private val results = LinkedBlockingQueue<String>()

        init {
            auctionId = "a"
        }

        /**
         * These tests never load an ad, so there is no agent to create.
         */
        override fun createAgent(): AdAgent? = null

        override fun failWithCode(message: String, code: Int, delay: Long) {
            results.add("$code $message")
        }

        override fun onBidResponse(response: JSONObject) {
            // parseBidResponse fills bidPrice and adMarkup, which are read on the next line.
            parseBidResponse(response)
            results.add("bid $bidPrice $adMarkup")
        }

        fun post(url: String, body: String): String? {
            sendPostRequest(url, body)
            // This returns null when no outcome arrives within 10 seconds.
            return results.poll(10, TimeUnit.SECONDS)
        }
    }
}
