/*
 * Rewrites the launch flags of Intents whose component class name contains one of three package
 * keywords, and returns every other Intent untouched. prepareForApplicationLaunch adds NEW_TASK,
 * which Android requires when an Activity is started from a context that is not an Activity.
 * normalizeForActivity removes NEW_TASK and MULTIPLE_TASK. Both methods change the Intent they are
 * given and return that same object; source only appears in the log.
 */
package com.example.flutter_island_encounter

import android.content.Intent
import android.util.Log

object SdkActivityIntentHelper {
    private const val TAG = "SdkActivityIntentHelper"

    /**
     * These are matched as substrings anywhere in the class name, not as prefixes.
     */
    private val SDK_AUTH_ACTIVITY_KEYWORDS = listOf(
        "com.mobile.auth.gatewayauth",
        "com.cmic.gen.sdk",
        "cn.jiguang.verifysdk"
    )

    fun isSdkAuthActivity(className: String?): Boolean {
        // A null or empty name, such as an Intent with no component, counts as not an SDK
        // activity.
        if (className.isNullOrEmpty()) return false
        return SDK_AUTH_ACTIVITY_KEYWORDS.any { keyword -> className.contains(keyword) }
    }

    fun prepareForApplicationLaunch(intent: Intent, source: String): Intent {
        val className = intent.component?.className
        if (!isSdkAuthActivity(className)) return intent

        // addFlags combines these with the flags already set, so existing flags are kept.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        Log.i(
            TAG,
            "prepare application launch from $source: $className flags=${intent.flags}"
        )

        return intent
    }

    fun normalizeForActivity(intent: Intent, source: String): Intent {
        val className = intent.component?.className
        if (!isSdkAuthActivity(className)) return intent

        // Drop NEW_TASK / MULTIPLE_TASK, then force SINGLE_TOP and EXCLUDE_FROM_RECENTS.
        val formattedFlags = intent.flags and
            (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK).inv()
        // For example, NEW_TASK|CLEAR_TOP becomes CLEAR_TOP|SINGLE_TOP|EXCLUDE_FROM_RECENTS.
        val updatedFlags =
            formattedFlags or
                (Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

        intent.flags = updatedFlags
        Log.i(
            TAG,
            "normalize activity launch from $source: $className flags=${intent.flags}"
        )

        return intent
    }
}
