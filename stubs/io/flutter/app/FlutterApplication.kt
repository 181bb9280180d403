// Stand-in for the Flutter embedding's FlutterApplication, which no registry here serves: a plain
// Application, as the app's own code only extends it.
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
