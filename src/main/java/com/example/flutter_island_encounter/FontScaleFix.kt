/*
 * Pins the font scale to 1.0 in two ways. wrapContext returns a new context built on a copy of the
 * configuration, while wrapResources overwrites the configuration of an existing Resources in
 * place. activityCallback applies wrapResources to every activity as it is created.
 */
package com.example.flutter_island_encounter

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle

/**
 * Keeps the app's text at its designed size: the font scale of the application's and of each
 * activity's resources stays 1.0 whatever the system setting is.
 */
object FontScaleFix {
    private const val FONT_SCALE = 1.0f

    fun wrapContext(base: Context): Context {
        val config = base.resources.configuration
        // A base already at 1.0 is returned as is; otherwise a system scale of, say, 1.3 yields a
        // new context at 1.0, and the base's configuration is left untouched.
        if (config.fontScale == FONT_SCALE) return base
        return base.createConfigurationContext(Configuration(config).apply { fontScale = FONT_SCALE })
    }

    @Suppress("DEPRECATION")
    fun wrapResources(resources: Resources): Resources {
        val config = resources.configuration
        // Here the Resources' own configuration object is changed and reapplied, so every user of
        // this Resources sees 1.0.
        if (config.fontScale != FONT_SCALE) {
            config.fontScale = FONT_SCALE
            resources.updateConfiguration(config, resources.displayMetrics)
        }
        return resources
    }

    fun activityCallback(): Application.ActivityLifecycleCallbacks =
        object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                wrapResources(activity.resources)
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }
}
