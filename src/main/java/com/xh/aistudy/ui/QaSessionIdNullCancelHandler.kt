/*
 * Cancellation callback used when the session-id continuation is resumed with null; it logs the
 * same warning as the non-null handler.
 */
package com.xh.aistudy.ui

import android.util.Log

/**
 * 获取QA会话ID空值取消处理
 */
internal object QaSessionIdNullCancelHandler : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        Log.w("StudyAgentActivity", "获取QA会话ID被取消: ${cause.message}")
    }
}
