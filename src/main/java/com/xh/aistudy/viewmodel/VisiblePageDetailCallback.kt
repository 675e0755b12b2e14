/*
 * Turns the HTTP library's string callback into a resumed coroutine for page detail requests made
 * by requestPageDetail and requestVisiblePageDetail. The JSON is parsed with Gson using the Type
 * from VisiblePageDetailType.
 */
package com.xh.aistudy.viewmodel

import com.google.gson.Gson
import com.xh.aistudy.bean.PageDetailRes
import com.xh.common.base.ApiResult
import com.xh.xhcore.common.http.XHRequestCallBack
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 将页面详情请求的结果反序列化后恢复协程
 */
class VisiblePageDetailCallback(
    private val type: Type,
    private val continuation: CancellableContinuation<ApiResult<PageDetailRes>>
) : XHRequestCallBack.HttpCallBack<String>() {
    override fun success(json: String) {
        try {
            // Also used by fetchPageDetails. A parse failure becomes Error(-1), so the waiting
            // coroutine still resumes.
            val res = Gson().fromJson<PageDetailRes>(json, type)
            continuation.resume(ApiResult.Success(res))
        } catch (e: Exception) {
            continuation.resume(ApiResult.Error(-1, "反序列化失败: ${e.message}"))
        }
    }

    /**
     * HTTP failures pass the library's code and message through unchanged, so callers see them in
     * ApiResult.Error.
     */
    override fun failed(code: Int, msg: String) {
        continuation.resume(ApiResult.Error(code, msg))
    }
}
