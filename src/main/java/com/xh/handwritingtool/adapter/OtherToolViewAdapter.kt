/*
 * Renders a strip of tool buttons from OtherToolViewParameterBean items, choosing a horizontal or
 * vertical item layout from layoutType when the adapter is built. Each bind reads the bean's
 * toolType, isSelect, isClickEnable, isChecked and drawable ids to set the button's enabled state,
 * highlight, icon and two divider lines. The last position and the backgroundIsTransparent flag
 * change the highlight shape and, in horizontal layouts, the item width. The adapter keeps no
 * selection of its own, so every visual state is read from the bean at bind time.
 */
package com.xh.handwritingtool.adapter

import android.util.Log
import android.widget.FrameLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xh.handtoolview.R
import com.xh.handwritingtool.bean.OtherToolViewParameterBean
import com.xh.handwritingtool.uils.HandToolUtils
import com.xh.handwritingtool.weiget.base.SelectorImageView

/**
 * 选择器工具栏的adapter （视图上有个选择器）
 */
class OtherToolViewAdapter(backgroundIsTransparent: Boolean, layoutType: Int, data: List<OtherToolViewParameterBean>) :
    BaseQuickAdapter<OtherToolViewParameterBean, BaseViewHolder>(
        // 布局类型 0 和 2 使用横向布局，其他使用纵向布局
        if (layoutType == 0 || layoutType == 2) {
            R.layout.layout_item_hand_writing_tool_other_tool_view_h
        } else {
            R.layout.layout_item_hand_writing_tool_other_tool_view_v
        },
        data as MutableList<OtherToolViewParameterBean>
    ) {
    /**
     * 背景是否透明
     */
    private val backgroundIsTransparent: Boolean

    /**
     * 布局类型：0 和 2 为横向布局，其他为纵向布局
     */
    private val layoutType: Int

    // Stores the constructor flags, which convert reads on every bind to choose drawables and
    // widths.
    init {
        this.backgroundIsTransparent = backgroundIsTransparent
        this.layoutType = layoutType
    }

    override fun convert(helper: BaseViewHolder, tool: OtherToolViewParameterBean) {
        val position = helper.adapterPosition
        // Used to detect the last item, which gets the edge-shaped highlight and the wider width.
        val itemCount: Int = getItemCount()
        val toolType = tool.toolType
        val select = tool.isSelect
        val clickEnable = tool.isClickEnable
        Log.d("OtherToolViewAdapter", "convert: toolType=" + toolType + " clickEnable=" + clickEnable)
        val flItemOtherToolView = helper.getView<FrameLayout>(R.id.fl_item_other_tool_view)
        val imageView: SelectorImageView = helper.getView(R.id.iv_item_other_tool_view)
        // Disabling the image only affects the image view; the frame still gets its background
        // below.
        imageView.isEnabled = clickEnable
        var hideLeftLine = false
        // Defaults hide the right divider and show the left one; the position rules near the end
        // may change both.
        var hideRightLine = true
        if (select) {
            if (position == itemCount - 1) {
                // An opaque horizontal strip (layoutType 0) ends with a right-edge shape; any
                // other case uses the center shape.
                val drawableId = if (layoutType == 0 && !backgroundIsTransparent) {
                    R.drawable.shape_hand_writing_tool_view_tool_view_background_select_right
                } else {
                    R.drawable.shape_hand_writing_tool_view_tool_view_background_select_center
                }
                flItemOtherToolView.setBackgroundResource(drawableId)
            } else {
                // For toolType 5, selection is shown through the image's selected state instead of
                // a tinted background.
                if (toolType == 5) {
                    imageView.isSelected = true
                } else {
                    flItemOtherToolView.setBackgroundColor(
                        HandToolUtils.getColor(
                            flItemOtherToolView.context,
                            R.color.color_1A000000
                        )
                    )
                }
            }
        } else {
            if (toolType == 5) {
                imageView.isSelected = false
            } else {
                flItemOtherToolView.setBackgroundColor(
                    HandToolUtils.getColor(
                        flItemOtherToolView.context,
                        R.color.color_00000000
                    )
                )
            }
        }
        // Only horizontal layouts get a fixed width; vertical items keep the width from their
        // layout.
        if (layoutType == 0 || layoutType == 2) {
            val params = flItemOtherToolView.layoutParams
            //根据item的位置和背景是否透明设置宽度
            if (position == itemCount - 1 && !backgroundIsTransparent) {
                params.width = HandToolUtils.getDimension(flItemOtherToolView.context, R.dimen.dp_56)
            } else {
                params.width = HandToolUtils.getDimension(flItemOtherToolView.context, R.dimen.dp_48)
            }
            flItemOtherToolView.layoutParams = params
        }

        //根据是否选择、是否选中以及checkedDrawableRes来决定imageView的图标
        imageView.isSelected = select
        // For example, with checkedDrawableRes nonzero, isSelect false and isChecked true, the
        // checked icon is shown; a zero checkedDrawableRes always falls back to drawableRes.
        if (tool.checkedDrawableRes == 0 || select || !tool.isChecked) {
            imageView.setImageResource(tool.drawableRes)
        } else {
            imageView.setImageResource(tool.checkedDrawableRes)
        }
        //传给setGone的值为true时对应的竖线隐藏
        if (position == 0) {
            // For toolType 1 at position 0, the left line stays and the right one is hidden,
            // unless the strip has a single item, in which case both lines show.
            if (toolType == 1) {
                if (itemCount <= 1) {
                    hideRightLine = false
                }
            } else {
                // Any other first item hides its left line and shows its right one.
                hideLeftLine = true
                hideRightLine = false
            }
        } else {
            // Every later item shows both lines.
            hideRightLine = false
        }
        helper.setGone(R.id.left_line_item_other_tool_view, hideLeftLine)
        helper.setGone(R.id.right_line_item_other_tool_view, hideRightLine)
    }
}
