// Stand-in for the Flutter embedding's BinaryMessenger, which no registry here serves. In-process
// and without a codec: messages are MethodCalls, and the engine's DartExecutor carries them.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Who answers the Dart side's calls on [channel]. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** A call from native code to the Dart side; [callback] gets the Dart side's reply. */
    fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?)
}
