package com.cleversolutions.basement

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * True when this is the main process of the application, or when the process name is unknown.
 */
fun Context.isMainProcess(): Boolean {
    val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        manager?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    }
    return name.isNullOrEmpty() || name == packageName
}
