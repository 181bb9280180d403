/*
 * Answers "getChannel" on the "app_identity" channel with the APP_CHANNEL meta-data value from the
 * application manifest, trimmed, or "official" when that value is absent, blank or cannot be read.
 */
package com.example.flutter_island_encounter

import android.content.Context
import android.content.pm.PackageManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * 读取 Manifest 中 meta-data APP_CHANNEL，缺失或为空时返回 official。
 */
object AppChannelHelper {
    const val CHANNEL = "app_identity"
    private const val META_APP_CHANNEL = "APP_CHANNEL"
    private const val FALLBACK = "official"

    fun register(context: Context, messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "getChannel" -> result.success(readChannel(context))
                else -> result.notImplemented()
            }
        }
    }

    fun readChannel(context: Context): String {
        return try {
            val info = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            // Missing metaData, a missing key or a non-string value all end here as "". For
            // example, a value of " " trims to "" and ifEmpty then returns "official".
            val raw = info.metaData?.getString(META_APP_CHANNEL)?.trim().orEmpty()
            raw.ifEmpty { FALLBACK }
        } catch (_: Exception) {
            FALLBACK
        }
    }
}
