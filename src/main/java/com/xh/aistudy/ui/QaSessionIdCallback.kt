/*
 * Bridges a ValueCallback<String> into a suspended coroutine by resuming the given continuation
 * with a session id string or null.
 */
package com.xh.aistudy.ui

import android.webkit.ValueCallback

import kotlinx.coroutines.CancellableContinuation

/**
 * 获取QA会话ID回调
 */
internal class QaSessionIdCallback(
    private val continuation: CancellableContinuation<String?>
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // The literal texts "null" and "undefined" count as no id, the same as a null value.
        if (value != null && value != "null" && value != "undefined") {
            // trim removes every leading and trailing double or single quote. For example, s1
            // wrapped in double quotes becomes s1.
            val cleaned = value.trim('"', '\'')
            // The handler only logs if the continuation is cancelled while this value is being
            // delivered.
            continuation.resume(cleaned, QaSessionIdCancelHandler)
        } else {
            continuation.resume(null, QaSessionIdNullCancelHandler)
        }
    }
}
