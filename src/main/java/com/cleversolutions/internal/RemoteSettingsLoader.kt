package com.cleversolutions.internal

import android.content.Context
import android.util.Log
import com.cleversolutions.basement.BackgroundExecutor
import com.cleversolutions.internal.impl.ManagerImpl
import com.cleversolutions.internal.services.HttpRequestTask
import com.cleversolutions.internal.services.NetworkResponse
import com.cleversolutions.internal.services.SdkCore
import com.google.gson.Gson
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * Loads the settings of a manager from the settings server, whose address the app sets in the
 * "settingsServer" mediation extra. The settings are stored for [RemoteConfig.restore] and handed
 * to the manager. When they can't be had, the manager tells its listeners with an error.
 */
internal class RemoteSettingsLoader(
    private val context: Context,
    private val manager: ManagerImpl,
    private val enabledAdTypes: Int,
    private val framework: String?,
    private val frameworkVersion: String?
) : Runnable, HttpRequestTask.ResponseCallback {
    override fun run() {
        val server = SdkCore.getMetadataValue("settingsServer")
        val url = server?.toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("id", manager.managerId)
            ?.addQueryParameter("formats", enabledAdTypes.toString())
            ?.addQueryParameter("framework", framework)
            ?.addQueryParameter("frameworkVersion", frameworkVersion)
            ?.build()
        if (url == null) {
            onFailed("the settingsServer mediation extra is not a URL: $server")
            return
        }
        HttpRequestTask(Request.Builder().url(url), null, this).execute()
    }

    /**
     * Called on the async executor: the result is handled on the background executor.
     */
    override fun onResponse(response: NetworkResponse) {
        BackgroundExecutor.post {
            val json = response.json
            if (response.code !in 200..299 || json == null) {
                onFailed(response.error?.toString() ?: "HTTP ${response.code}")
                return@post
            }
            val text = json.toString()
            val config = try {
                Gson().fromJson(text, RemoteConfig::class.java)
            } catch (e: Throwable) {
                onFailed(e.toString())
                return@post
            }
            RemoteConfig.save(context, manager.managerId, text)
            manager.onSettingsUpdated(config)
        }
    }

    private fun onFailed(reason: String) {
        Log.w("CAS", "Remote Settings load failed: $reason")
        manager.onSettingsFailed()
    }
}
