/*
 * Walks one new user through consent in a single process. MainActivity without stored consent
 * forwards its intent to PrivacyConsentActivity and finishes. Declining stores nothing, while
 * agreeing stores consent and restarts MainActivity with the original link and extras. The
 * restarted activity passes both consent flags to Dart, answers deep_link_channel and
 * privacy_consent_channel, and MainActivity.isLive follows its lifetime.
 */
package com.example.flutter_island_encounter

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.view.ViewGroup
import androidx.core.view.descendants
import com.tencent.tauth.Tencent
import io.github.v7lin.tencent_kit.TencentKitPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyConsentTest {
    private val link = "islandencounter://island/42"

    /**
     * Finds the one Button whose text equals the given string resource; single fails on no match
     * and on several.
     */
    private fun button(activity: PrivacyConsentActivity, text: Int): Button {
        return (activity.window.decorView as ViewGroup).descendants
            .filterIsInstance<Button>().single { it.text == activity.getString(text) }
    }

    // One flow: consent given in this process lasts for the life of the process.
    @Test
    fun newUserDeclinesOrAgreesOnTheConsentScreen() {
        // A link and an extra are both attached, so the test can check that each survives the trip
        // through the consent screen.
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java).putExtra("from", "push")
        val first = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Without stored consent, MainActivity finishes at once and never counts as live.
        assertTrue(first.isFinishing)
        assertFalse(MainActivity.isLive)
        val toConsent = shadowOf(first).nextStartedActivity
        assertEquals(PrivacyConsentActivity::class.java.name, toConsent.component?.className)
        assertEquals(link, toConsent.dataString)
        assertEquals("push", toConsent.getStringExtra("from"))
        // Nothing is set up before consent: no channel, no QQ permission, no plug-in.
        assertTrue(DartSide(first).call("privacy_consent_channel", "hasAgreed")!!.notImplemented)
        assertFalse(Tencent.isPermissionGranted)
        assertFalse(first.flutterEngine!!.plugins.has(TencentKitPlugin::class.java))

        // Both consent screens are built from the same forwarded intent, so each sees the original
        // link and extra.
        val declined = Robolectric.buildActivity(PrivacyConsentActivity::class.java, toConsent).setup().get()
        button(declined, R.string.privacy_consent_decline).performClick()
        assertTrue(declined.isFinishing)
        assertNull(shadowOf(declined).nextStartedActivity)
        assertFalse(PrivacyConsentHelper.hasAgreed(app))
        assertFalse(PrivacyConsentHelper.agreedThisProcess)

        val consent = Robolectric.buildActivity(PrivacyConsentActivity::class.java, toConsent).setup().get()
        button(consent, R.string.privacy_consent_agree).performClick()
        assertTrue(PrivacyConsentHelper.hasAgreed(app))
        assertTrue(PrivacyConsentHelper.agreedThisProcess)
        assertTrue(consent.isFinishing)
        val back = shadowOf(consent).nextStartedActivity
        // The flag on the intent back to MainActivity is what adds --privacy-just-agreed to the
        // entrypoint arguments below.
        assertTrue(back.getBooleanExtra("privacy_just_agreed", false))
        assertEquals("push", back.getStringExtra("from"))

        val main = Robolectric.buildActivity(MainActivity::class.java, back).setup()
        val dart = DartSide(main.get())
        assertEquals(listOf("--privacy-agreed", "--privacy-just-agreed"), dart.entrypointArgs)
        assertEquals(link, dart.call("deep_link_channel", "getInitialDeepLink")?.value)
        assertEquals(true, dart.call("privacy_consent_channel", "hasAgreed")?.value)
        // agree still answers true when consent is already stored.
        assertEquals(true, dart.call("privacy_consent_channel", "agree")?.value)
        assertTrue(dart.call("privacy_consent_channel", "revoke")!!.notImplemented)
        assertTrue(MainActivity.isLive)
        main.destroy()
        assertFalse(MainActivity.isLive)
    }
}
