/*
 * Bridges a Flutter method channel to the Alipay SDK's payV2 call. The "pay" handler first takes
 * an optional callback scheme from the call arguments, then checks the activity and the order
 * string, runs payV2 on a new thread and posts the result map or the error back through the main
 * looper. isCallbackScheme lets other code test an incoming URI scheme against both the latest
 * scheme sent from Dart and the fixed manifest scheme.
 */
package com.example.flutter_island_encounter

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alipay.sdk.app.PayTask
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

/**
 * Flutter [MethodChannel] -> 支付宝 SDK payV2
 */
object AlipayPayHelper {
    const val CHANNEL = "alipay_pay_channel"
    private const val MANIFEST_CALLBACK_SCHEME = "daoyutobiasalipay"
    private const val TAG = "AlipayPayHelper"

    /**
     * Volatile so that a scheme written by a pay call is seen by later isCallbackScheme readers on
     * any thread; it starts as the manifest scheme.
     */
    @Volatile
    private var callbackScheme: String = MANIFEST_CALLBACK_SCHEME

    fun register(activity: Activity, messenger: BinaryMessenger) {
        // A weak reference keeps the handler from holding the activity alive. Once the reference
        // is cleared, pay receives null and answers NO_ACTIVITY.
        val activityRef = WeakReference(activity)
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "pay" -> {
                    // The scheme is applied before any check, so a pay call that is later rejected
                    // still changes the callback scheme.
                    applyUrlScheme(call.argument<String>("urlScheme"))
                    val orderInfo = call.argument<String>("orderInfo")?.trim().orEmpty()
                    pay(activityRef.get(), orderInfo, result)
                }
                else -> result.notImplemented()
            }
        }
    }

    fun isCallbackScheme(scheme: String?): Boolean {
        if (scheme.isNullOrBlank()) return false
        if (scheme.equals(callbackScheme, ignoreCase = true)) return true
        return scheme.equals(MANIFEST_CALLBACK_SCHEME, ignoreCase = true)
    }

    private fun applyUrlScheme(urlScheme: String?) {
        val scheme = urlScheme?.trim().orEmpty()
        // A missing or blank urlScheme keeps the previous value instead of resetting it.
        if (scheme.isNotEmpty()) callbackScheme = scheme
    }

    private fun pay(activity: Activity?, orderInfo: String, result: MethodChannel.Result) {
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            result.error("NO_ACTIVITY", "支付页面不可用", null)
            return
        }
        if (orderInfo.isEmpty()) {
            result.error("EMPTY_ORDER", "支付参数为空", null)
            return
        }
        // payV2 runs on its own thread. Flutter results must be sent on the main thread, so both
        // outcomes are posted back through the main looper.
        Thread {
            try {
                val resultMap = PayTask(activity).payV2(orderInfo, true)
                Handler(Looper.getMainLooper()).post {
                    result.success(resultMap)
                }
            } catch (e: Exception) {
                Log.e(TAG, "payV2 failed", e)
                Handler(Looper.getMainLooper()).post {
                    result.error("PAY_FAILED", e.message, null)
                }
            }
        }.start()
    }
}
