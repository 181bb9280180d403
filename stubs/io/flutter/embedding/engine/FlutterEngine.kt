// Stand-in for the Flutter engine, which no registry here serves. There is no Dart VM: the
// DartExecutor is an in-process BinaryMessenger whose other end is played by whoever stands in for
// the Dart side (the start, the example, the tests), with no codec between the two. As in Flutter,
// a message sent to Dart before Dart runs is dropped, and a channel keeps the latest message sent
// while Dart runs but does not handle that channel yet.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

@Suppress("UNUSED_PARAMETER")
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry()

    class PluginRegistry {
        private val added = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()

        fun has(pluginClass: Class<out FlutterPlugin>): Boolean = added.containsKey(pluginClass)

        fun add(plugin: FlutterPlugin) {
            added.putIfAbsent(plugin.javaClass, plugin)
        }
    }

    class DartExecutor : BinaryMessenger {
        private val nativeHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
        private val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
        private val buffered = HashMap<String, Pair<MethodCall, MethodChannel.Result>>()

        /** The arguments "Dart" was started with; null until it starts. */
        var entrypointArgs: List<String>? = null
            private set

        val isExecutingDart: Boolean
            get() = entrypointArgs != null

        val binaryMessenger: BinaryMessenger
            get() = this

        fun executeDartEntrypoint(args: List<String>?) {
            entrypointArgs = args.orEmpty()
        }

        override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            if (handler == null) nativeHandlers.remove(channel) else nativeHandlers[channel] = handler
        }

        override fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
            if (!isExecutingDart) return
            val reply = callback ?: NoReply
            val handler = dartHandlers[channel]
            if (handler == null) buffered[channel] = call to reply else handler.onMethodCall(call, reply)
        }

        /** The Dart side's MethodChannel.invokeMethod: a channel with no native handler is not implemented. */
        fun invokeFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
            val handler = nativeHandlers[channel]
            if (handler == null) result.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), result)
        }

        /** The Dart side's MethodChannel.setMethodCallHandler: receives what native code invokes. */
        fun setDartMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            if (handler == null) {
                dartHandlers.remove(channel)
                return
            }
            dartHandlers[channel] = handler
            buffered.remove(channel)?.let { (call, reply) -> handler.onMethodCall(call, reply) }
        }

        private object NoReply : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
    }
}
