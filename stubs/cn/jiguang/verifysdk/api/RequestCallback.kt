// Stand-in for the carrier-login SDK's callback type, which no registry here serves.
package cn.jiguang.verifysdk.api

fun interface RequestCallback<T> {
    fun onResult(code: Int, content: T)
}
