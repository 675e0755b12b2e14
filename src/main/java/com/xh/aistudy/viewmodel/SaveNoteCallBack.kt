/*
 * Bridges a string HTTP callback into a suspended coroutine, resuming it with an ApiResult built
 * from the response body or the failure.
 */
package com.xh.aistudy.viewmodel

import com.google.gson.Gson
import com.xh.common.base.ApiResult
import com.xh.xhcore.common.http.XHRequestCallBack

import java.lang.reflect.Type

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class SaveNoteCallBack(
    private val type: Type,
    private val continuation: CancellableContinuation<Any?>
) : XHRequestCallBack.HttpCallBack<String>() {

    override fun success(json: String) {
        try {
            val parsedData: Any? = Gson().fromJson(json, type)
            continuation.resume(ApiResult.Success(parsedData))
        } catch (e: Exception) {
            // Any Gson exception becomes code -1 with a fixed prefix before its message, so the
            // caller gets a failure value instead of a thrown error.
            continuation.resume(ApiResult.Error(-1, "反序列化失败: ${e.message}"))
        }
    }

    override fun failed(code: Int, msg: String) {
        continuation.resume(ApiResult.Error(code, msg))
    }
}
