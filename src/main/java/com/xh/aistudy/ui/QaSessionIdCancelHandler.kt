package com.xh.aistudy.ui

import android.util.Log

import com.tencent.matrix.trace.core.AppMethodBeat

/**
 * 获取QA会话ID取消处理Lambda
 */
internal object QaSessionIdCancelHandler : (Throwable) -> Unit {
    /**
     * Called only when cancellation wins over resuming with an id.
     */
    override fun invoke(it: Throwable) {
        AppMethodBeat.i(269)
        Log.w("StudyAgentActivity", "获取QA会话ID被取消: ${it.message}")
        AppMethodBeat.o(269)
    }
}
