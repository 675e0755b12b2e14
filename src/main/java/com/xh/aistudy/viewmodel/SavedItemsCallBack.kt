package com.xh.aistudy.viewmodel

import com.google.gson.Gson
import com.tencent.matrix.trace.core.AppMethodBeat
import com.xh.common.base.ApiResult
import com.xh.xhcore.common.http.XHRequestCallBack

import java.lang.reflect.Type

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Turns the HTTP callback into a resume of the waiting coroutine, with the result wrapped in
 * ApiResult.
 */
class SavedItemsCallBack(
    private val type: Type,
    private val continuation: CancellableContinuation<Any?>
) : XHRequestCallBack.HttpCallBack<String>() {

    override fun success(json: String) {
        AppMethodBeat.i(641)
        try {
            val parsedData: Any? = Gson().fromJson(json, type)
            continuation.resume(ApiResult.Success(parsedData))
        } catch (e: Exception) {
            continuation.resume(ApiResult.Error(-1, "反序列化失败: ${e.message}"))
        }
        AppMethodBeat.o(641)
    }

    override fun failed(code: Int, msg: String) {
        AppMethodBeat.i(643)
        continuation.resume(ApiResult.Error(code, msg))
        AppMethodBeat.o(643)
    }
}
