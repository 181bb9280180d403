package com.example.flutter_island_encounter

import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side of a created FlutterActivity through the Flutter stand-in's messenger. */
class DartSide(activity: FlutterActivity) {
    private val executor = activity.flutterEngine!!.dartExecutor

    /** A channel's answer: its success value, its error code, or notImplemented. */
    data class Reply(val value: Any? = null, val errorCode: String? = null, val notImplemented: Boolean = false)

    val entrypointArgs: List<String>?
        get() = executor.entrypointArgs

    /**
     * Calls a native channel as Dart does and returns its answer, letting the main looper and
     * time run (at most 10 s of it) until one comes; null if none came.
     */
    fun call(channel: String, method: String, arguments: Any? = null): Reply? {
        var reply: Reply? = null
        executor.invokeFromDart(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(value = result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(errorCode = errorCode) }
            override fun notImplemented() { reply = Reply(notImplemented = true) }
        })
        val looper = shadowOf(Looper.getMainLooper())
        repeat(1000) {
            looper.idle()
            reply?.let { return it }
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        return reply
    }

    /** Handles [channel] on the Dart side; the list collects what native code invokes there. */
    fun listen(channel: String): List<MethodCall> {
        val received = mutableListOf<MethodCall>()
        executor.setDartMethodCallHandler(channel) { call, _ -> received += call }
        return received
    }
}
