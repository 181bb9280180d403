/*
 * Calls ensureNativeWarmup over jverify_bind_channel with a shadowed SIM. It checks the pre-login
 * payload and the phone and operator that getMaskedPhone and getOperatorHint then return. After 61
 * minutes of looper time the cached result is stale, so the next call reads the changed SIM again.
 */
package com.example.flutter_island_encounter

import android.content.Context
import android.os.Looper
import android.telephony.TelephonyManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeWarmupTest {
    private val channel = "jverify_bind_channel"

    @Test
    fun ensureAnswersThePreLoginPayloadAndRefreshesAStaleCache() {
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // The line number has a country prefix and spaces; the masked phone keeps only 138 and
        // 5678.
        telephony.setLine1Number("+86 138 1234 5678")
        telephony.setSimOperator("46007")
        persistConsent()
        val dart = DartSide(launchMain().get())

        val payload = dart.call(channel, "ensureNativeWarmup")!!.value as Map<*, *>
        assertEquals(true, payload["ready"])
        assertEquals(true, payload["cacheValid"])
        assertEquals(7000, payload["code"])
        assertEquals("CM", payload["operator"])
        assertEquals("138 **** 5678", payload["phone"])
        assertEquals(true, payload["cellular"])
        assertFalse(payload.containsValue(null))
        assertEquals("138 **** 5678", dart.call(channel, "getMaskedPhone")!!.value)
        assertEquals("CM", dart.call(channel, "getOperatorHint")!!.value)

        // An hour on, the pre-login cache is stale and the next ensure logs in again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        // The SIM changes only after the stale period, so a new phone and operator show the second
        // call did not reuse the cache.
        telephony.setLine1Number("13900001111")
        telephony.setSimOperator("46011")
        val refreshed = dart.call(channel, "ensureNativeWarmup")!!.value as Map<*, *>
        assertEquals("139 **** 1111", refreshed["phone"])
        assertEquals("CT", refreshed["operator"])
        assertEquals(true, refreshed["cacheValid"])
    }
}
