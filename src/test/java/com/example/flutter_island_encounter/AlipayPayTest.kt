/*
 * Sends pay calls over alipay_pay_channel from the Dart side of a launched MainActivity. The first
 * test checks the success reply and which callback schemes AlipayPayHelper accepts. The second
 * checks the EMPTY_ORDER, notImplemented and NO_ACTIVITY answers.
 */
package com.example.flutter_island_encounter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlipayPayTest {
    private val channel = "alipay_pay_channel"

    @Test
    fun payHandsTheOrderToTheSdkAndAnswersItsResult() {
        persistConsent()
        val dart = DartSide(launchMain().get())
        // The scheme is padded and lower-case here, yet "IslandPay" is accepted afterwards, so the
        // match ignores surrounding spaces and case.
        val reply = dart.call(channel, "pay", mapOf("urlScheme" to " islandpay ", "orderInfo" to " app_id=1&method=alipay.trade.app.pay "))
        val result = reply!!.value as Map<*, *>
        // Only a non-empty resultStatus is required, not any particular status value.
        assertTrue(result["resultStatus"].toString().isNotEmpty())
        // The scheme from Dart now matches, and the manifest's still does.
        assertTrue(AlipayPayHelper.isCallbackScheme("IslandPay"))
        assertTrue(AlipayPayHelper.isCallbackScheme("daoyutobiasalipay"))
        assertFalse(AlipayPayHelper.isCallbackScheme("islandencounter"))
        assertFalse(AlipayPayHelper.isCallbackScheme(" "))
        assertFalse(AlipayPayHelper.isCallbackScheme(null))
    }

    @Test
    fun payRefusesAnEmptyOrderOrAMissingActivity() {
        persistConsent()
        val main = launchMain()
        val dart = DartSide(main.get())
        assertEquals("EMPTY_ORDER", dart.call(channel, "pay", mapOf("orderInfo" to "  "))!!.errorCode)
        // A null argument map is refused as an empty order too.
        assertEquals("EMPTY_ORDER", dart.call(channel, "pay", null)!!.errorCode)
        assertTrue(dart.call(channel, "auth")!!.notImplemented)
        // Once the activity is finishing, a valid order is refused with NO_ACTIVITY instead of
        // being handed on.
        main.get().finish()
        assertEquals("NO_ACTIVITY", dart.call(channel, "pay", mapOf("orderInfo" to "app_id=1"))!!.errorCode)
    }
}
