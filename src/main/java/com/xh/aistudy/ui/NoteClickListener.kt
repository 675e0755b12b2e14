/*
 * Opens the note drawer on a debounced click: it leaves crop mode, requests the page notes,
 * switches the drawer to NOTE mode and toggles it.
 */
package com.xh.aistudy.ui

import android.view.View

import com.xh.common.utils.ClickUtils

/** 打开笔记抽屉 */
internal class NoteClickListener(
    private val delay: Long,
    private val activity: StudyAgentActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (ClickUtils.canClick(view, delay)) {
            // Crop mode is left before the drawer is switched and toggled, as the
            // table-of-contents listener also does.
            activity.exitCropMode()
            activity.getPageNote()
            activity.switchDrawerMode(StudyAgentActivity.DrawerMode.NOTE)
            activity.toggleDrawer()
        }
    }
}
