/*
 * Exposes a Flutter method channel that prepares and manages cellular networking around a
 * verification SDK login flow. Warmup requests a cellular network with a short timeout and passes
 * its one outcome to every queued caller on the main thread. Binding reuses warmup, points the
 * whole process at cellular only while Wi-Fi is also present, and counts binds so that matching
 * unbinds release the route, with a watchdog as backstop. Force-unbind sets a session flag that
 * blocks binding until the channel clears it. The object also reports network and SIM state,
 * stores an operator hint in shared preferences, and caches and formats a masked phone number in
 * memory.
 */
package com.example.flutter_island_encounter

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log

import cn.jiguang.verifysdk.api.JVerificationInterface

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

/**
 * 认证前绑定蜂窝网络（wlan+数据）、外显号码缓存、运营商提示、极光原生登录页与预热控制。
 */
object JVerifyBindHelper {
    private const val TAG = "JVerifyBindHelper"
    private const val CHANNEL = "jverify_bind_channel"
    /**
     * Ten minutes; a bind whose unbind never arrives is released this long after the most recent
     * bind.
     */
    private const val UNBIND_WATCHDOG_MS = 600_000L
    private const val PREFS = "jverify_auth"
    private const val KEY_OPERATOR = "jv_operator_hint"

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Count of bindCellularRoute completions not yet matched by unbindCellularRoute; the process
     * route is released when it returns to zero.
     */
    private val bindRefs = AtomicInteger(0)

    /**
     * Clears the bind count before unbinding, so later unbind calls find zero and only reset
     * again.
     */
    private val unbindWatchdog = Runnable {
        Log.w(TAG, "cellular bind watchdog, force unbind")
        bindRefs.set(0)
        unbindCellularRouteLocked()
    }

    /**
     * The single outstanding warmup request callback; it is replaced before each new request and
     * unregistered on unbind.
     */
    @Volatile
    private var cellularCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Set only after bindProcessToNetwork succeeds; cleared at the start of every unbind, even if
     * that unbind then fails.
     */
    @Volatile
    private var boundNetwork: Network? = null

    @Volatile
    private var boundConnectivityManager: ConnectivityManager? = null

    /**
     * Set by register so the watchdog and unbind can reach ConnectivityManager when no bind
     * recorded one.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Outcome and time of the last warmup; only a true result younger than WARMUP_RESULT_TTL_MS is
     * reused without a new request.
     */
    @Volatile
    private var lastWarmupOk: Boolean? = null

    @Volatile
    private var lastWarmupAtMs = 0L

    /**
     * Example: a success recorded at t=1000 ms is reused for calls up to t=3499 ms; from 3500 ms a
     * new request is made.
     */
    private val WARMUP_RESULT_TTL_MS = 2_500L

    /**
     * True from the first queued waiter until finish runs; callers arriving meanwhile only join
     * warmupWaiters.
     */
    @Volatile
    private var warmupInFlight = false
    /** App 会话级标记：为 true 时不绑定蜂窝，由 allowCellularBind 解除。 */
    @Volatile
    private var bindBlocked = false
    /**
     * Guards warmupWaiters and warmupInFlight together, so a caller cannot be added after finish
     * has taken the list.
     */
    private val warmupLock = Any()
    private val warmupWaiters = mutableListOf<(Boolean) -> Unit>()

    /**
     * Tried in this order on the operator JSON before any other key is scanned.
     */
    private val maskedPhoneKeys = listOf(
        "securityPhone",
        "fakeMobile",
        "number",
        "phone",
        "maskPhone",
        "mobile",
    )

    /**
     * Only these codes are stored or returned as an operator hint, after trimming and uppercasing.
     */
    private val knownOperators = setOf("CM", "CU", "CT", "CMHK")
    /** 缓存的外显号码 */
    private var cachedSecurityPhone: String? = null

    /**
     * Warmup and bind reply when their callback runs, which may be later on the main thread; the
     * other methods reply immediately.
     */
    fun register(context: Context, messenger: BinaryMessenger) {
        // The long-lived object keeps the application context rather than the context it was
        // given.
        val app = context.applicationContext
        appContext = app
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "warmupCellularNetwork" -> warmupCellular(app) { result.success(it) }
                "ensureNativeWarmup" -> JVerifyNativeWarmup.ensure(app, result)
                "bindCellularRoute" -> bindCellularRoute(app) { result.success(it) }
                "unbindCellularRoute" -> {
                    unbindCellularRoute()
                    result.success(true)
                }
                "forceUnbindCellularRoute" -> {
                    forceUnbindCellularRoute()
                    result.success(true)
                }
                "allowCellularBind" -> {
                    // Only lifts the session block; it does not bind anything by itself.
                    bindBlocked = false
                    result.success(true)
                }
                "getMaskedPhone" -> fetchMaskedPhone(app, result)
                "getNetworkAuthEnvironment" -> result.success(networkAuthEnvironment(app))
                "rememberOperatorHint" -> result.success(rememberOperatorHint(app, call.arguments))
                "getOperatorHint" -> result.success(currentOperatorHint(app))
                "getAuthPageMaskedPhone" ->
                    result.success(JVerifyLoginBtnHelper.currentAuthPageMaskedPhone())
                else -> result.notImplemented()
            }
        }
    }

    /** 网络与卡环境（用于判断取号前是否需要跳过原生链路）。 */
    fun networkAuthEnvironment(context: Context): Map<String, Any?> {
        // Any exception yields a permissive default (SIM ready, data on, no transports, airplane
        // off), which canAttemptCellularAuth allows and shouldSkipNativePreLogin does not skip.
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val simReady = hasUsableSim(tm)
            // Scans every network, not only the active default, so a cellular link alongside Wi-Fi
            // counts.
            val wifi = cm?.let { hasTransport(it, NetworkCapabilities.TRANSPORT_WIFI) } ?: false
            val cellular = cm?.let { hasTransport(it, NetworkCapabilities.TRANSPORT_CELLULAR) } ?: false
            val dataEnabled = isMobileDataEnabled(context)
            val airplane = isAirplaneModeOn(context)
            Log.d(TAG, "network env simReady=$simReady wifi=$wifi cellular=$cellular dataEnabled=$dataEnabled airplane=$airplane")
            mapOf(
                "simReady" to simReady,
                "wifi" to wifi,
                "cellular" to cellular,
                "dataEnabled" to dataEnabled,
                "airplane" to airplane,
            )
        } catch (e: Exception) {
            Log.w(TAG, "network env failed", e)
            mapOf(
                "simReady" to true,
                "wifi" to false,
                "cellular" to false,
                "dataEnabled" to true,
                "airplane" to false,
            )
        }
    }

    /**
     * True if any network has the transport; networks with null capabilities are skipped.
     */
    private fun hasTransport(cm: ConnectivityManager, transport: Int): Boolean {
        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (caps.hasTransport(transport)) return true
        }
        return false
    }

    /**
     * A present cellular network allows auth outright; otherwise it needs a usable SIM and
     * airplane mode off, and it ignores the data switch. Example: SIM ready, no cellular, data
     * off, airplane off gives true here while shouldSkipNativePreLogin also gives true.
     */
    fun canAttemptCellularAuth(context: Context): Boolean {
        val env = networkAuthEnvironment(context)
        if (env["cellular"] == true) return true
        if (env["simReady"] != true) return false
        if (env["airplane"] == true) return false
        return true
    }

    /** 为 true 时应跳过原生预登录。 */
    fun shouldSkipNativePreLogin(context: Context): Boolean {
        // Same checks as canAttemptCellularAuth plus the data switch, so it is not simply that
        // method's negation.
        val env = networkAuthEnvironment(context)
        if (env["cellular"] == true) return false
        if (env["simReady"] != true) return true
        if (env["airplane"] == true) return true
        if (env["dataEnabled"] != true) return true
        return false
    }

    /**
     * 请求蜂窝网络用于取号预热（不绑定进程）。
     */
    fun warmupCellular(context: Context, onDone: (Boolean) -> Unit) {
        val app = context.applicationContext
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm == null) {
            onDone(false)
            return
        }
        // An existing cellular network counts as success and is recorded, so later calls within
        // the TTL reuse it.
        if (hasTransport(cm, NetworkCapabilities.TRANSPORT_CELLULAR)) {
            Log.d(TAG, "cellular already up")
            rememberWarmupResult(true)
            onDone(true)
            return
        }
        // Refusals are recorded as false, which the reuse check below never accepts. These early
        // exits call onDone synchronously on the calling thread.
        if (!canAttemptCellularAuth(app)) {
            Log.d(TAG, "skip warmup: sim/data unavailable")
            rememberWarmupResult(false)
            onDone(false)
            return
        }
        val now = SystemClock.elapsedRealtime()
        synchronized(warmupLock) {
            // A reused result is delivered via the main handler, so onDone runs after this call
            // returns rather than inside it.
            if (lastWarmupOk == true && now - lastWarmupAtMs < WARMUP_RESULT_TTL_MS) {
                Log.d(TAG, "reuse cellular warmup result=true")
                mainHandler.post { onDone(true) }
                return
            }
            // Every caller is queued; only the first one while nothing is in flight goes on to
            // start the request.
            warmupWaiters.add(onDone)
            if (warmupInFlight) return
            warmupInFlight = true
        }
        // Runs outside the lock; the outcome reaches all queued waiters through finish.
        requestCellularNetwork(cm)
    }

    private fun rememberWarmupResult(ok: Boolean) {
        lastWarmupOk = ok
        lastWarmupAtMs = SystemClock.elapsedRealtime()
    }

    private fun requestCellularNetwork(cm: ConnectivityManager) {
        // onAvailable, onUnavailable, the delayed check and an exception can all report; this flag
        // lets only the first record the result and notify waiters.
        val finished = AtomicBoolean(false)
        fun finish(ok: Boolean) {
            if (!finished.compareAndSet(false, true)) return
            rememberWarmupResult(ok)
            // Waiters are copied and cleared under the lock and invoked outside it, so a callback
            // that starts a new warmup joins a fresh list instead of this one.
            val waiters = synchronized(warmupLock) {
                warmupInFlight = false
                val list = warmupWaiters.toList()
                warmupWaiters.clear()
                list
            }
            mainHandler.post {
                for (w in waiters) w(ok)
            }
        }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "cellular available: $network")
                finish(true)
            }

            override fun onUnavailable() {
                Log.d(TAG, "cellular unavailable")
                finish(false)
            }
        }
        // Drops any previous request callback so only one is registered. The new one stays
        // registered after finish until the next request or an unbind.
        unregisterCellularCallback(cm)
        cellularCallback = callback
        try {
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build()
            // From API 26 the request times out after 2000 ms and reports onUnavailable; older
            // APIs have no timeout, so the delayed check below ends the wait.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cm.requestNetwork(request, callback, 2_000)
            } else {
                cm.requestNetwork(request, callback)
            }
            // Fallback 200 ms after the request timeout that reports whether any cellular network
            // exists; if a callback already finished, finish ignores it.
            mainHandler.postDelayed({
                val ok = hasTransport(cm, NetworkCapabilities.TRANSPORT_CELLULAR)
                finish(ok)
            }, 2_200)
        } catch (e: Exception) {
            Log.w(TAG, "requestNetwork failed", e)
            // Registration failed, so the callback is dropped without unregistering.
            cellularCallback = null
            finish(false)
        }
    }

    /** SIM 就绪或存在卡时视为可用；无法判断时默认可用。 */
    private fun hasUsableSim(tm: TelephonyManager?): Boolean {
        // With no TelephonyManager, or on any exception, the SIM is treated as usable so these
        // checks do not block auth.
        if (tm == null) return true
        return try {
            when (tm.simState) {
                TelephonyManager.SIM_STATE_READY -> true
                else -> tm.hasIccCard()
            }
        } catch (_: Exception) {
            true
        }
    }

    private fun isMobileDataEnabled(context: Context): Boolean {
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // Uses the TelephonyManager flag from API 26; before that, or if it throws, reads the
            // global mobile_data setting with 1 as the default, so unknown means enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && tm != null) {
                return tm.isDataEnabled
            }
        } catch (_: Exception) {
        }
        return try {
            Settings.Global.getInt(context.contentResolver, "mobile_data", 1) == 1
        } catch (_: Exception) {
            true
        }
    }

    private fun isAirplaneModeOn(context: Context): Boolean {
        return try {
            // The default of 0 treats an unset or unreadable setting as airplane mode off.
            Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 绑定进程默认网络到蜂窝网络。
     */
    fun bindCellularRoute(context: Context, onDone: (Boolean) -> Unit) {
        // Checked again in the warmup callback, because forceUnbindCellularRoute may set the block
        // while warmup is pending; that second path also undoes any bind.
        if (bindBlocked) {
            Log.d(TAG, "skip bind: blocked for app session")
            onDone(false)
            return
        }
        val app = context.applicationContext
        warmupCellular(app) { warmupOk ->
            if (bindBlocked) {
                Log.d(TAG, "skip bind after warmup: blocked for app session")
                forceUnbindCellularRoute()
                onDone(false)
                return@warmupCellular
            }
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm == null) {
                onDone(warmupOk)
                return@warmupCellular
            }
            // The process is bound only when Wi-Fi and a cellular network coexist; otherwise
            // nothing is bound, but the count below still rises so the caller's later unbind stays
            // balanced.
            val hasWifi = hasTransport(cm, NetworkCapabilities.TRANSPORT_WIFI)
            val cellular = findCellularNetwork(cm)
            if (hasWifi && cellular != null) {
                bindProcessToCellular(cm, cellular)
            } else {
                Log.d(TAG, "skip bind: wifi=$hasWifi cellular=${cellular != null}")
            }
            bindRefs.incrementAndGet()
            scheduleUnbindWatchdog()
            // Reports success if warmup succeeded or a cellular network is visible now, even when
            // binding was skipped or failed.
            onDone(warmupOk || cellular != null)
        }
    }

    /**
     * Decrements with compare-and-set so concurrent unbinds never go below zero, and only the call
     * reaching zero releases the route. At zero already the loop exits and the route is released
     * anyway. Example: two binds, then unbinds give 2→1 (kept) and 1→0 (released).
     */
    fun unbindCellularRoute() {
        while (true) {
            val n = bindRefs.get()
            if (n <= 0) break
            val next = n - 1
            if (bindRefs.compareAndSet(n, next)) {
                if (next == 0) {
                    mainHandler.removeCallbacks(unbindWatchdog)
                    unbindCellularRouteLocked()
                }
                return
            }
        }
        mainHandler.removeCallbacks(unbindWatchdog)
        unbindCellularRouteLocked()
    }

    /** 强制解绑，并在本次 App 会话内阻止再次绑定。 */
    fun forceUnbindCellularRoute() {
        // The block is set first so a bind still waiting on warmup sees it and backs out.
        bindBlocked = true
        bindRefs.set(0)
        mainHandler.removeCallbacks(unbindWatchdog)
        unbindCellularRouteLocked()
    }

    private fun bindProcessToCellular(cm: ConnectivityManager, network: Network) {
        try {
            cm.bindProcessToNetwork(network)
            boundConnectivityManager = cm
            boundNetwork = network
            Log.d(TAG, "bound process to cellular $network")
        } catch (e: Exception) {
            Log.w(TAG, "bindProcessToNetwork failed", e)
        }
    }

    /**
     * Uses the manager recorded at bind, else one from the stored app context; the binding is
     * cleared even when nothing was bound. It also drops the warmup request callback.
     */
    private fun unbindCellularRouteLocked() {
        val cm = boundConnectivityManager
            ?: (appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
        boundNetwork = null
        boundConnectivityManager = null
        try {
            cm?.bindProcessToNetwork(null)
            Log.d(TAG, "unbound process from cellular")
        } catch (e: Exception) {
            Log.w(TAG, "unbindProcessToNetwork failed", e)
        }
        cm?.let { unregisterCellularCallback(it) }
    }

    /**
     * Returns the first cellular network in allNetworks order, with no ranking when several exist.
     */
    private fun findCellularNetwork(cm: ConnectivityManager): Network? {
        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return network
            }
        }
        return null
    }

    /**
     * Removing before posting keeps one pending watchdog, timed from the latest bind.
     */
    private fun scheduleUnbindWatchdog() {
        mainHandler.removeCallbacks(unbindWatchdog)
        mainHandler.postDelayed(unbindWatchdog, UNBIND_WATCHDOG_MS)
    }

    /** 记录运营商提示（CM/CU/CT/CMHK）。 */
    fun rememberOperatorHint(context: Context, args: Any?): Boolean {
        // Accepts a plain string or a map with an operator entry; other argument types and unknown
        // codes return false without writing. Example: " cu " is stored as "CU".
        val raw = when (args) {
            is String -> args
            is Map<*, *> -> args["operator"]?.toString()
            else -> null
        }?.trim()?.uppercase()
        if (raw.isNullOrEmpty() || !knownOperators.contains(raw)) {
            return false
        }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_OPERATOR, raw)
            .apply()
        Log.d(TAG, "remember operator hint $raw")
        return true
    }

    /**
     * Stored values are normalized and checked again, so anything outside the known set reads as
     * null.
     */
    fun currentOperatorHint(context: Context): String? {
        val raw = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_OPERATOR, null)
            ?.trim()
            ?.uppercase()
        return raw?.takeIf { knownOperators.contains(it) }
    }

    private fun unregisterCellularCallback(cm: ConnectivityManager) {
        // The field is cleared before unregistering so the same callback is not unregistered
        // twice; errors are ignored.
        val callback = cellularCallback ?: return
        cellularCallback = null
        try {
            cm.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
        }
    }

    /** 缓存外显号码。 */
    fun cacheSecurityPhone(phone: String?) {
        rememberSecurityPhone(phone)
    }

    /**
     * Memory only; the cache does not survive the process.
     */
    fun peekCachedSecurityPhone(): String? = cachedSecurityPhone

    private fun rememberSecurityPhone(phone: String?) {
        val trimmed = phone?.trim().orEmpty()
        // Null or blank input keeps the previous number, so the cache is never cleared here.
        if (trimmed.isNotEmpty()) {
            cachedSecurityPhone = trimmed
        }
    }

    /**
     * 仅返回内存中缓存的外显号，不调用 getPreLoginResult。
     */
    private fun fetchMaskedPhone(context: Context, result: MethodChannel.Result) {
        // A cached number wins; otherwise the SDK pre-login cache is checked only for logging and
        // the reply is null.
        cachedSecurityPhone?.let {
            Log.d(TAG, "return cached masked phone: $it")
            result.success(it)
            return
        }
        if (JVerificationInterface.isInitSuccess() &&
            JVerificationInterface.isValidePreloginCache(context)
        ) {
            Log.d(TAG, "valid preLogin cache but no cached phone")
        }
        result.success(null)
    }

    /**
     * Tries the preferred keys, then every key in the object's iteration order, then the content
     * string; the first value that parses wins.
     */
    internal fun extractMaskedPhone(operatorReturn: JSONObject?, content: String?): String? {
        if (operatorReturn != null) {
            for (key in maskedPhoneKeys) {
                parseMaskedPhone(operatorReturn.optString(key, ""))?.let { return it }
            }
            val keys = operatorReturn.keys()
            while (keys.hasNext()) {
                val value = operatorReturn.optString(keys.next(), "")
                parseMaskedPhone(value)?.let { return it }
            }
        }
        return parseMaskedPhone(content)
    }

    private fun parseMaskedPhone(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        if (!looksLikeMaskedPhone(value)) return null
        return formatMaskedPhone(value)
    }

    /**
     * Rejects SDK status text and anything with letters, strips spaces, middle dots, bullets and
     * hyphens, then requires either 1, two digits, two or more asterisks and four digits, or
     * eleven digits starting with 1. Example: "138 **** 1234" passes after stripping.
     */
    private fun looksLikeMaskedPhone(value: String): Boolean {
        if (value.contains("preLogin", ignoreCase = true)) return false
        if (value.contains("success", ignoreCase = true) && !value.contains('*')) return false
        if (value.any { it.isLetter() }) return false
        val digits = value.replace(Regex("[\\s·•-]+"), "")
        return digits.matches(Regex("^1\\d{2}\\*{2,}\\d{4}$")) ||
                digits.matches(Regex("^1\\d{10}$"))
    }

    /**
     * Works on the unstripped value: three digits, more digits or asterisks, then four digits
     * become "ddd **** dddd". Example: 13800001234 becomes "138 **** 1234", while "138 **** 1234"
     * does not match and is returned unchanged.
     */
    private fun formatMaskedPhone(value: String): String {
        return value.replace(Regex("(\\d{3})[\\d*]+(\\d{4})")) {
            "${it.groupValues[1]} **** ${it.groupValues[2]}"
        }
    }
}
