package com.cleversolutions.basement

import android.os.Handler
import android.os.Looper
import com.cleversolutions.internal.services.SdkCore
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The background executor: one serial worker thread for the SDK state, and the main thread.
 * Delays are in milliseconds.
 */
object BackgroundExecutor {

    private val worker = createExecutor("CAS Worker")
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private fun createExecutor(name: String) = ScheduledThreadPoolExecutor(1) { task ->
        Thread(task, name).apply { isDaemon = true }
    }

    private fun isWorkerThread() = Thread.currentThread().name == "CAS Worker"

    /** Always enqueues the action on the worker. */
    fun post(action: Runnable) {
        worker.execute(action)
    }

    /** Runs the action at once when already on the worker, otherwise enqueues it. */
    fun execute(action: Runnable) {
        if (isWorkerThread()) action.run() else worker.execute(action)
    }

    fun postDelayed(delayMillis: Long, action: Runnable): ScheduledTask =
        ScheduledTask(worker.schedule(action, delayMillis, TimeUnit.MILLISECONDS))

    /** Calls the task on the worker after the delay. */
    fun <T> schedule(delayMillis: Long, task: Callable<T>): Future<T> =
        worker.schedule(task, delayMillis, TimeUnit.MILLISECONDS)

    /** Always posts the action to the main thread. */
    fun postMain(action: Runnable) {
        mainHandler.post(action)
    }

    /** Runs the action at once on the main thread, otherwise posts it there. */
    fun runMain(action: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run() else mainHandler.post(action)
    }

    fun getAsyncExecutor(): Executor = AsyncExecutor.executor

    /**
     * A second serial thread for network requests and client callbacks.
     */
    object AsyncExecutor {
        internal val executor = createExecutor("CAS Async")

        @JvmStatic
        fun execute(action: Runnable) {
            executor.execute(action)
        }

        fun post(action: Runnable) {
            executor.execute(action)
        }

        fun schedule(delayMillis: Long, action: Runnable): ScheduledTask =
            ScheduledTask(executor.schedule(action, delayMillis, TimeUnit.MILLISECONDS))

        @JvmStatic
        fun isNetworkConnected(): Boolean = SdkCore.networkState.isConnected()
    }
}
