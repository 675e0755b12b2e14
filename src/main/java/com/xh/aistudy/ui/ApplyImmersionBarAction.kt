package com.xh.aistudy.ui

import com.tencent.matrix.trace.core.AppMethodBeat

/**
 * 应用沉浸式状态栏Lambda
 */
internal class ApplyImmersionBarAction(
    private val activity: StudyAgentActivity
) : () -> Unit {
    /**
     * Defers applyImmersionBar on the activity until this action runs.
     */
    override fun invoke() {
        AppMethodBeat.i(229)
        activity.applyImmersionBar()
        AppMethodBeat.o(229)
    }
}
