/*
 * Cancellation callback for the session-id continuation; it only logs a warning with the cause's
 * message.
 */
package com.xh.aistudy.ui

import android.util.Log

/**
 * 获取QA会话ID取消处理
 */
internal object QaSessionIdCancelHandler : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        Log.w("StudyAgentActivity", "获取QA会话ID被取消: ${cause.message}")
    }
}
