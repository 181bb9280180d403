/*
 * Hosts the Flutter UI only after privacy consent; otherwise it forwards the launch intent to
 * PrivacyConsentActivity and finishes. Consent comes from PrivacyConsentHelper or a
 * privacy_just_agreed extra, and the same check gates SDK setup in configureFlutterEngine and the
 * Dart entrypoint arguments. Deep links from ACTION_VIEW intents are held in deepLinkUri until
 * Dart asks with getInitialDeepLink, or are pushed with onDeepLinkReceived once the channel exists
 * and the start is not cold. liveInstanceCount exposes, through isLive, whether a consented
 * instance is alive.
 */
package com.example.flutter_island_encounter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        private const val TAG = "MainActivity"
        private const val DEEP_LINK_CHANNEL = "deep_link_channel"

        @Volatile
        var liveInstanceCount: Int = 0
            private set

        val isLive: Boolean
            get() = liveInstanceCount > 0
    }

    private var countedAsLive = false
    private var methodChannel: MethodChannel? = null
    private var deepLinkUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Consent is checked before super.onCreate so grantPermission runs first. The redirect
        // branch still calls super.onCreate before finish, as Android requires of an onCreate
        // override.
        if (hasNativePrivacyConsent()) {
            QqOpenSdkHelper.grantPermission()
        }
        if (!hasNativePrivacyConsent()) {
            startActivity(Intent(this, PrivacyConsentActivity::class.java).apply {
                data = intent?.data
                // The original link and extras travel with the consent intent, because this
                // activity finishes right away.
                intent?.extras?.let { putExtras(it) }
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            })
            super.onCreate(savedInstanceState)
            finish()
            return
        }
        super.onCreate(savedInstanceState)
        liveInstanceCount++
        countedAsLive = true
        handleIntent(intent, coldStart = true)
    }

    override fun onDestroy() {
        if (countedAsLive) {
            liveInstanceCount--
            countedAsLive = false
        }
        super.onDestroy()
    }

    /**
     * Each consent source adds its own flag. An intent with privacy_just_agreed=true yields both
     * --privacy-agreed and --privacy-just-agreed, since that extra also counts as consent.
     */
    override fun getDartEntrypointArgs(): List<String> {
        val args = super.getDartEntrypointArgs()?.toMutableList() ?: mutableListOf()
        if (hasNativePrivacyConsent()) {
            args.add("--privacy-agreed")
        }
        if (intent?.getBooleanExtra("privacy_just_agreed", false) == true) {
            args.add("--privacy-just-agreed")
        }
        return args
    }

    private fun hasNativePrivacyConsent(): Boolean {
        // Any one of three sources counts: a stored agreement, an agreement earlier in this
        // process, or the extra on the current intent, which onNewIntent replaces through
        // setIntent.
        return PrivacyConsentHelper.hasAgreed(this) ||
            PrivacyConsentHelper.agreedThisProcess ||
            intent?.getBooleanExtra("privacy_just_agreed", false) == true
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Without consent this launch only opens the consent screen and finishes: no SDK is set up.
        if (!hasNativePrivacyConsent()) return
        QqOpenSdkHelper.grantPermission()
        super.configureFlutterEngine(flutterEngine)
        QqOpenSdkHelper.ensurePluginRegistered(flutterEngine)
        JVerifyLoginBtnHelper.register(application, flutterEngine.dartExecutor.binaryMessenger)
        JVerifyBindHelper.register(this, flutterEngine.dartExecutor.binaryMessenger)
        AlipayPayHelper.register(this, flutterEngine.dartExecutor.binaryMessenger)
        AppChannelHelper.register(this, flutterEngine.dartExecutor.binaryMessenger)
        PrivacyConsentHelper.register(this, flutterEngine.dartExecutor.binaryMessenger)
        ImeAnimationHelper.install(this, flutterEngine.dartExecutor.binaryMessenger)
        // 设置 MethodChannel 用于发送 deeplink 到 Flutter
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DEEP_LINK_CHANNEL)
        methodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "getInitialDeepLink" -> {
                    // 返回保存的 deeplink（如果有的话）
                    if (deepLinkUri != null) {
                        // The link is handed out once, so a later getInitialDeepLink call returns
                        // null instead of replaying it.
                        result.success(deepLinkUri.toString())
                        deepLinkUri = null // 清空已读取的 deeplink
                    } else {
                        result.success(null)
                    }
                }
                else -> result.notImplemented()
            }
        }
        // Flutter 准备好后，如果有待处理的 deeplink，立即发送
        if (deepLinkUri != null) {
            sendDeepLinkToFlutter(deepLinkUri.toString())
            deepLinkUri = null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later intent reads, such as the privacy_just_agreed check, see the new
        // intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?, coldStart: Boolean = false) {
        intent ?: return
        val action = intent.action
        val uri = intent.data
        
        if (action == Intent.ACTION_VIEW && uri != null) {
            // Links with a scheme that AlipayPayHelper.isCallbackScheme accepts are never passed
            // to Dart.
            if (AlipayPayHelper.isCallbackScheme(uri.scheme)) {
                Log.i(TAG, "Alipay callback, skip Flutter deep link: $uri")
                return
            }
            Log.i(TAG, "🔗 Android DeepLink: Received deep link: $uri")
            
            // 如果 Flutter 准备好了，立即发送；否则保存待后续发送
            // On a cold start Dart is not running yet and would drop the message, so the link
            // waits for getInitialDeepLink.
            if (methodChannel != null && !coldStart) {
                sendDeepLinkToFlutter(uri.toString())
            } else {
                deepLinkUri = uri
                Log.i(TAG, "🔗 Android DeepLink: Channel not ready, saved for later: $uri")
            }
        }
    }
    
    private fun sendDeepLinkToFlutter(deepLink: String) {
        methodChannel?.invokeMethod("onDeepLinkReceived", deepLink)
        Log.i(TAG, "🔗 Android DeepLink: Sent to Flutter: $deepLink")
    }

    /**
     * Every intent this activity starts, including ones started for a result, first goes through
     * normalizeForActivity, tagged with a caller name.
     */
    override fun startActivity(intent: Intent?) {
        intent?.let { SdkActivityIntentHelper.normalizeForActivity(it, "MainActivity") }
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        intent?.let { SdkActivityIntentHelper.normalizeForActivity(it, "MainActivityForResult") }
        super.startActivityForResult(intent, requestCode)
    }
}
