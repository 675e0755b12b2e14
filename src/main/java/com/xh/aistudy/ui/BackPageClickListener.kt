/*
 * Click listener that returns the reader to the page saved before a note jump. It then hides the
 * back-page label and cancels that label's pending hide runnable.
 */
package com.xh.aistudy.ui

import android.view.View

import com.xh.common.utils.ClickUtils

/** 跳回原页面 */
internal class BackPageClickListener(
    private val delay: Long,
    private val activity: StudyAgentActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (ClickUtils.canClick(view, delay)) {
            // Only a positive saved page is scrolled to. Resetting it to -1 afterwards means a
            // repeated click does not scroll again.
            if (activity.mPageBeforeNoteJump > 0) {
                activity.scrollToPage(activity.mPageBeforeNoteJump)
                activity.mPageBeforeNoteJump = -1
            }
            // The delayed hide is removed before the label is hidden, so it cannot fire later for
            // a label that is already gone.
            activity.mBackPageHandler.removeCallbacks(activity.mBackPageHideRunnable)
            activity.tvBackPage.visibility = View.GONE
        }
    }
}
