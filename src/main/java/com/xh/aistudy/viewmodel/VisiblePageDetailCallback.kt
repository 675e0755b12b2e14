package com.xh.aistudy.viewmodel

import com.google.gson.Gson
import com.xh.aistudy.bean.PageDetailRes
import com.xh.common.base.ApiResult
import kotlin.coroutines.resume

/**
 * 将页面详情请求的结果反序列化后恢复协程
 */
class VisiblePageDetailCallback(
    private val type: java.lang.reflect.Type,
    private val continuation: kotlinx.coroutines.CancellableContinuation<ApiResult<PageDetailRes>>
) : com.xh.xhcore.common.http.XHRequestCallBack.HttpCallBack<String>() {
    override fun success(json: String) {
        try {
            // Also used by getPageDetails. A parse failure becomes Error(-1), so the waiting
            // coroutine still resumes.
            val res = Gson().fromJson<PageDetailRes>(json, type)
            continuation.resume(ApiResult.Success(res))
        } catch (e: Exception) {
            continuation.resume(ApiResult.Error(-1, "反序列化失败: ${e.message}"))
        }
    }

    /**
     * The failure's code and message are passed through unchanged.
     */
    override fun failed(code: Int, msg: String) {
        continuation.resume(ApiResult.Error(code, msg))
    }
}
