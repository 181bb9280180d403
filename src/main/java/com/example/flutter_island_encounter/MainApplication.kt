/*
 * Applies FontScaleFix to the base context and resources, starts the verification warmup at launch
 * when consent is already stored, and registers lifecycle callbacks. startActivity launches SDK
 * auth activities from the current foreground activity when there is one; otherwise it prepares
 * them to launch from the application.
 */
package com.example.flutter_island_encounter

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import io.flutter.app.FlutterApplication

class MainApplication : FlutterApplication() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(FontScaleFix.wrapContext(base))
    }

    override fun getResources(): Resources =
        FontScaleFix.wrapResources(super.getResources())

    override fun onCreate() {
        super.onCreate()

        // Only stored consent starts the warmup here; consent given later is picked up by later
        // start calls, such as the one in ensure.
        if (PrivacyConsentHelper.hasAgreed(this)) {
            QqOpenSdkHelper.grantPermission()
            JVerifyNativeWarmup.start(this)
        }

        JVerifyLoginBtnHelper.registerActivityCallbacks(this)
        registerActivityLifecycleCallbacks(FontScaleFix.activityCallback())
        registerActivityLifecycleCallbacks(ForegroundActivityHolder.callback)
    }

    override fun startActivity(intent: Intent) {
        if (SdkActivityIntentHelper.isSdkAuthActivity(intent.component?.className)) {
            ForegroundActivityHolder.get()?.let { activity ->
                SdkActivityIntentHelper.normalizeForActivity(intent, "MainApplicationForeground")
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    activity.startActivity(intent)
                } else {
                    // Off the main thread the launch is posted, and it is skipped if the activity
                    // is finishing or destroyed by then.
                    Handler(Looper.getMainLooper()).post {
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            activity.startActivity(intent)
                        }
                    }
                }
                return
            }
            SdkActivityIntentHelper.prepareForApplicationLaunch(intent, "MainApplication")
        }
        super.startActivity(intent)
    }
}
