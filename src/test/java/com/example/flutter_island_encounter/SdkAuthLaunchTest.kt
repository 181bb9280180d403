/*
 * Checks how launches of SDK login activities are rewritten. Launched from MainActivity, or from
 * the application while an activity is resumed, they get clear-top, single-top and
 * exclude-from-recents. From the application with no foreground activity, new-task takes the place
 * of clear-top. ForegroundActivityHolder supplies the foreground activity, and
 * SdkActivityIntentHelper decides which class names are rewritten.
 */
package com.example.flutter_island_encounter

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkAuthLaunchTest {
    /**
     * After the rewrite, the requested new-task and multiple-task flags are gone and
     * exclude-from-recents is added.
     */
    private val forActivity = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
    private val forApplication = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS

    /**
     * Every launch requests new-task, multiple-task and clear-top, so each expected set shows
     * which flags were dropped.
     */
    private fun authIntent(className: String) = Intent().setClassName(app, className)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    @Test
    fun sdkAuthLaunchesAreNormalizedFromTheActivityOrTheApplication() {
        persistConsent()
        val main = launchMain()
        main.get().startActivity(authIntent("com.cmic.gen.sdk.view.GenLoginAuthActivity"))
        assertEquals(forActivity, shadowOf(main.get()).nextStartedActivity.flags)
        main.get().startActivityForResult(authIntent("com.mobile.auth.gatewayauth.LoginAuthActivity"), 1)
        assertEquals(forActivity, shadowOf(main.get()).nextStartedActivity.flags)
        // An app activity keeps exactly the flags it asked for.
        val other = Intent(app, PrivacyConsentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        main.get().startActivity(other)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(main.get()).nextStartedActivity.flags)

        // The application launches through the foreground activity, or as a new task without one.
        app.startActivity(authIntent("cn.jiguang.verifysdk.CtLoginActivity"))
        assertEquals(forActivity, shadowOf(app).nextStartedActivity.flags)
        main.pause()
        // The requested flags are cleared here, yet the result is still the full application set,
        // so it does not depend on them.
        app.startActivity(authIntent("cn.jiguang.verifysdk.CtLoginActivity").setFlags(0))
        assertEquals(forApplication, shadowOf(app).nextStartedActivity.flags)
    }

    @Test
    fun foregroundActivityIsTheLatestResumedOne() {
        // Plain Activity instances are used, so the holder tracks any resumed activity, not only
        // MainActivity.
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(second.get(), ForegroundActivityHolder.get())
        first.pause()
        assertSame(second.get(), ForegroundActivityHolder.get())
        // A finishing activity stops counting as foreground even before it pauses.
        second.get().finish()
        assertNull(ForegroundActivityHolder.get())
        second.pause()
        first.resume()
        assertSame(first.get(), ForegroundActivityHolder.get())
        first.pause().destroy()
        assertNull(ForegroundActivityHolder.get())
    }

    @Test
    fun onlySdkAuthPackagesCount() {
        // A prefix before the SDK package is accepted, but com.cmic.gen.Sdk, which lacks the exact
        // com.cmic.gen.sdk. segment, is not.
        assertTrue(SdkActivityIntentHelper.isSdkAuthActivity("x.com.cmic.gen.sdk.Y"))
        assertFalse(SdkActivityIntentHelper.isSdkAuthActivity("com.cmic.gen.Sdk"))
        assertFalse(SdkActivityIntentHelper.isSdkAuthActivity(null))
        val plain = Intent(app, PrivacyConsentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // A non-SDK intent comes back as the same object, with its flags untouched.
        assertSame(plain, SdkActivityIntentHelper.prepareForApplicationLaunch(plain, "test"))
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, plain.flags)
    }
}
