/*
 * Checks two things MainActivity sets up once consent is persisted. The first is the app_identity
 * channel, which reports the APP_CHANNEL manifest value. The second is the granted QQ SDK
 * permission together with the tencent_kit plugin on the Flutter engine.
 */
package com.example.flutter_island_encounter

import com.tencent.tauth.Tencent
import io.github.v7lin.tencent_kit.TencentKitPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppChannelAndQqTest {
    @Test
    fun channelIsTheTrimmedManifestValueElseOfficial() {
        persistConsent()
        val dart = DartSide(launchMain().get())
        // The package's metadata bundle is edited in place, so each later getChannel call sees the
        // newest value without a relaunch.
        val metaData = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        metaData.putString("APP_CHANNEL", " huawei ")
        assertEquals("huawei", dart.call("app_identity", "getChannel")!!.value)
        metaData.putString("APP_CHANNEL", "   ")
        assertEquals("official", dart.call("app_identity", "getChannel")!!.value)
        // A value that is not a string is treated like a blank one.
        metaData.putInt("APP_CHANNEL", 3)
        assertEquals("official", dart.call("app_identity", "getChannel")!!.value)
        assertTrue(dart.call("app_identity", "getVersion")!!.notImplemented)
    }

    @Test
    fun qqPermissionIsGrantedAndItsPluginAdded() {
        persistConsent()
        val main = launchMain().get()
        assertTrue(Tencent.isPermissionGranted)
        assertTrue(main.flutterEngine!!.plugins.has(TencentKitPlugin::class.java))
    }
}
