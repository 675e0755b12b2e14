/*
 * Lists pen drawing styles as rows, each with a fixed icon taken by row index from a five-entry
 * drawable array built in init. The row whose DrawType is the stored selection is given a faint
 * background. The selection is set in the constructor and replaced by setSelectedPenType, which
 * refreshes all rows.
 */
package com.xh.handwritingtool.adapter

import android.widget.FrameLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xh.handtoolview.R
import com.xh.handwritingtool.uils.HandToolUtils
import com.xh.handwritingtool.weiget.base.SelectorImageView
import com.zhitongyunle.xh_handwriting.DrawType

/**
 * 画笔绘画种类选择
 */
class ChoicePenDrawTypeAdapter(
    penDrawTypeList: List<DrawType>,
    selectPenDrawType: DrawType, layoutResId: Int = R.layout.layout_item_hand_writing_tool_pen_draw_type_view) :
    BaseQuickAdapter<DrawType, BaseViewHolder>(layoutResId, penDrawTypeList as MutableList<DrawType>) {
    /**
     * Compared by reference in convert, so it must be the same DrawType instance that appears in
     * the data list.
     */
    private var mSelectedPenType: DrawType

    /**
     * 画笔样式的绘制图
     */
    private val mPopupPenDrawTypeDrawableArray: IntArray
    /**
     * Binding depends on mPopupPenDrawTypeDrawableArray, which init fills when the object is
     * built, so it is set before the first bind.
     */
    override fun convert(helper: BaseViewHolder, penDrawType: DrawType) {
        val position = helper.adapterPosition
        val flPenDrawType = helper.getView<FrameLayout>(R.id.fl_pen_draw_type_hand_writing_tool_view)
        flPenDrawType.setBackgroundColor(
            HandToolUtils.getColor(
                flPenDrawType.context,
                if (mSelectedPenType === penDrawType) R.color.color_1AFFFFFF else R.color.color_00000000
            )
        )
        val ivPenDrawType: SelectorImageView = helper.getView(R.id.iv_pen_draw_type_hand_writing_tool_view)
        // The icon comes from the row position rather than the DrawType, so row 0 gets the first
        // icon; a row past the fifth would index outside the array.
        ivPenDrawType.setImageResource(mPopupPenDrawTypeDrawableArray[position])
    }

    fun setSelectedPenType(selectedPenType: DrawType) {
        mSelectedPenType = selectedPenType
        // A full refresh clears the old highlight and draws the new one in one pass.
        notifyDataSetChanged()
    }

    /**
     * @param penDrawTypeList List<DrawType> 数据源
     * @param selectPenDrawType      DrawType 所选画笔样式
     * @param layoutResId            Int 布局资源文件ID.
     */
    init {
        mSelectedPenType = selectPenDrawType
        // The entry order must match the order of penDrawTypeList, since convert indexes this
        // array by adapter position.
        mPopupPenDrawTypeDrawableArray = intArrayOf(
            R.drawable.hand_writing_tool_pen_line_shuxie,
            R.drawable.hand_writing_tool_pen_line_zhixian,
            R.drawable.hand_writing_tool_pen_line_xuxian,
            R.drawable.hand_writing_tool_pen_line_xuzhixian,
            R.drawable.hand_writing_tool_pen_mark
        )
    }
}
