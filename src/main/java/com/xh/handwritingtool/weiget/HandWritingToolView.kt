/*
 * A horizontal tool bar whose taps either open one of three choice popups or toggle the eraser.
 * Every choice updates penColor, penDrawType, graphDrawType and the active drawType; applyChoice
 * then pushes the colour and draw type to each bound HandWritingView, and updateTools recomputes
 * which tool looks selected. Views are added one at a time by bindHandWritingView and drop out of
 * the weak set once they are garbage-collected, because the bar never unbinds them. Disabling the
 * bar or detaching it closes any open popup.
 */
package com.xh.handwritingtool.weiget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.xh.handtoolview.R
import com.xh.handwritingtool.adapter.ChoiceGraphDrawTypeAdapter
import com.xh.handwritingtool.adapter.ChoicePenColorAdapter
import com.xh.handwritingtool.adapter.ChoicePenDrawTypeAdapter
import com.xh.handwritingtool.adapter.OtherToolViewAdapter
import com.xh.handwritingtool.bean.OtherToolViewParameterBean
import com.xh.handwritingtool.bean.PenColorSelectBean
import com.xh.handwritingtool.uils.GraphResConfig
import com.xh.handwritingtool.uils.HandToolUtils
import com.xh.handwritingtool.uils.PenResConfig
import com.xh.handwritingtool.weiget.base.BasePopupWindow
import com.zhitongyunle.xh_handwriting.DrawType
import com.zhitongyunle.xh_handwriting.HandWritingView
import java.util.Collections
import java.util.WeakHashMap

/**
 * 手写工具栏：画笔颜色、画笔样式、橡皮擦、图形。颜色、样式和图形各在一个弹窗里选择，所选的作用到
 * bindHandWritingView 绑定的所有手写视图上。
 */
class HandWritingToolView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    companion object {
        /** 画笔颜色（弹窗） */
        private const val TOOL_TYPE_PEN_COLOR = 1

        /** 画笔样式（弹窗） */
        private const val TOOL_TYPE_PEN_DRAW_TYPE = 2

        /** 图形（弹窗） */
        private const val TOOL_TYPE_GRAPH = 3

        /** 橡皮擦（开关，选中状态显示在图标上） */
        private const val TOOL_TYPE_ERASER = 5
    }

    /**
     * Held weakly: the pages' views come and go with the RecyclerView.
     */
    private val handWritingViews: MutableSet<HandWritingView> = Collections.newSetFromMap(WeakHashMap())

    /**
     * Colours are resolved once at construction from the resource list, and the first one is the
     * starting colour.
     */
    private val penColorSelectBeanList: List<PenColorSelectBean> =
        PenResConfig.getPenColorResArray().map { PenColorSelectBean(HandToolUtils.getColor(context, it), it) }
    private val penDrawTypeList: List<DrawType> = PenResConfig.getPenDrawTypeList()
    private val graphDrawTypeList: List<DrawType> = GraphResConfig.getGraphDrawTypeList()

    /** 当前画笔颜色 */
    private var penColor: Int = penColorSelectBeanList[0].penColor

    /** 最后选的画笔样式 */
    private var penDrawType: DrawType = penDrawTypeList[0]

    /** 最后选的图形，没选过为 null */
    private var graphDrawType: DrawType? = null

    /** 作用到手写视图上的：画笔样式、图形或橡皮擦 */
    private var drawType: DrawType = penDrawType

    // The last item is the graph tool: the adapter gives the last item a rounded selected
    // background that it never clears for tool type 5, so the eraser is not put last.
    private val toolList: MutableList<OtherToolViewParameterBean> = mutableListOf(
        OtherToolViewParameterBean(TOOL_TYPE_PEN_COLOR, R.drawable.hand_writing_tool_icon_pen_color),
        OtherToolViewParameterBean(TOOL_TYPE_PEN_DRAW_TYPE, R.drawable.hand_writing_tool_icon_pen_draw_type),
        OtherToolViewParameterBean(TOOL_TYPE_ERASER, R.drawable.hand_writing_tool_icon_eraser),
        OtherToolViewParameterBean(TOOL_TYPE_GRAPH, R.drawable.hand_writing_tool_icon_graph)
    )
    /**
     * The adapter is given toolList itself, so flag changes on the beans show after
     * notifyDataSetChanged.
     */
    private val toolAdapter = OtherToolViewAdapter(false, 0, toolList)

    private val penColorAdapter = ChoicePenColorAdapter(penColorSelectBeanList, penColor)
    private val penDrawTypeAdapter = ChoicePenDrawTypeAdapter(penDrawTypeList, penDrawType)
    /**
     * Each choice adapter starts with the current value marked; graphDrawType starts as null, so
     * no shape is marked.
     */
    private val graphDrawTypeAdapter = ChoiceGraphDrawTypeAdapter(graphDrawTypeList, graphDrawType)
    private val penColorPopup: BasePopupWindow
    private val penDrawTypePopup: BasePopupWindow
    private val graphDrawTypePopup: BasePopupWindow

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_hand_writing_tool_view, this, true)
        val rvTool = findViewById<RecyclerView>(R.id.rv_hand_writing_tool_view)
        rvTool.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // The position indexes straight into toolList, because the adapter shows that same list.
        toolAdapter.setOnItemClickListener { _, view, position -> onToolClick(toolList[position], view) }
        rvTool.adapter = toolAdapter

        // All three popups are built before any tap, so dismissPopups can close them at any time.
        penColorPopup = createPopup(penColorAdapter)
        penColorAdapter.setOnItemClickListener { _, _, position ->
            penColor = penColorSelectBeanList[position].penColor
            penColorAdapter.setSelectPenColor(penColor)
            penColorPopup.dismiss()
            applyChoice()
        }
        penDrawTypePopup = createPopup(penDrawTypeAdapter)
        penDrawTypeAdapter.setOnItemClickListener { _, _, position ->
            penDrawType = penDrawTypeList[position]
            drawType = penDrawType
            penDrawTypeAdapter.setSelectedPenType(penDrawType)
            penDrawTypePopup.dismiss()
            applyChoice()
        }
        graphDrawTypePopup = createPopup(graphDrawTypeAdapter)
        graphDrawTypeAdapter.setOnItemClickListener { _, _, position ->
            val graph = graphDrawTypeList[position]
            // A shape becomes active at once, but penDrawType is kept, e.g. RECTANGLE, eraser on,
            // eraser off gives the last pen style rather than the rectangle.
            graphDrawType = graph
            drawType = graph
            graphDrawTypeAdapter.setSelectedGraphType(graph)
            graphDrawTypePopup.dismiss()
            applyChoice()
        }
        // Marks the pen-style tool as selected from the start, because drawType begins as the
        // first pen style.
        updateTools()
    }

    /**
     * Attaches a page's HandWritingView: it gets the current pen colour and draw type now and every
     * later choice. Binding the same view again does no harm.
     */
    fun bindHandWritingView(view: HandWritingView) {
        handWritingViews.add(view)
        view.setPenColor(penColor)
        view.setDrawType(drawType)
    }

    /**
     * A disabled tool bar greys its tools and ignores taps on them.
     */
    override fun setEnabled(enabled: Boolean) {
        // Only taps on the tool bar are blocked; bound views keep their current colour and draw
        // type.
        super.setEnabled(enabled)
        for (tool in toolList) {
            tool.isClickEnable = enabled
        }
        // Redraws the tools so their new click state shows.
        toolAdapter.notifyDataSetChanged()
        if (!enabled) {
            dismissPopups()
        }
    }

    override fun onDetachedFromWindow() {
        // Closes the popups so none stays anchored to a bar that has left the window.
        dismissPopups()
        super.onDetachedFromWindow()
    }

    private fun onToolClick(tool: OtherToolViewParameterBean, anchor: View) {
        // Taps on a disabled tool do nothing, which matches setEnabled(false).
        if (!tool.isClickEnable) {
            return
        }
        when (tool.toolType) {
            TOOL_TYPE_PEN_COLOR -> penColorPopup.showAsDropDown(anchor)
            TOOL_TYPE_PEN_DRAW_TYPE -> penDrawTypePopup.showAsDropDown(anchor)
            TOOL_TYPE_GRAPH -> graphDrawTypePopup.showAsDropDown(anchor)
            TOOL_TYPE_ERASER -> {
                // Toggle: the first tap switches to ERASER and the next returns to the last pen
                // style, even if a shape was active before, e.g. OVAL, then ERASER, then PEN.
                drawType = if (drawType == DrawType.ERASER) penDrawType else DrawType.ERASER
                applyChoice()
            }
        }
    }

    /** Sends the current choice to the bound views and marks the active tool. */
    private fun applyChoice() {
        // Iterating the weak set skips views that have already been collected.
        for (view in handWritingViews) {
            view.setPenColor(penColor)
            view.setDrawType(drawType)
        }
        updateTools()
    }

    private fun updateTools() {
        for (tool in toolList) {
            tool.isSelect = when (tool.toolType) {
                // Selection follows drawType: a pen style marks the style tool, a type whose
                // isGeometry() is true marks the shape tool, and ERASER marks the eraser; the
                // colour tool is never marked.
                TOOL_TYPE_PEN_DRAW_TYPE -> penDrawTypeList.contains(drawType)
                TOOL_TYPE_GRAPH -> drawType.isGeometry()
                TOOL_TYPE_ERASER -> drawType == DrawType.ERASER
                else -> false
            }
        }
        toolAdapter.notifyDataSetChanged()
    }

    private fun createPopup(adapter: BaseQuickAdapter<*, *>): BasePopupWindow {
        // Inflated with no parent, so the layout's root layout params are not applied; the popup's
        // own sizes are used instead.
        val contentView = LayoutInflater.from(context).inflate(R.layout.layout_hand_writing_tool_popup_view, null)
        val recyclerView = contentView.findViewById<RecyclerView>(R.id.rv_popup_hand_writing_tool_view)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = adapter
        val popup = BasePopupWindow(
            contentView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
        popup.isOutsideTouchable = true
        // Without a background a tap outside would not dismiss it on older releases.
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return popup
    }

    private fun dismissPopups() {
        penColorPopup.dismiss()
        penDrawTypePopup.dismiss()
        graphDrawTypePopup.dismiss()
    }
}
