/*
 * Click listener that calls the activity's handleBackPress, but only for clicks that
 * ClickUtils.canClick accepts for the given view and delay.
 */
package com.xh.aistudy.ui

import android.view.View

import com.xh.common.utils.ClickUtils

/** 返回按钮 */
internal class BackClickListener(
    private val delay: Long,
    private val activity: StudyAgentActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (ClickUtils.canClick(view, delay)) {
            activity.handleBackPress()
        }
    }
}
