/*
 * Shows one row per PenColorSelectBean, with the icon built by PenResConfig from the bean's
 * penColorResId. The row whose penColor equals the stored selection gets a select-background
 * drawable, and all others get a transparent colour. The selection comes from the constructor, is
 * stored in mSelectPenColor, and is replaced by setSelectPenColor, which redraws every row.
 */
package com.xh.handwritingtool.adapter

import android.widget.FrameLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xh.handtoolview.R
import com.xh.handwritingtool.bean.PenColorSelectBean
import com.xh.handwritingtool.uils.HandToolUtils
import com.xh.handwritingtool.uils.PenResConfig
import com.xh.handwritingtool.weiget.base.SelectorImageView

/**
 * 画笔颜色选择
 */
class ChoicePenColorAdapter(
    penColorSelectBeanList: List<PenColorSelectBean>,
    selectPenColor: Int, layoutResId: Int = R.layout.layout_item_hand_writing_tool_pen_color_view) :
    BaseQuickAdapter<PenColorSelectBean, BaseViewHolder>(layoutResId, penColorSelectBeanList as MutableList<PenColorSelectBean>) {
    /**
     * Holds a colour value compared against each bean's penColor, not a resource id or a list
     * index.
     */
    private var mSelectPenColor: Int? = null
    override fun convert(helper: BaseViewHolder, penColorSelectBean: PenColorSelectBean) {
        val flPenColor = helper.getView<FrameLayout>(R.id.fl_pen_color_hand_writing_tool_view)
        // Matching is by colour value, so if two beans share a penColor, both are drawn as
        // selected.
        if (mSelectPenColor == null || mSelectPenColor != penColorSelectBean.penColor) {
            flPenColor.setBackgroundColor(
                HandToolUtils.getColor(
                    flPenColor.context,
                    R.color.color_00000000
                )
            )
        } else {
            // The selected row uses a drawable resource rather than a plain colour, so its look is
            // defined by that shape file.
            flPenColor.setBackgroundResource(R.drawable.shape_hand_writing_item_pen_select_background)
        }

        val ivPenColor: SelectorImageView = helper.getView(R.id.iv_pen_color_hand_writing_tool_view)
        ivPenColor.setImageDrawable(
            PenResConfig.penColorDrawable(
                flPenColor.context,
                penColorSelectBean.penColorResId
            )
        )
    }

    fun setSelectPenColor(selectPenColor: Int) {
        mSelectPenColor = selectPenColor
        // Rebinds every row, because the old and the new selected rows must both change.
        notifyDataSetChanged()
    }

    /**
     * @param penColorSelectBeanList List<PenColorSelectBean> 数据源
     * @param selectPenColor         Int 所选颜色
     * @param layoutResId            Int 布局资源文件ID.
     */
    init {
        // This block runs after the null initializer of mSelectPenColor, since Kotlin runs
        // initializers in source order, so the constructor colour is what convert first sees.
        mSelectPenColor = selectPenColor
    }
}
