/*
 * Exercises jverify_bind_channel and the JVerifyBindHelper functions under Robolectric shadows.
 * The tests cover the process-wide cellular route binding with its count, forced block and
 * watchdog, and the network checks that gate cellular auth and native pre-login. They also cover
 * masked-phone extraction and the operator hint kept in the jverify_auth preferences. Binding
 * state outlives a single test, so tests that count binds reset it first.
 */
package com.example.flutter_island_encounter

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import android.telephony.TelephonyManager
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class JVerifyBindTest {
    private val channel = "jverify_bind_channel"
    /**
     * This is a getter, so each assertion reads the bound network from the current application's
     * ConnectivityManager.
     */
    private val connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Persists consent before launching MainActivity; without consent the channels are not set up.
     */
    private fun dart(): DartSide {
        persistConsent()
        return DartSide(launchMain().get())
    }

    @Test
    fun everyChannelMethodAnswers() {
        val dart = dart()
        assertEquals(true, dart.call(channel, "warmupCellularNetwork")!!.value)
        val env = dart.call(channel, "getNetworkAuthEnvironment")!!.value as Map<*, *>
        // Only the key set is fixed; the values follow the shadowed network state.
        assertEquals(setOf("simReady", "wifi", "cellular", "dataEnabled", "airplane"), env.keys)
        // The operator is trimmed and upper-cased before it is stored, so " cu " is read back as
        // CU.
        assertEquals(true, dart.call(channel, "rememberOperatorHint", mapOf("operator" to " cu "))!!.value)
        assertEquals("CU", dart.call(channel, "getOperatorHint")!!.value)
        // A bare unknown value is refused, and the stored hint stays CU.
        assertEquals(false, dart.call(channel, "rememberOperatorHint", "XX")!!.value)
        assertEquals("CU", dart.call(channel, "getOperatorHint")!!.value)
        // No masked phone is known before ensureNativeWarmup has run.
        assertNull(dart.call(channel, "getMaskedPhone")!!.value)
        assertNull(dart.call(channel, "getAuthPageMaskedPhone")!!.value)

        assertEquals(true, dart.call(channel, "bindCellularRoute")!!.value)
        assertNotNull(connectivity.boundNetworkForProcess)
        assertEquals(true, dart.call(channel, "unbindCellularRoute")!!.value)
        assertNull(connectivity.boundNetworkForProcess)
        // forceUnbind blocks binding until allowCellularBind.
        assertEquals(true, dart.call(channel, "forceUnbindCellularRoute")!!.value)
        assertEquals(false, dart.call(channel, "bindCellularRoute")!!.value)
        assertNull(connectivity.boundNetworkForProcess)
        assertEquals(true, dart.call(channel, "allowCellularBind")!!.value)
        assertEquals(true, dart.call(channel, "bindCellularRoute")!!.value)
        assertNotNull(connectivity.boundNetworkForProcess)
        assertTrue(dart.call(channel, "login")!!.notImplemented)
    }

    @Test
    fun routeStaysBoundUntilTheLastUnbindOrTheWatchdog() {
        val dart = dart()
        // The bind count lives as long as the process: start from none.
        dart.call(channel, "forceUnbindCellularRoute")
        dart.call(channel, "allowCellularBind")
        dart.call(channel, "bindCellularRoute")
        dart.call(channel, "bindCellularRoute")
        // The count goes 2, 1, 0 over these calls, and the route is released only at 0.
        dart.call(channel, "unbindCellularRoute")
        assertNotNull(connectivity.boundNetworkForProcess)
        dart.call(channel, "unbindCellularRoute")
        assertNull(connectivity.boundNetworkForProcess)
        // An unmatched unbind leaves the count at 0, so one bind needs one unbind again.
        dart.call(channel, "unbindCellularRoute")
        dart.call(channel, "bindCellularRoute")
        assertNotNull(connectivity.boundNetworkForProcess)
        // Ten minutes of main-looper time lets the watchdog release the route although no unbind
        // was called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertNull(connectivity.boundNetworkForProcess)
    }

    @Test
    fun networkEnvironmentDecidesWhetherToTryCellularAuth() {
        assertTrue(JVerifyBindHelper.canAttemptCellularAuth(app))
        assertFalse(JVerifyBindHelper.shouldSkipNativePreLogin(app))
        shadowOf(connectivity).clearAllNetworks()
        // No cellular network: the data switch decides the pre-login, not the attempt.
        assertTrue(JVerifyBindHelper.canAttemptCellularAuth(app))
        assertTrue(JVerifyBindHelper.shouldSkipNativePreLogin(app))
        val telephony = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setDataEnabled(true)
        assertFalse(JVerifyBindHelper.shouldSkipNativePreLogin(app))
        // Airplane mode alone blocks the attempt and skips pre-login, even with data enabled.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        assertFalse(JVerifyBindHelper.canAttemptCellularAuth(app))
        assertTrue(JVerifyBindHelper.shouldSkipNativePreLogin(app))
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0)
        // With airplane mode off again, an absent SIM alone blocks both.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT)
        assertFalse(JVerifyBindHelper.canAttemptCellularAuth(app))
        assertTrue(JVerifyBindHelper.shouldSkipNativePreLogin(app))
    }

    @Test
    fun maskedPhoneIsFoundAndFormatted() {
        val extract = JVerifyBindHelper::extractMaskedPhone
        // A plain 138****1234 mask is reformatted with spaces around the stars.
        assertEquals("138 **** 1234", extract(JSONObject().put("securityPhone", "138****1234"), null))
        // With both keys present, the full number is used, not the mask: 13712345678 becomes 137
        // **** 5678.
        assertEquals("137 **** 5678", extract(JSONObject().put("mobile", "139****5678").put("number", "13712345678"), null))
        // A phone under an unexpected key is still found, and a dash-separated mask keeps its
        // dashes.
        assertEquals("137-****-0000", extract(JSONObject().put("extra", "137-****-0000"), null))
        // With no phone in the JSON, the padded second argument is trimmed and used.
        assertEquals("136 **** 1111", extract(JSONObject().put("msg", "preLogin success"), " 136****1111 "))
        // A full 11-digit number keeps its first three and last four digits: 13812341234 gives 138
        // **** 1234.
        assertEquals("138 **** 1234", extract(null, "13812341234"))
        assertEquals("138 **** 1234", extract(null, "138 **** 1234"))
        // Trailing text, a plain word, a first digit other than 1, or no input at all each give
        // null.
        assertNull(extract(null, "138****1234 号码"))
        assertNull(extract(null, "success"))
        assertNull(extract(null, "238****1234"))
        assertNull(extract(null, null))
    }

    @Test
    fun onlyKnownOperatorsAreRemembered() {
        assertTrue(JVerifyBindHelper.rememberOperatorHint(app, "cmhk"))
        assertEquals("CMHK", JVerifyBindHelper.currentOperatorHint(app))
        // A number or a blank string is refused.
        assertFalse(JVerifyBindHelper.rememberOperatorHint(app, 46000))
        assertFalse(JVerifyBindHelper.rememberOperatorHint(app, " "))
        // An unknown value written straight into the preference is not returned, so reads check
        // the hint as well.
        app.getSharedPreferences("jverify_auth", Context.MODE_PRIVATE).edit().putString("jv_operator_hint", "XX").commit()
        assertNull(JVerifyBindHelper.currentOperatorHint(app))
    }
}
