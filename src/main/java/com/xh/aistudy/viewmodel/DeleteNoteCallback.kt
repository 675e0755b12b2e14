/*
 * Turns an HTTP callback into a coroutine result. Each outcome resumes the waiting continuation
 * with an ApiResult.
 */
package com.xh.aistudy.viewmodel

import com.google.gson.Gson
import com.xh.common.base.ApiResult
import com.xh.xhcore.common.http.XHRequestCallBack
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class DeleteNoteCallback(
    private val type: Type,  // 外部传递的Type
    private val continuation: CancellableContinuation<Any?>
) : XHRequestCallBack.HttpCallBack<String>() {

    override fun success(json: String) {
        try {
            val result = Gson().fromJson<Any>(json, type)  // 按传入的Type反序列化
            continuation.resume(ApiResult.Success(result))
        } catch (e: Exception) {
            // A body that does not parse as the given type still resumes the caller, as an error
            // with code -1.
            continuation.resume(ApiResult.Error(-1, "反序列化失败: ${e.message}"))
        }
    }

    override fun failed(code: Int, msg: String) {
        // A request failure passes the library's code and message through unchanged.
        continuation.resume(ApiResult.Error(code, msg))
    }
}
