// Stand-in for the tencent_kit Flutter plug-in, which no registry here serves: a plain
// FlutterPlugin for the app to add to the engine.
package io.github.v7lin.tencent_kit

import io.flutter.embedding.engine.plugins.FlutterPlugin

class TencentKitPlugin : FlutterPlugin
