package com.example.flutter_island_encounter

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.descendants
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, with Robolectric as Android: it creates MainApplication, then MainActivity is
 * launched as the launcher does, or by a deep link given as -DdeepLink=URI. A new user sees the
 * consent screen first; the run taps Agree and follows to MainActivity, then plays the Dart side.
 * Run: mvn test -Dtest=AppStart [-DdeepLink=URI]
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        val deepLink = System.getProperty("deepLink")?.takeIf { it.isNotBlank() }
        val launch = (deepLink?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .setClass(app, MainActivity::class.java)
        val first = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        var next = shadowOf(first).nextStartedActivity ?: launch
        if (next.component?.className == PrivacyConsentActivity::class.java.name) {
            val consent = Robolectric.buildActivity(PrivacyConsentActivity::class.java, next).setup().get()
            val texts = (consent.window.decorView as ViewGroup).descendants.filterIsInstance<TextView>().toList()
            println("Consent screen: " + texts.joinToString(" | ") { it.text })
            texts.first { it.text == consent.getString(R.string.privacy_consent_agree) }.performClick()
            println("Tapped Agree")
            next = shadowOf(consent).nextStartedActivity
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val dart = DartSide(main)
        println("Dart entrypoint args: ${dart.entrypointArgs}")
        // A fresh start hands its link to Dart only through getInitialDeepLink.
        val received = dart.call("deep_link_channel", "getInitialDeepLink")?.value
        println("Deep link reaching Dart: ${received ?: "none"}")
        println("app_identity getChannel: ${dart.call("app_identity", "getChannel")?.value}")
    }
}
