/*
 * Checks JVerifyLoginBtnHelper and the masked phone lookup over method channels. AuthPageActivity
 * shows a greeting, a masked phone and a login button, and the test drives the helpers through
 * DartSide against MainActivity's engine. It covers reading the phone, a show call that matches
 * nothing, and a show call with padded text. It also covers hiding twice, an unknown method and
 * the state after the page is destroyed.
 */
package cn.jiguang.verifysdk

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.descendants
import com.example.flutter_island_encounter.AuthLoadingSpinnerView
import com.example.flutter_island_encounter.DartSide
import com.example.flutter_island_encounter.launchMain
import com.example.flutter_island_encounter.persistConsent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** In the SDK's package, so that the app takes it for the SDK's auth page. */
class AuthPageActivity : Activity() {
    lateinit var loginButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginButton = Button(this).apply { text = "One-tap login" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Welcome back" })
            addView(TextView(context).apply { text = "138****1234" })
            addView(loginButton)
        })
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginBtnHelperTest {
    @Test
    fun authPageMaskedPhoneAndLoginSpinner() {
        persistConsent()
        val dart = DartSide(launchMain().get())
        // setup drives the page through resume, which is when JVerifyLoginBtnHelper records an
        // auth page.
        val page = Robolectric.buildActivity(AuthPageActivity::class.java).setup()
        val root = page.get().window.decorView as ViewGroup
        val spinners = { root.descendants.count { it is AuthLoadingSpinnerView } }
        // The page shows 138****1234, and the bind channel answers with 138 **** 1234.
        assertEquals("138 **** 1234", dart.call("jverify_bind_channel", "getAuthPageMaskedPhone")!!.value)

        val channel = "jverify_login_btn_channel"
        // No shown text reads Sign up, so nothing changes and the answer is false.
        assertEquals(false, dart.call(channel, "showLoginLoading", mapOf("text" to "Sign up"))!!.value)
        assertEquals(true, dart.call(channel, "showLoginLoading", mapOf("text" to " One-tap login "))!!.value)
        assertFalse(page.get().loginButton.isEnabled)
        assertEquals(1, spinners())
        assertEquals(true, dart.call(channel, "hideLoginLoading")!!.value)
        assertTrue(page.get().loginButton.isEnabled)
        assertEquals(0, spinners())
        // The first hide cleared the references, so a second one has no button to enable.
        assertEquals(false, dart.call(channel, "hideLoginLoading")!!.value)
        assertTrue(dart.call(channel, "reset")!!.notImplemented)

        // Destroying the tracked page clears it, so both lookups fail afterwards.
        page.pause().stop().destroy()
        assertNull(dart.call("jverify_bind_channel", "getAuthPageMaskedPhone")!!.value)
        assertEquals(false, dart.call(channel, "showLoginLoading", mapOf("text" to "One-tap login"))!!.value)
    }
}
