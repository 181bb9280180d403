/*
 * Lets code that has no Activity of its own reach the current foreground one. callback only
 * receives events once it is registered as an application's lifecycle callbacks. Each event swaps
 * the AtomicReference, and get reads it without locking.
 */
package com.example.flutter_island_encounter

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

// Holds a weak reference to the currently resumed Activity.
// onResume sets it, onPause / onDestroy clear it if it is still the
// same Activity — latest resumed wins.
//
object ForegroundActivityHolder {
    private val ref = AtomicReference<WeakReference<Activity>?>(null)

    /**
     * Returns null when nothing is held, when the activity has been garbage-collected, or when it
     * is finishing or destroyed even though it is still referenced. A torn-down activity is never
     * returned.
     */
    fun get(): Activity? {
        val activity = ref.get()?.get() ?: return null
        if (activity.isFinishing || activity.isDestroyed) return null
        return activity
    }

    val callback: Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) { ref.set(WeakReference(activity)) }
        override fun onActivityPaused(activity: Activity) {
            val current = ref.get()?.get()
            // The identity check matters when events arrive out of order. If B has already resumed
            // when A's pause arrives, A does not match, so B stays held.
            if (current === activity) ref.set(null)
        }
        override fun onActivityDestroyed(activity: Activity) {
            val current = ref.get()?.get()
            // This covers an activity destroyed while still held, for example when no pause was
            // seen for it.
            if (current === activity) ref.set(null)
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
