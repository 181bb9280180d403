// Stand-in for the carrier-login SDK, which no registry here serves; no carrier gateway is asked.
// init succeeds with 8000. preLogin answers from the device itself: 7000 with the masked number
// and operator made from TelephonyManager's line number and SIM operator, 7001 when there is no
// mainland mobile number. A 7000 keeps the pre-login cache valid for an hour. Callbacks arrive on
// the main thread, as the SDK delivers them.
package cn.jiguang.verifysdk.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import org.json.JSONObject

object JVerificationInterface {
    private const val PRELOGIN_CACHE_MS = 60 * 60 * 1000L
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var initSuccess = false

    @Volatile
    private var preLoginCacheUntil = 0L

    @JvmStatic
    fun init(context: Context, timeout: Int, callback: RequestCallback<String>) {
        mainHandler.post {
            initSuccess = true
            callback.onResult(8000, "init success")
        }
    }

    @JvmStatic
    fun isInitSuccess(): Boolean = initSuccess

    @JvmStatic
    fun isValidePreloginCache(context: Context): Boolean =
        SystemClock.elapsedRealtime() < preLoginCacheUntil

    @JvmStatic
    fun preLogin(autoFinish: Boolean, context: Context, timeout: Int, listener: PreLoginListener) {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val number = try {
            @Suppress("DEPRECATION")
            telephony?.line1Number
        } catch (_: SecurityException) {
            null
        }?.filter { it.isDigit() }?.takeLast(11)
        val operator = when (telephony?.simOperator) {
            "46000", "46002", "46007" -> "CM"
            "46001", "46006" -> "CU"
            "46003", "46011" -> "CT"
            else -> null
        }
        mainHandler.post {
            if (number == null || !number.matches(Regex("^1\\d{10}$"))) {
                listener.onResult(7001, "no phone number", null)
                return@post
            }
            preLoginCacheUntil = SystemClock.elapsedRealtime() + PRELOGIN_CACHE_MS
            val masked = number.take(3) + "****" + number.takeLast(4)
            val operatorReturn = JSONObject().put("securityPhone", masked)
            operator?.let { operatorReturn.put("operator", it) }
            listener.onResult(7000, "success", operatorReturn)
        }
    }
}
