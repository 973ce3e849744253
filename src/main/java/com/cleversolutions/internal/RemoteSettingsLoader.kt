package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.internal.impl.ManagerImpl

/**
 * Loads the settings of a manager from the settings server.
 */
internal class RemoteSettingsLoader(
    private val context: Context,
    private val manager: ManagerImpl,
    private val enabledAdTypes: Int,
    private val framework: String?,
    private val frameworkVersion: String?
) : Runnable {
    override fun run() {
        manager.onSettingsUpdated(null)
    }
}
