/*
 * Binds a list of DrawType values into rows, each showing an icon taken by row index from
 * GraphResConfig's popup drawable array. The row whose item is the current selection gets a faint
 * background, and every other row stays transparent. The selection starts from the constructor
 * argument and changes through setSelectedGraphType, which redraws all rows so the old highlight
 * clears.
 */
package com.xh.handwritingtool.adapter

import android.widget.FrameLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xh.handtoolview.R
import com.xh.handwritingtool.uils.GraphResConfig
import com.xh.handwritingtool.uils.HandToolUtils
import com.xh.handwritingtool.weiget.base.SelectorImageView
import com.zhitongyunle.xh_handwriting.DrawType

/**
 * 选择（手写图）模块的adapter
 */
class ChoiceGraphDrawTypeAdapter(
    graphDrawTypeList: List<DrawType>,
    selectedGraphDrawType: DrawType?, layoutResId: Int = R.layout.layout_item_hand_writing_tool_graph_draw_type_view) :
    BaseQuickAdapter<DrawType, BaseViewHolder>(layoutResId, graphDrawTypeList as MutableList<DrawType>) {
    private var selectedGraphDrawType: DrawType?

    init {
        this.selectedGraphDrawType = selectedGraphDrawType
    }

    override fun convert(helper: BaseViewHolder, graphDrawType: DrawType) {
        val position = helper.adapterPosition
        val flGraphDrawType = helper.getView<FrameLayout>(R.id.fl_graph_draw_type_hand_writing_tool_view)
        // The selection is matched by reference (===), so an equal but distinct DrawType is not
        // highlighted, and a null selection highlights no row.
        flGraphDrawType.setBackgroundColor(
            HandToolUtils.getColor(
                flGraphDrawType.context,
                if (selectedGraphDrawType === graphDrawType) R.color.color_1AFFFFFF else R.color.color_00000000
            )
        )
        val ivGraphDrawType: SelectorImageView = helper.getView(R.id.iv_graph_draw_type_hand_writing_tool_view)
        // The icon is chosen by position, not by the DrawType, so the drawable array must follow
        // the same order as the data list.
        ivGraphDrawType.setImageResource(GraphResConfig.getPopupGraphDrawableArray()[position])
    }

    /**
     * 设置选择的图形种类
     *
     * @param selectedGraphType DrawType 所选图形种类
     */
    fun setSelectedGraphType(selectedGraphType: DrawType) {
        selectedGraphDrawType = selectedGraphType
        // A full refresh rebinds both the previously and the newly selected rows.
        notifyDataSetChanged()
    }
}
