/*
 * Resumes a suspended request with ApiResult: the JSON string is deserialized by Gson into the
 * supplied type on success, while failed forwards the server's code and message unchanged.
 */
package com.xh.aistudy.viewmodel

import com.google.gson.Gson
import com.xh.common.base.ApiResult
import com.xh.xhcore.common.http.XHRequestCallBack
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class GetPageDetailCallback(
        private val type: Type,
        private val continuation: CancellableContinuation<Any?>
) : XHRequestCallBack.HttpCallBack<String>() {
    override fun success(json: String) {
        try {
            val result: Any? = Gson().fromJson(json, type)
            continuation.resume(ApiResult.Success(result))
        } catch (e: Exception) {
            // Deserialization exceptions become ApiResult.Error with code -1 instead of escaping
            // the callback.
            continuation.resume(ApiResult.Error(-1, "反序列化失败: ${e.message}"))
        }
    }

    override fun failed(code: Int, msg: String) {
        continuation.resume(ApiResult.Error(code, msg))
    }
}
