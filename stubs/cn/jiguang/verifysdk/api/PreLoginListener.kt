// Stand-in for the carrier-login SDK's pre-login listener, which no registry here serves.
package cn.jiguang.verifysdk.api

import org.json.JSONObject

interface PreLoginListener {
    fun onResult(code: Int, content: String?, operatorReturn: JSONObject?)
}
