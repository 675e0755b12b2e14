/*
 * Opens the table-of-contents drawer on a debounced click: it leaves crop mode, switches the
 * drawer to TOC mode, then toggles it.
 */
package com.xh.aistudy.ui

import android.view.View

import com.xh.common.utils.ClickUtils

/** 打开目录抽屉 */
internal class TocClickListener(
    private val delay: Long,
    private val activity: StudyAgentActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (ClickUtils.canClick(view, delay)) {
            // Unlike the note button, this listener fetches no notes before the drawer toggles.
            activity.exitCropMode()
            activity.switchDrawerMode(StudyAgentActivity.DrawerMode.TOC)
            activity.toggleDrawer()
        }
    }
}
