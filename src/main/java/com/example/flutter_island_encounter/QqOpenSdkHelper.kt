/*
 * Supports the Tencent QQ SDK in a Flutter app: one method sets the SDK's permission flag through
 * reflection, and the other adds TencentKitPlugin to a FlutterEngine if it is absent. The two
 * calls share no state and catch every Throwable, so a failure is logged and never thrown to the
 * caller.
 */
package com.example.flutter_island_encounter

import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.github.v7lin.tencent_kit.TencentKitPlugin

object QqOpenSdkHelper {
    private const val TAG = "QqOpenSdkHelper"

    // Calls Tencent.setIsPermissionGranted(true) via reflection; failures are only logged.
    fun grantPermission() {
        try {
            val tencentClass = Class.forName("com.tencent.tauth.Tencent")
            // java.lang.Boolean.TYPE is the primitive boolean class, so this finds a method taking
            // a primitive boolean, not a boxed Boolean.
            val method = tencentClass.getMethod("setIsPermissionGranted", java.lang.Boolean.TYPE)
            // The receiver is null because the method is called as a static.
            method.invoke(null, true)
        } catch (error: Throwable) {
            Log.w(TAG, "setIsPermissionGranted failed", error)
        }
    }

    fun ensurePluginRegistered(engine: FlutterEngine) {
        try {
            // The has check keeps a repeat call from registering a second plugin instance.
            if (!engine.plugins.has(TencentKitPlugin::class.java)) {
                engine.plugins.add(TencentKitPlugin())
                Log.w(TAG, "TencentKitPlugin was missing; registered manually")
            }
        } catch (error: Throwable) {
            Log.e(TAG, "Failed to register TencentKitPlugin", error)
        }
    }

}
