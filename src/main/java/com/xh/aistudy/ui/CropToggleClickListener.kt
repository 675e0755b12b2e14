/*
 * Toggles crop-selection mode from one button. It flips the activity's isCropMode, restyles the
 * crop icon, shows or hides the crop overlay, and disables the other buttons while cropping.
 * Entering the mode also shows a drag hint and loads details for the visible pages.
 */
package com.xh.aistudy.ui

import android.view.View
import android.widget.Toast

import com.xh.aistudy.R
import com.xh.common.utils.ClickUtils

/** 切换框选模式 */
internal class CropToggleClickListener(
    private val delay: Long,
    private val activity: StudyAgentActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (ClickUtils.canClick(view, delay)) {
            // The flag is flipped first, and every step below reads the new value.
            activity.isCropMode = !activity.isCropMode
            if (activity.isCropMode) {
                activity.ivCrop.setImageResource(R.mipmap.ic_crop_h)
                activity.ivCrop.setBackgroundResource(R.drawable.bg_button_selected)
            } else {
                activity.ivCrop.setImageResource(R.mipmap.ic_crop)
                activity.ivCrop.setBackground(null)
            }
            activity.cropOverlay.visibility = if (activity.isCropMode) View.VISIBLE else View.GONE
            activity.cropOverlay.setCropMode(activity.isCropMode)
            // The other buttons are enabled exactly when crop mode is off.
            activity.setOtherButtonsEnabled(!activity.isCropMode)
            if (activity.isCropMode) {
                Toast.makeText(activity, "进入框选模式，请在图片上拖拽框选", Toast.LENGTH_SHORT).show()
                // Visible page details are loaded only when entering crop mode, not when leaving
                // it.
                activity.loadVisiblePagesDetail()
            }
        }
    }
}
