/*
 * Gathers and caches device, app and network details. loadRemoteData is the main entry point. It
 * takes the IP and country from RemoteConfig and calls the loaders for app version, app name, App
 * Set ID, user agent and Android ID. It then reads the operator name, cleartext policy, layout
 * type and advertising ID. Last, it starts a background public-IP lookup if the config gave no IP.
 * Most loaders return early once their field is set, so repeat calls keep the first value. Every
 * field except appSetId can only be written from inside this class.
 */
package com.cleversolutions.internal.services

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.security.NetworkSecurityPolicy
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.WebSettings
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessage
import com.cleversolutions.basement.BackgroundExecutor
import com.cleversolutions.basement.ClassLoaderUtils
import com.cleversolutions.internal.DeviceUtils
import com.cleversolutions.internal.RemoteConfig
import com.google.android.gms.appset.AppSet
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

class DeviceInfo {

    /**
     * Holds the label as resolved in English by loadAppName, unless loadRemoteData stored a
     * server-supplied name first.
     */
    var appName: String? = null //Must be English
        private set
    var appVersion: String? = null
        private set
    /**
     * On Android P and later this is the full long version code, including the upper 32 bits.
     */
    var versionCode: Long = 0
        private set
    var userAgent: String? = null
        private set
    /**
     * Usually only one of ipv4 and ipv6 is filled: any address containing ':' goes to ipv6
     * instead.
     */
    var ipv4: String? = null
        private set
    var ipv6: String? = null
        private set
    var countryCode: String? = null // ISO 3166-1 alpha-3
        private set
    var advertisingId: String? = null
        private set
    /**
     * 1 when tracking is limited or COPPA blocks the ID request, otherwise 0. On the
     * secure-settings path it holds whatever integer that setting holds.
     */
    var limitAdTracking = 0
        private set

    var androidId: String? = null
        private set

    /**
     * Reads androidId as it stands, so unless loadAndroidId has succeeded the text contains the
     * word null.
     */
    val testDeviceMessage: String
        get() = "To get test ads on this device, set \nCAS.settings.testDeviceIDs = setOf(\"$androidId\")"


    /**
     * Filled asynchronously by applyAppSetId's success listener, so it can still be null after
     * loadRemoteData returns.
     */
    var appSetId: String? = null

    /**
     * Stays 1 until loadRemoteData sets 4 or 5.
     */
    var layoutType = 1
        private set

    var operatorName: String? = null
        private set

    /**
     * 1 when cleartext HTTP is permitted, 0 when it is not or on Android below M.
     */
    var cleartextPermitted = 0
        private set

    /**
     * Caches the encoded, upper-cased ID. After a failure the field stays null, so the next call
     * tries again.
     */
    fun loadAndroidId(context: Context): String? {
        if (androidId == null) {
            try {
                androidId = DeviceUtils.encodeId(
                    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ).uppercase(Locale.ENGLISH)
            } catch (t: Throwable) {
                ErrorLogger.log(t, LogMessage.build("Get Android Id", ": "), "CAS", t)
                androidId = null
            }
        }
        return androidId
    }

    /**
     * True only for an XLARGE screen layout whose density is exactly default, high, TV or xhigh.
     * Any other density, or an exception, counts as a phone.
     */
    private fun isTablet(context: Context): Boolean {
        return try {
            val metrics = context.resources.displayMetrics
            ((context.resources.configuration.screenLayout
                and Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_XLARGE
                    && (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH))
        } catch (t: Throwable) {
            ErrorLogger.log(t, LogMessage.build("Get Display metrics", ": "), "CAS", t)
            false
        }
    }

    /**
     * Tries the WebView default agent, then the http.agent system property, then a fixed
     * Chrome-style string built from the build release, model and ID. The last fallback cannot be
     * null, so the cached value is non-null once computed.
     */
    fun loadUserAgent(context: Context): String? {
        if (userAgent == null) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context)
            } catch (t: Throwable) {
                ErrorLogger.log(t, LogMessage.build("Get user agent", ": "), "CAS", t)
                userAgent = null
            }
            if (userAgent == null) {
                userAgent = System.getProperty("http.agent")
            }
            if (userAgent == null) {
                userAgent = "Mozilla/5.0 (Linux; Android " +
                        Build.VERSION.RELEASE + "; " +
                        Build.MODEL +
                        " Build/" + Build.ID +
                        ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/110.0.5481.153 " +
                        "Mobile Safari/537.36"
            }
        }
        return userAgent
    }

    fun loadRemoteData(context: Context, remoteData: RemoteConfig, managerId: String) {
        remoteData.ip?.let {
            if (it.contains(':')) {
                ipv6 = it
            } else {
                ipv4 = it
            }
        }
        // A three-letter code from config wins. Otherwise a non-empty two-letter code is
        // converted, so "US" becomes "USA". If the conversion throws, countryCode becomes null.
        remoteData.countryCode?.let {
            countryCode = it
        } ?: run {
            remoteData.countryCode2?.let { twoA ->
                if (twoA.isNotEmpty()) {
                    countryCode = try {
                        Locale("en", twoA).getISO3Country()
                    } catch (t: Throwable) {
                        ErrorLogger.log(t, LogMessage.build("Convert Country ISO code 2 to 3", ": "), "CAS", t)
                        null
                    }
                }
            }
        }

        // Set before loadAppName runs, so that method's early return keeps the server name.
        remoteData.appName?.let {
            appName = it
        }
        loadAppVersion()
        loadAppName(context, null)
        applyAppSetId(context)
        loadUserAgent(context)
        loadAndroidId(context)

        // The name is URL-encoded, so spaces become '+'. A non-GSM phone yields null, which leaves
        // the field empty and the read is retried on the next call.
        if (operatorName == null) {
            operatorName = try {
                // Operator name is read only for GSM phones
                val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                if (manager.phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                    URLEncoder.encode(manager.networkOperatorName, "UTF-8")
                } else null
            } catch (t: Throwable) {
                ErrorLogger.log(t, LogMessage.build("Get operator name", ": "), "CAS", t)
                null
            }
        }

        // Recomputed on every call, unlike the cached fields.
        cleartextPermitted = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted) 1
                else 0
            } else 0
        } catch (t: Throwable) {
            1 // Assume allowed
        }

        layoutType = if (isTablet(context)) 5 else 4 // Tablet/Phone

        // Non-Amazon devices try the Google client, then the Huawei client. They fall back to
        // secure settings only when both return false.
        if (advertisingId == null) {
            // Amazon devices read the ID from secure settings only
            val amazonDevice = "amazon".equals(Build.MANUFACTURER, true)
                    || context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
            // Check COPPA before ask Ads Identifier
            if (!amazonDevice && SdkCore.privacySettings.coppaStatus == 1) {
                limitAdTracking = 1
                advertisingId = null
            } else if (amazonDevice || (!loadAdvertisingIdFrom(context, "com.google.android.gms")
                        && !loadAdvertisingIdFrom(context, "com.huawei.hms"))
            ) {
                // If limit_ad_tracking is missing, getInt throws after advertisingId is already
                // assigned. The ID is then kept while limitAdTracking keeps its earlier value.
                try {
                    val contentResolver = context.contentResolver
                    advertisingId = Settings.Secure.getString(
                        contentResolver,
                        "advertising_id"
                    )
                    limitAdTracking = Settings.Secure.getInt(
                        contentResolver,
                        "limit_ad_tracking"
                    )
                } catch (t: Throwable) {
                    Log.w("CAS", "Advertising ID is not available for this device")
                }
            }
        }

        // Only a config-supplied IP skips the lookup. Its result arrives later, from a background
        // thread.
        if (ipv4 == null && ipv6 == null) {
            fetchPublicIp()
        }
    }

    companion object {
        private fun requestPublicIp(deviceInfo: DeviceInfo) {
            try {
                val ip = URL("https://icanhazip.com/").readText().trim()
                if (ip.contains(':')) {
                    deviceInfo.ipv6 = ip
                } else if (ip.matches("^([0-9]+?\\.){3}([0-9]+)$".toRegex())) {
                    deviceInfo.ipv4 = ip
                } else {
                    Log.w("CAS", "Invalid ip: '$ip'")
                }
            } catch (t: Throwable) {
                ErrorLogger.log(t, LogMessage.build("Call public API to find global IP", ": "), "CAS", t)
            }
        }
    }

    /**
     * A failure to schedule the task is logged and not retried.
     */
    private fun fetchPublicIp() {
        try {
            BackgroundExecutor.execute { requestPublicIp(this) }
        } catch (t: Throwable) {
            ErrorLogger.log(t, LogMessage.build("Call public API to find global IP", ": "), "CAS", t)
        }
    }

    /**
     * The info argument lets a caller supply its own ApplicationInfo; otherwise the context's is
     * used. A labelRes of 0 means the label is a literal string. Otherwise the string is read
     * through a copy of the configuration set to English, so the name does not follow the device
     * language. On any failure appName stays null.
     */
    fun loadAppName(context: Context, info: ApplicationInfo?) {
        if (appName != null) return
        try {
            val applicationInfo = info ?: context.applicationInfo
            val labelRes = applicationInfo.labelRes
            appName = if (labelRes == 0) {
                applicationInfo.nonLocalizedLabel?.toString()
            } else {
                // Label resolved with the English locale
                val configuration = Configuration(context.resources.configuration).apply {
                    setLocale(Locale.ENGLISH)
                }
                context.createConfigurationContext(configuration).getString(labelRes)
            }
        } catch (t: Throwable) {
            ErrorLogger.log(t, LogMessage.build("Get app name", ": "), "CAS", t)
        }
    }

    /**
     * Reads the SDK's stored application context rather than a parameter, so
     * SdkCore.service.context must be available. Errors leave appVersion null and versionCode
     * unchanged. checkPrefsVersion also calls this.
     */
    fun loadAppVersion() {
        if (appVersion != null) return
        try {
            SdkCore.service.context.applicationContext.run {
                val packageInfo = DeviceUtils.getPackageInfo(this)
                appVersion = packageInfo.versionName
                versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    @Suppress("DEPRECATION")
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toLong()
                }
            }
        } catch (t: Throwable) {
            ErrorLogger.log(t, LogMessage.build("Get App version", ": "), "CAS", t)
        }
    }

    /**
     * Unlike the other loaders, this sends a new request on every call. Only success is handled:
     * the listener overwrites appSetId with the result's id, or null if the info is null.
     */
    private fun applyAppSetId(context: Context) {
        try {
            AppSet.getClient(context).appSetIdInfo.addOnSuccessListener { info ->
                appSetId = info?.id
                if (SdkCore.isDebugMode) Log.d("CAS", "Apply App Set ID: $appSetId")
            }
        } catch (t: Throwable) {
            ErrorLogger.log(t, LogMessage.build("Get AppSetID failed", ": "), "CAS", t)
        }
    }

    /**
     * Uses reflection to call the static getAdvertisingIdInfo(Context) on
     * "<packageName>.ads.identifier.AdvertisingIdClient", for example
     * com.google.android.gms.ads.identifier.AdvertisingIdClient. Returns true only when a non-null
     * id was read. A missing class, a null id (which fails the String cast) or any exception gives
     * false, though limitAdTracking may already have been updated.
     */
    private fun loadAdvertisingIdFrom(context: Context, packageName: String): Boolean {
        var id: String? = null
        ClassLoaderUtils.findClass("$packageName.ads.identifier.AdvertisingIdClient")
            ?.let { adInfoClass ->
                try {
                    val adInfo = adInfoClass.getMethod(
                        "getAdvertisingIdInfo",
                        Context::class.java
                    ).invoke(null, context)
                    val infoClass = adInfo.javaClass
                    limitAdTracking = if (infoClass.getMethod("isLimitAdTrackingEnabled")
                            .invoke(adInfo) as Boolean
                    ) 1 else 0
                    id = infoClass.getMethod("getId").invoke(adInfo) as String
                    advertisingId = id
                } catch (t: Throwable) {
                    // Ignore Exceptions
                }
            }
        return id != null
    }
}
