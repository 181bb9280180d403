/*
 * Follows deep links from MainActivity to Dart over deep_link_channel. A launch link is held until
 * Dart asks for it, and only once. Links from later intents are pushed as they arrive, while
 * Alipay callbacks and intents without data are dropped.
 */
package com.example.flutter_island_encounter

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @Test
    fun launchLinkReachesDartOnce() {
        persistConsent()
        val dart = DartSide(launchMain("islandencounter://island/7").get())
        // With persisted consent only the consent flag reaches the entrypoint; the just-agreed
        // flag is absent.
        assertEquals(listOf("--privacy-agreed"), dart.entrypointArgs)
        // Dart is not running when onCreate sees the link, so it waits for getInitialDeepLink.
        assertEquals(emptyList<Any>(), dart.listen("deep_link_channel"))
        assertEquals("islandencounter://island/7", dart.call("deep_link_channel", "getInitialDeepLink")!!.value)
        // The initial link is handed out once; a second request answers null.
        assertNull(dart.call("deep_link_channel", "getInitialDeepLink")!!.value)
    }

    @Test
    fun newLinksReachDartButAlipayCallbacksDoNot() {
        persistConsent()
        val main = launchMain()
        val dart = DartSide(main.get())
        val received = dart.listen("deep_link_channel")
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("islandencounter://chat/1")))
        // The scheme's case differs from the manifest's, yet it is still recognised as an Alipay
        // callback and not forwarded.
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("DaoyuTobiasAlipay://pay?result=1")))
        main.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals(listOf("islandencounter://chat/1"), received.map { it.arguments })
        assertEquals(true, dart.call("deep_link_channel", "other")!!.notImplemented)
    }
}
