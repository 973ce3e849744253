/*
 * Turns activity lifecycle callbacks into SDK events: destroy and resume notifications are fanned
 * out to registered listeners on the background executor, and a pause not followed by a resume
 * within 2 seconds marks the app as left. Every resume flushes pending SDK actions, and the first
 * resume after such a pause also fires the return-to-app trigger.
 */
package com.cleversolutions.internal.services

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.cleversolutions.basement.BackgroundExecutor
import com.cleversolutions.basement.ListenerList
import com.cleversolutions.basement.ScheduledTask
import com.cleversolutions.internal.content.InterstitialContent

class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Delayed pause work, cancelled by onActivityResumed, so switching between activities within 2
     * seconds never counts as leaving the app.
     */
    private var pendingPauseTask: ScheduledTask? = null

    /**
     * Flag indicating whether the activity was paused.
     * This is used to determine if the app has returned to the foreground.
     */
    var wasPaused = false
        private set

    val listeners = ListenerList<LifecycleListener>()

    override fun onActivityDestroyed(activity: Activity) {
        if (listeners.getHead() == null) return

        BackgroundExecutor.post {
            var listener = listeners.getHead()
            while (listener != null) {
                // The successor is read before the callback runs, and a throwing listener is
                // logged without stopping the rest.
                val next = listener.getNext()
                try {
                    listener.getValue().onDestroyed(activity)
                } catch (t: Throwable) {
                    Log.e("CAS", "From event", t)
                }
                listener = next
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        pendingPauseTask = BackgroundExecutor.postDelayed(2_000L) {
            wasPaused = true
            if (SdkCore.isDebugMode) {
                Log.d("CAS", "Activity Paused")
            }
            // Pushes the return-to-app trigger back by 10 seconds from this moment.
            SdkCore.returnToAppTrigger?.delayNextTrigger()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        pendingPauseTask?.cancel()
        pendingPauseTask = null
        BackgroundExecutor.post {
            var listener = listeners.getHead()
            while (listener != null) {
                val next = listener.getNext()
                try {
                    listener.getValue().onResumed(activity)
                } catch (t: Throwable) {
                    Log.e("CAS", "From event", t)
                }
                listener = next
            }

            // Only a pause that outlived the 2-second delay reaches here; wasPaused is cleared
            // first, so the trigger fires once for each such pause.
            if (wasPaused) {
                wasPaused = false
                if (SdkCore.isDebugMode) {
                    Log.d("CAS", "Activity Resumed")
                }
                SdkCore.returnToAppTrigger?.onReturnToApp(activity)
            }
            SdkCore.flushPendingActions()
        }
    }

    override fun onActivityStarted(activity: Activity) {
        InterstitialContent.checkLauncherRestart(activity)
    }

    override fun onActivityStopped(activity: Activity) {
    }


    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }
}
