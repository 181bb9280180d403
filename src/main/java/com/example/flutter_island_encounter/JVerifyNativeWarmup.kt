/*
 * Runs the verification SDK's init and preLogin once per process after privacy consent, and hands
 * the outcome to Flutter as a map. start posts begin to the main thread, and begin runs init if
 * needed, then continueAfterInit, then runPreLogin. Every path ends in complete, which builds
 * resultPayload and sets finished. ensure calls start, may clear finished to rerun preLogin when
 * the cache is stale, and registers a callback through whenReady. That callback is answered at
 * once if a result is final, or queued in waiters until complete drains them.
 */
package com.example.flutter_island_encounter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.PreLoginListener
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * 在进程内提前初始化极光并完成 preLogin。
 */
object JVerifyNativeWarmup {
    private const val TAG = "JVerifyNativeWarmup"
    /**
     * The watchdog in runPreLogin fires 1500 ms after this, at 9500 ms in all, so the SDK's own
     * timeout normally reports first.
     */
    private const val PRELOGIN_TIMEOUT_MS = 8000
    private const val INIT_TIMEOUT_MS = 8000

    /**
     * SDK calls and replies to Flutter are posted here so that they run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Stays true after a successful run and is reset only when init fails, so a later start can
     * retry.
     */
    private val started = AtomicBoolean(false)
    /**
     * True once resultPayload holds the outcome of the current run; refreshPreLoginIfStale clears
     * it again to start a new preLogin.
     */
    private val finished = AtomicBoolean(false)
    /**
     * Holds callbacks from ensure that are waiting for the current run; a copy-on-write list lets
     * complete iterate while other threads add.
     */
    private val waiters = CopyOnWriteArrayList<(Map<String, Any>) -> Unit>()

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var resultPayload: Map<String, Any> = mapOf("ready" to false, "cacheValid" to false)

    fun start(context: Context) {
        val app = context.applicationContext
        appContext = app
        // Without stored or in-process consent nothing starts and started stays false, so
        // whenReady answers at once with the current payload.
        if (!PrivacyConsentHelper.hasAgreed(app) && !PrivacyConsentHelper.agreedThisProcess) {
            Log.d(TAG, "skip: privacy not agreed")
            return
        }
        // The compareAndSet lets only one caller begin a run, even when MainApplication and ensure
        // both call start.
        if (!started.compareAndSet(false, true)) return
        // A retry after a failed init: later ensure calls wait for this run's result.
        finished.set(false)
        Log.d(TAG, "start native init/preLogin")
        mainHandler.post { begin(app) }
    }

    /**
     * 兜底 [start]，返回 native 是否已 init / preLogin 完成。
     */
    fun ensure(context: Context, result: MethodChannel.Result) {
        val app = context.applicationContext
        start(app)
        // This runs after start, so on a first call it does nothing: start has just cleared
        // finished, and it stays false until that run completes.
        refreshPreLoginIfStale(app)
        // The reply is posted because whenReady may call back on whichever thread runs complete or
        // ensure, and a MethodChannel result belongs on the main thread.
        whenReady { payload ->
            mainHandler.post { result.success(payload) }
        }
    }

    /**
     * 预登录缓存失效时重新 preLogin。
     */
    private fun refreshPreLoginIfStale(app: Context) {
        // Each guard leaves the finished payload as it is: there is no rerun while a run is
        // pending, before init, while the cache is valid, or when shouldSkipNativePreLogin says
        // so.
        if (!finished.get()) return
        if (!JVerificationInterface.isInitSuccess()) return
        if (JVerificationInterface.isValidePreloginCache(app)) return
        if (JVerifyBindHelper.shouldSkipNativePreLogin(app)) {
            Log.d(TAG, "skip re-preLogin: sim/data unavailable")
            return
        }
        // Clearing finished makes new ensure callers queue until runPreLogin completes, and the
        // compareAndSet keeps two callers from both starting a rerun.
        if (!finished.compareAndSet(true, false)) return
        Log.d(TAG, "cache stale, re-preLogin")
        mainHandler.post { runPreLogin(app) }
    }

    private fun whenReady(callback: (Map<String, Any>) -> Unit) {
        if (finished.get()) {
            callback(resultPayload)
            return
        }
        // When started is false, no run is pending that would call complete later, so the current
        // payload is returned at once.
        if (!started.get()) {
            callback(resultPayload)
            return
        }
        waiters.add(callback)
        // 可能在 add 前已完成
        if (finished.get()) {
            drainWaiters()
        }
    }

    /**
     * Called on the main thread. It starts warmupCellular without waiting for it, then either goes
     * straight to continueAfterInit if the SDK already reports init success or calls init with
     * INIT_TIMEOUT_MS.
     */
    private fun begin(app: Context) {
        // 与 init/preLogin 并行暖蜂窝
        if (JVerifyBindHelper.canAttemptCellularAuth(app)) {
            JVerifyBindHelper.warmupCellular(app) { ok ->
                Log.d(TAG, "parallel cellular warmup=$ok")
            }
        }
        if (JVerificationInterface.isInitSuccess()) {
            Log.d(TAG, "sdk already init")
            continueAfterInit(app)
            return
        }
        JVerificationInterface.init(app, INIT_TIMEOUT_MS) { code, msg ->
            Log.d(TAG, "init code=$code msg=$msg")
            // A code of 8000 or a true isInitSuccess continues; any other result completes with
            // ready=false and carries the code.
            if (code == 8000 || JVerificationInterface.isInitSuccess()) {
                continueAfterInit(app)
            } else {
                complete(ready = false, cacheValid = false, code = code, operator = null)
                // Lets a later start try init again.
                started.set(false)
            }
        }
    }

    /**
     * Chooses one of three outcomes. A valid cache completes at once with cacheValid=true and code
     * 7000. If shouldSkipNativePreLogin is true, it completes with ready=true and no cache, adding
     * code 2016 only when canAttemptCellularAuth is false. Otherwise preLogin runs once
     * warmupCellular calls back, whatever that result is.
     */
    private fun continueAfterInit(app: Context) {
        if (JVerificationInterface.isValidePreloginCache(app)) {
            complete(ready = true, cacheValid = true, code = 7000, operator = JVerifyBindHelper.currentOperatorHint(app))
            return
        }
        if (JVerifyBindHelper.shouldSkipNativePreLogin(app)) {
            Log.d(TAG, "skip preLogin: sim/data unavailable")
            complete(
                ready = true,
                cacheValid = false,
                code = if (JVerifyBindHelper.canAttemptCellularAuth(app)) null else 2016,
                operator = null,
            )
            return
        }
        // 先暖蜂窝，完成后再 preLogin
        JVerifyBindHelper.warmupCellular(app) { _ ->
            runPreLogin(app)
        }
    }

    /**
     * Also entered from refreshPreLoginIfStale, so the cache is checked again first. Otherwise it
     * calls bindCellularRoute, and inside that callback starts preLogin plus a watchdog; the SDK
     * result, the watchdog and an exception all lead into finish.
     */
    private fun runPreLogin(app: Context) {
        if (JVerificationInterface.isValidePreloginCache(app)) {
            complete(ready = true, cacheValid = true, code = 7000, operator = JVerifyBindHelper.currentOperatorHint(app))
            return
        }
        JVerifyBindHelper.bindCellularRoute(app) { bound ->
            val completed = AtomicBoolean(false)
            // Declared lateinit because finish refers to watchdog and watchdog calls finish; it is
            // assigned before preLogin is called, so finish never reads it unset.
            lateinit var watchdog: Runnable
            // Only the first caller passes the compareAndSet; it cancels the watchdog, calls
            // unbindCellularRoute and completes. A result counts as cached when code is 7000 or
            // the SDK now reports a valid cache; otherwise ready follows isInitSuccess. For
            // example, a watchdog timeout after a good init gives ready=true, cacheValid=false and
            // no code.
            fun finish(code: Int?, operator: String?) {
                if (!completed.compareAndSet(false, true)) return
                mainHandler.removeCallbacks(watchdog)
                JVerifyBindHelper.unbindCellularRoute()
                if (code == 7000 || JVerificationInterface.isValidePreloginCache(app)) {
                    complete(
                        ready = true,
                        cacheValid = true,
                        code = code,
                        operator = operator,
                    )
                } else {
                    complete(
                        ready = JVerificationInterface.isInitSuccess() || code == 7000,
                        cacheValid = false,
                        code = code,
                        operator = operator,
                    )
                }
            }
            watchdog = Runnable {
                Log.w(TAG, "preLogin watchdog")
                finish(null, null)
            }
            mainHandler.postDelayed(watchdog, PRELOGIN_TIMEOUT_MS + 1500L)
            try {
                JVerificationInterface.preLogin(
                    false,
                    app,
                    PRELOGIN_TIMEOUT_MS,
                    object : PreLoginListener {
                        override fun onResult(code: Int, content: String?, operatorReturn: JSONObject?) {
                            Log.d(TAG, "preLogin code=$code content=$content operator=$operatorReturn")
                            // cacheSecurityPhone runs before finish, which reaches complete, where
                            // peekCachedSecurityPhone is read into the phone key.
                            val masked = JVerifyBindHelper.extractMaskedPhone(operatorReturn, content)
                            JVerifyBindHelper.cacheSecurityPhone(masked)
                            val operator = extractOperator(operatorReturn)
                            if (!operator.isNullOrBlank()) {
                                JVerifyBindHelper.rememberOperatorHint(app, operator)
                            }
                            finish(
                                code = code,
                                operator = operator,
                            )
                        }
                    },
                )
            } catch (e: Exception) {
                Log.w(TAG, "preLogin threw", e)
                finish(null, null)
            }
        }
    }

    /**
     * Tries operatorType, then operator, then opr. It returns the first value that, once trimmed
     * and upper-cased with Locale.ROOT, is one of CM, CU, CT or CMHK, so " cu " gives CU. A
     * missing or unknown value falls through to the next key.
     */
    private fun extractOperator(operatorReturn: JSONObject?): String? {
        if (operatorReturn == null) return null
        for (key in listOf("operatorType", "operator", "opr")) {
            val raw = operatorReturn.optString(key, "").trim().uppercase(Locale.ROOT)
            if (raw in setOf("CM", "CU", "CT", "CMHK")) return raw
        }
        return null
    }

    /**
     * Always overwrites resultPayload, but only the call that flips finished from false drains
     * waiters. ready and cacheValid are always present; code, operator and phone are added when
     * present. Non-null entries from networkAuthEnvironment come last and replace any earlier key
     * of the same name.
     */
    private fun complete(ready: Boolean, cacheValid: Boolean, code: Int?, operator: String?) {
        val payload = mutableMapOf<String, Any>(
            "ready" to ready,
            "cacheValid" to cacheValid,
        )
        code?.let { payload["code"] = it }
        operator?.takeIf { it.isNotBlank() }?.let { payload["operator"] = it }
        // 附带预登录时缓存的掩码号
        JVerifyBindHelper.peekCachedSecurityPhone()?.takeIf { it.isNotBlank() }?.let { payload["phone"] = it }
        val context = appContext
        if (context != null) {
            payload.putAll(JVerifyBindHelper.networkAuthEnvironment(context).mapNotNull { (k, v) -> v?.let { k to it } })
        }
        resultPayload = payload
        if (!finished.compareAndSet(false, true)) return
        Log.d(TAG, "done $payload")
        drainWaiters()
    }

    private fun drainWaiters() {
        // Read once, so every waiter in this drain gets the same payload.
        val payload = resultPayload
        // A snapshot keeps callbacks outside the live list. A waiter runs only for the drain that
        // removes it, so none runs twice and one added after the snapshot is left for its own drain.
        val copy = waiters.toList()
        copy.forEach { if (waiters.remove(it)) it(payload) }
    }
}
