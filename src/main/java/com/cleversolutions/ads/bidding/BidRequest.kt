package com.cleversolutions.ads.bidding

import android.content.Context
import android.os.Build
import com.cleversolutions.internal.services.SdkCore
import java.util.Locale
import org.json.JSONException
import org.json.JSONStringer

/**
 * The parts of an OpenRTB bid request that a bidder writes from the device, app and privacy data.
 * Each write adds its fields to the object the bidder has opened and leaves that object open.
 *
 * @param floor the lowest price of a bid in USD, sent as the imp's "bidfloor".
 */
class BidRequest(val context: Context, private val floor: Double) {

    private val device get() = SdkCore.deviceInfo

    /** The user identifier the app set for its managers. */
    val userId: String get() = SdkCore.userId

    fun hasIpAddress(): Boolean = device.ipv4 != null || device.ipv6 != null

    /** Imp fields: the floor price, and whether the markup must load over https. */
    @Throws(JSONException::class)
    fun writeImp(body: JSONStringer) {
        body.key("bidfloor").value(floor)
        body.key("bidfloorcur").value("USD")
        body.key("secure").value(if (device.cleartextPermitted == 1) 0L else 1L)
    }

    /** Size fields of a full screen banner or video object: the screen in dp. */
    @Throws(JSONException::class)
    fun writeAdFormat(body: JSONStringer) {
        val metrics = context.resources.displayMetrics
        body.key("w").value((metrics.widthPixels / metrics.density).toLong())
        body.key("h").value((metrics.heightPixels / metrics.density).toLong())
    }

    /** App fields: package, English name and version. */
    @Throws(JSONException::class)
    fun writeApp(body: JSONStringer) {
        body.key("bundle").value(context.packageName)
        device.appName?.let { body.key("name").value(it) }
        device.appVersion?.let { body.key("ver").value(it) }
    }

    /** Device fields: user agent, IP address, advertising id, type, carrier and country. */
    @Throws(JSONException::class)
    fun writeDevice(body: JSONStringer) {
        body.key("ua").value(device.loadUserAgent(context))
        device.ipv4?.let { body.key("ip").value(it) }
        device.ipv6?.let { body.key("ipv6").value(it) }
        device.advertisingId?.let { body.key("ifa").value(it) }
        body.key("lmt").value(device.limitAdTracking.toLong())
        body.key("devicetype").value(device.layoutType.toLong())
        body.key("make").value(Build.MANUFACTURER)
        body.key("model").value(Build.MODEL)
        body.key("os").value("android")
        body.key("osv").value(Build.VERSION.RELEASE)
        body.key("language").value(Locale.getDefault().language)
        device.operatorName?.let { body.key("carrier").value(it) }
        device.countryCode?.let { body.key("geo").`object`().key("country").value(it).endObject() }
    }

    /**
     * Regulation fields: COPPA, whether GDPR applies and the US privacy string, whose third letter
     * tells whether the user opted out of the sale.
     */
    @Throws(JSONException::class)
    fun writeRegs(body: JSONStringer) {
        val privacy = SdkCore.privacySettings
        body.key("coppa").value(if (privacy.coppaStatus == 1) 1L else 0L)
        body.key("ext").`object`()
        body.key("gdpr").value(if (privacy.computeGdprStatus() == 0) 0L else 1L)
        body.key("us_privacy").value(
            when (privacy.computeCcpaStatus()) {
                1 -> "1YYN"
                2 -> "1YNN"
                else -> "1---"
            }
        )
        body.endObject()
    }

    /** User fields: the GDPR consent, "1" given or "0" refused, when known. */
    @Throws(JSONException::class)
    fun writeUser(body: JSONStringer) {
        when (SdkCore.privacySettings.computeGdprStatus()) {
            1 -> body.key("consent").value("1")
            2 -> body.key("consent").value("0")
        }
    }

    /** Root fields, written last: the currency and the test flag of the test ad mode. */
    @Throws(JSONException::class)
    fun writeRoot(body: JSONStringer) {
        body.key("cur").array().value("USD").endArray()
        body.key("test").value(if (SdkCore.testMode == true) 1L else 0L)
    }
}
