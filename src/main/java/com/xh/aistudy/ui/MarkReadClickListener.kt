/*
 * Marks the textbook as read on a debounced click: it sets mHadRead, shows a toast, swaps the
 * mark-read button for the read indicator, then asks the activity to record completion.
 */
package com.xh.aistudy.ui

import android.view.View
import android.widget.Toast

import com.xh.common.utils.ClickUtils

/** 标记教材已读 */
internal class MarkReadClickListener(
    private val delay: Long,
    private val activity: StudyAgentActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (ClickUtils.canClick(view, delay)) {
            // The flag and views change before markTextbookComplete is called, and nothing here
            // reverts them.
            activity.mHadRead = true
            Toast.makeText(activity, "已读完", Toast.LENGTH_SHORT).show()
            activity.tvMarkRead.visibility = View.GONE
            activity.ivHadRead.visibility = View.VISIBLE
            activity.markTextbookComplete()
        }
    }
}
