/*
 * Resumes a suspended coroutine with the temp URL it is invoked with, and logs instead when that
 * coroutine was cancelled.
 */
package com.xh.aistudy.viewmodel

import android.util.Log
import kotlinx.coroutines.CancellableContinuation

/** TempUrl 回调实现 */
class TempUrlCallback(
    private val continuation: CancellableContinuation<String>
) : (String) -> Unit {

    override fun invoke(tempUrl: String) {
        continuation.resume(tempUrl) {
            Log.d("StudyAgentViewModel", "secureExchangeTempUrl 被取消")
        }
    }
}
