package com.xh.aistudy.ui

import android.util.Log

import com.tencent.matrix.trace.core.AppMethodBeat

/**
 * 获取QA会话ID空值取消处理Lambda
 */
internal object QaSessionIdNullCancelHandler : (Throwable) -> Unit {
    /**
     * Same role as QaSessionIdCancelHandler, but attached when resuming with null.
     */
    override fun invoke(it: Throwable) {
        AppMethodBeat.i(363)
        Log.w("StudyAgentActivity", "获取QA会话ID被取消: ${it.message}")
        AppMethodBeat.o(363)
    }
}
