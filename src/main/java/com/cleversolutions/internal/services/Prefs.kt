/*
 * Keeps SDK state in one private SharedPreferences file. It holds bit masks of the banner sizes
 * and ad formats in use, plus a boolean write-or-read helper and a timestamp expiry check. The two
 * save functions OR new bits into the stored mask and write only when bits are added. Before
 * reading the mask, they call checkPrefsVersion, which can queue removal of stored settings after
 * the app's version code changes.
 */
package com.cleversolutions.internal.services

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessage

fun Context.getPrefs(): SharedPreferences {
    return getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
}

/**
 * The flag part is 8 for full width, 48 for adaptive without a fixed size and 32 for adaptive with
 * one. Then 1, 2 or 4 is added for BANNER, LEADERBOARD or MEDIUM_RECTANGLE. For example, an
 * adaptive size fixed to LEADERBOARD gives 32 or 2 = 34.
 */
fun SharedPreferences.saveBannerSize(size: AdSize2) {
    try {
        val fixedSize = size.toFixedSize()
        val sizeFlags = if (size.isFullWidth()) 1 shl 3
        else if (size.isAdaptive()) {
            if (fixedSize == null) (1 shl 5) or (1 shl 4)
            else 1 shl 5
        } else 0
        val sizeBits = sizeFlags or when (fixedSize) {
            AdSize2.BANNER -> 1
            AdSize2.LEADERBOARD -> 2
            AdSize2.MEDIUM_RECTANGLE -> 4
            else -> 0
        }
        val editor = edit()
        var prev = 0
        // When the version check fails, the stored mask is ignored and prev stays 0. The put below
        // and any queued removals are then committed together by one apply.
        if (editor.checkPrefsVersion(this)) {
            prev = getInt("using_banner_size", 0)
            if (prev == prev or sizeBits) return
        }
        editor.putInt("using_banner_size", prev or sizeBits)
        editor.apply()
    } catch (t: Throwable) {
        ErrorLogger.log(t, LogMessage.build("Save banner size", ": "), "CAS", t)
    }
}

/**
 * Returns the merged mask: a stored 5 with formats 2 gives 7. If an exception occurs, it returns
 * formats unchanged.
 */
fun SharedPreferences.saveUsedFormats(formats: Int): Int {
    try {
        val editor = edit()
        var prev = 0
        if (editor.checkPrefsVersion(this)) {
            prev = getInt("using_ad_formats", 0)
            if (prev == prev or formats) return prev
        }
        val formatBits = prev or formats
        editor.putInt("using_ad_formats", formatBits)
        editor.apply()
        return formatBits
    } catch (t: Throwable) {
        ErrorLogger.log(t, LogMessage.build("Save used formats", ": "), "CAS", t)
    }
    return formats
}

/**
 * Returns true when the SDK reports it is initialized or the stored version matches the app.
 * Otherwise it queues key removals and the new version on this editor and returns false. These
 * edits take effect only when the caller applies the editor.
 */
fun SharedPreferences.Editor.checkPrefsVersion(prefs: SharedPreferences): Boolean {
    with(SdkCore) {
        if (isInitialized) return true
        markInitialized()
        deviceInfo.loadAppVersion()
        var apkVersion = deviceInfo.versionCode.toInt()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // For example, a long version code of (1 shl 32) + 5 gives 5 + 1 = 6.
            apkVersion += (deviceInfo.versionCode shr 32).toInt() // Adds the major part of the long version code
        }
        val prefVersion = prefs.getInt("prefs_version", -1)
        // A missing or non-positive stored version removes nothing and only stores the current
        // version.
        if (prefVersion > 0) {
            if (prefVersion == apkVersion) return true
            remove("using_banner_size")
            remove("using_ad_formats")

            remove("pref_collect_analytics")
            remove("pref_load_mode")
            remove("pref_inter_interval")
            remove("pref_banner_refresh")
            remove("pref_allow_inter_for_rew")
        }
        putInt("prefs_version", apkVersion)
    }
    return false
}

/**
 * A non-null value is written to the editor, which the caller must apply, and returned. A null
 * value returns the stored boolean, or null if the key is absent.
 */
fun SharedPreferences.Editor.putBooleanOrGet(prefs: SharedPreferences, key: String, bool: Boolean?): Boolean? {
    bool?.let { status ->
        putBoolean(key, status)
        return status
    }
    return if (prefs.contains(key)) prefs.getBoolean(key, false) else null
}

/**
 * The key holds epoch milliseconds as a string. The entry counts as expired when missing, empty,
 * unparsable, or older than the given hours; 24 hours adds 86,400,000 ms.
 */
fun SharedPreferences.isExpired(key: String, hours: Long): Boolean {
    this.getString(key, null)?.let { old ->
        if (old.isNotEmpty()) {
            @Suppress("SENSELESS_COMPARISON")
            try {
                if (old.toLong() + hours * 3600000L >= System.currentTimeMillis()) {
                    return false
                }
            } catch (t: Throwable) {
            }
        }
    }
    return true
}
