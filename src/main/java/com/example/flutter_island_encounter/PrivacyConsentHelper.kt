package com.example.flutter_island_encounter

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * 隐私同意状态：持久化在 SharedPreferences，并通过 privacy_consent_channel 提供给 Dart 侧。
 */
object PrivacyConsentHelper {
    private const val CHANNEL = "privacy_consent_channel"
    private const val PREFS = "privacy_consent"
    private const val KEY_AGREED = "agreed"

    /** True once consent was given in this process, before or without a restart. */
    @Volatile
    var agreedThisProcess = false
        private set

    fun hasAgreed(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_AGREED, false)

    /**
     * Persists consent, then starts what waits for it: the QQ SDK permission and the native
     * warmup that MainApplication skipped.
     */
    fun agree(context: Context) {
        val app = context.applicationContext
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_AGREED, true)
            .apply()
        agreedThisProcess = true
        QqOpenSdkHelper.grantPermission()
        JVerifyNativeWarmup.start(app)
    }

    fun register(context: Context, messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "hasAgreed" -> result.success(hasAgreed(context))
                "agree" -> {
                    agree(context)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }
}
