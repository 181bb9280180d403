// Stand-in for the Flutter embedding's FlutterPlugin, which no registry here serves: what the
// engine's plugin registry holds. The app's code only adds and looks up plugins.
package io.flutter.embedding.engine.plugins

interface FlutterPlugin
