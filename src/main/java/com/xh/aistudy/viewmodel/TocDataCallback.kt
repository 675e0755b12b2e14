package com.xh.aistudy.viewmodel

import com.google.gson.Gson
import com.xh.aistudy.bean.TocDataRes
import com.xh.common.base.ApiResult
import kotlin.coroutines.resume

/**
 * Turns the HTTP callback into a resumed coroutine, and every outcome becomes an ApiResult.
 */
class TocDataCallback(
    private val type: java.lang.reflect.Type,
    private val continuation: kotlinx.coroutines.CancellableContinuation<ApiResult<TocDataRes>>
) : com.xh.xhcore.common.http.XHRequestCallBack.HttpCallBack<String>() {
    override fun success(json: String) {
        try {
            val res = Gson().fromJson<TocDataRes>(json, type)
            continuation.resume(ApiResult.Success(res))
        } catch (e: Exception) {
            // A parse failure gives code -1 rather than throwing.
            continuation.resume(ApiResult.Error(-1, "反序列化失败: ${e.message}"))
        }
    }

    override fun failed(code: Int, msg: String) {
        continuation.resume(ApiResult.Error(code, msg))
    }
}
