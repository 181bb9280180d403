/*
 * Checks what MainApplication does when created. App and activity resources keep a font scale of 1
 * whatever the system uses. The QQ permission and the JVerification init happen only with consent
 * persisted, and the init shows only after the main looper runs.
 */
package com.example.flutter_island_encounter

import android.content.res.Resources
import cn.jiguang.verifysdk.api.JVerificationInterface
import com.tencent.tauth.Tencent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Test
    @Config(fontScale = 1.5f)
    fun appAndActivityTextIgnoreTheSystemFontScale() {
        assertEquals(1.5f, Resources.getSystem().configuration.fontScale)
        assertEquals(1f, app.resources.configuration.fontScale)
        val activity = Robolectric.buildActivity(PrivacyConsentActivity::class.java).setup().get()
        assertEquals(1f, activity.resources.configuration.fontScale)
    }

    @Test
    fun persistedConsentGrantsQqAndStartsTheWarmupAtStart() {
        // The application was created without consent: nothing started.
        assertFalse(Tencent.isPermissionGranted)
        // Queued main-looper work is run first, so the failed init check is not just early.
        ShadowLooper.idleMainLooper()
        assertFalse(JVerificationInterface.isInitSuccess())

        // Creating the application again with stored consent plays the part of a later launch.
        persistConsent()
        (app as MainApplication).onCreate()
        assertTrue(Tencent.isPermissionGranted)
        ShadowLooper.idleMainLooper()
        assertTrue(JVerificationInterface.isInitSuccess())
    }
}
