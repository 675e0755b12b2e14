/*
 * One button with two roles: while crop mode is on, a debounced click leaves it; otherwise the
 * click uploads the currently visible note.
 */
package com.xh.aistudy.ui

import android.view.View

import com.xh.common.utils.ClickUtils

/** 退出框选/上传笔记 */
internal class CropOrUploadClickListener(
    private val delay: Long,
    private val activity: StudyAgentActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (ClickUtils.canClick(view, delay)) {
            // isCropMode is read at click time, so the button's role always follows the current
            // crop state.
            if (activity.isCropMode) {
                activity.exitCropMode()
            } else {
                activity.uploadCurrentVisibleNote()
            }
        }
    }
}
