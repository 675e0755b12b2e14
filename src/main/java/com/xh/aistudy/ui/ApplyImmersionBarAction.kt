/*
 * Function object that, when invoked, runs the activity's applyImmersionBar setup.
 */
package com.xh.aistudy.ui

/**
 * 应用沉浸式状态栏
 */
internal class ApplyImmersionBarAction(
    private val activity: StudyAgentActivity
) : () -> Unit {
    override fun invoke() {
        activity.applyImmersionBar()
    }
}
