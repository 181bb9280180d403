/*
 * Tracks the auth page activity in weak references and serves jverify_login_btn_channel.
 * showLoginLoading finds a shown text view whose trimmed text equals the given label, disables it
 * and adds a spinner view over it on the page's decor view; hideLoginLoading removes that spinner
 * and re-enables the button. Both calls share the three references, which are cleared when the
 * tracked page is destroyed. registerActivityCallbacks must run before the page resumes for
 * anything to be found.
 */
package com.example.flutter_island_encounter

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.descendants
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

/**
 * 极光授权页：跟踪当前授权页，读取其外显号码，并在登录按钮上显示加载圈。
 */
object JVerifyLoginBtnHelper {
    private const val CHANNEL = "jverify_login_btn_channel"

    /**
     * These are weak, so holding them does not keep the page or its views from being collected.
     */
    private var authPage: WeakReference<Activity>? = null
    private var loadingButton: WeakReference<View>? = null
    private var spinner: WeakReference<View>? = null

    /** Tracks the latest resumed SDK auth activity until it is destroyed. */
    fun registerActivityCallbacks(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // The last resumed auth page replaces any earlier one.
                if (SdkActivityIntentHelper.isSdkAuthActivity(activity.javaClass.name)) {
                    authPage = WeakReference(activity)
                }
            }
            override fun onActivityDestroyed(activity: Activity) {
                // This is an identity check, so destroying some other activity leaves the tracked
                // page and its loading state alone.
                if (authPage?.get() === activity) {
                    authPage = null
                    loadingButton = null
                    spinner = null
                }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /** The masked phone the auth page shows, formatted; null with no auth page or no such text. */
    fun currentAuthPageMaskedPhone(): String? {
        val root = authPage?.get()?.window?.decorView as? ViewGroup ?: return null
        // Takes the first shown text view for which extractMaskedPhone gives a non-null result.
        return shownTextViews(root).firstNotNullOfOrNull { JVerifyBindHelper.extractMaskedPhone(null, it.text?.toString()) }
    }

    @Suppress("UNUSED_PARAMETER")
    fun register(context: Context, messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "showLoginLoading" -> result.success(showLoginLoading(call.argument<String>("text")))
                "hideLoginLoading" -> result.success(hideLoginLoading())
                else -> result.notImplemented()
            }
        }
    }

    /** Disables the auth page's button that shows [text] and lays a spinner over it. */
    private fun showLoginLoading(text: String?): Boolean {
        val label = text?.trim().orEmpty()
        val page = authPage?.get() ?: return false
        // A blank label would match nothing meaningful, so it returns false before searching.
        if (label.isEmpty()) return false
        val root = page.window.decorView as? ViewGroup ?: return false
        // Labels are compared trimmed on both sides, so " One-tap login " matches a button showing
        // "One-tap login".
        val button = shownTextViews(root).firstOrNull { it.text?.toString()?.trim() == label } ?: return false
        // Clears any earlier spinner first, so at most one spinner exists and the earlier button
        // is enabled again.
        hideLoginLoading()
        button.isEnabled = false
        val size = button.height / 2
        val buttonPos = IntArray(2).also { button.getLocationInWindow(it) }
        val rootPos = IntArray(2).also { root.getLocationInWindow(it) }
        val view = AuthLoadingSpinnerView(page, 2f * page.resources.displayMetrics.density)
        // Margins are relative to the decor view: a button at x 100, y 500 with height 80, with
        // the root at 0,0, gives a 40 px spinner at left 120, top 520.
        root.addView(view, FrameLayout.LayoutParams(size, size).apply {
            leftMargin = buttonPos[0] - rootPos[0] + size / 2
            topMargin = buttonPos[1] - rootPos[1] + (button.height - size) / 2
        })
        loadingButton = WeakReference(button)
        spinner = WeakReference(view)
        return true
    }

    /** Removes the spinner and enables the button again; false when no button was loading. */
    private fun hideLoginLoading(): Boolean {
        val button = loadingButton?.get()
        // The spinner is removed from whatever parent holds it.
        spinner?.get()?.let { (it.parent as? ViewGroup)?.removeView(it) }
        loadingButton = null
        spinner = null
        button?.isEnabled = true
        // True only when a loading button was recorded and is still reachable.
        return button != null
    }

    /**
     * isShown also requires every ancestor to be visible; a Button counts here, being a TextView.
     */
    private fun shownTextViews(root: ViewGroup) = root.descendants.filterIsInstance<TextView>().filter { it.isShown }
}
