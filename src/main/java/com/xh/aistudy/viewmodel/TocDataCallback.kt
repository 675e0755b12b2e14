/*
 * Bridges the HTTP library's callback to a suspended coroutine for table-of-contents requests,
 * parsing the JSON string into TocDataRes with Gson and the given Type.
 */
package com.xh.aistudy.viewmodel

import com.google.gson.Gson
import com.xh.aistudy.bean.TocDataRes
import com.xh.common.base.ApiResult
import com.xh.xhcore.common.http.XHRequestCallBack
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class TocDataCallback(
    private val type: Type,
    private val continuation: CancellableContinuation<ApiResult<TocDataRes>>
) : XHRequestCallBack.HttpCallBack<String>() {
    override fun success(json: String) {
        try {
            val res = Gson().fromJson<TocDataRes>(json, type)
            continuation.resume(ApiResult.Success(res))
        } catch (e: Exception) {
            // A parse failure resumes with Error(-1) instead of throwing, so the waiting coroutine
            // still resumes.
            continuation.resume(ApiResult.Error(-1, "反序列化失败: ${e.message}"))
        }
    }

    override fun failed(code: Int, msg: String) {
        // HTTP failures pass the library's code and message through unchanged.
        continuation.resume(ApiResult.Error(code, msg))
    }
}
