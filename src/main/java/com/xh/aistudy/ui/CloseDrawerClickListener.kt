/*
 * Click listener that closes the activity's drawer, ignoring clicks that ClickUtils.canClick
 * rejects for the given delay.
 */
package com.xh.aistudy.ui

import android.view.View

import com.xh.common.utils.ClickUtils

/** 关闭抽屉 */
internal class CloseDrawerClickListener(
    private val delay: Long,
    private val activity: StudyAgentActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (ClickUtils.canClick(view, delay)) {
            activity.closeDrawer()
        }
    }
}
