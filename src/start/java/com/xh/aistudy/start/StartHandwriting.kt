/*
 * Exercises the handwriting tool bar and then draws a stylus stroke on the page in view. For each
 * tool, a click opens the tool's popup, which is found as the latest popup window, and a row in it
 * is clicked. The stroke is then built as eleven synthetic MotionEvents in window coordinates and
 * dispatched through the activity's decor view. The page's stored strokes are printed afterwards.
 */
package com.xh.aistudy.start

import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xh.aistudy.R
import com.xh.aistudy.ui.StudyAgentActivity
import com.zhitongyunle.xh_handwriting.HandWritingView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The handwriting tools on the open study screen, as a user would use them: picks a pen colour and
 * a pen style from the tool bar's popups, draws a stylus stroke across the visible page, prints the
 * page's strokes and saves a picture (target/screens/4-handwriting.png).
 */
fun startHandwriting(study: StudyAgentActivity) {
    val tools = study.findViewById<RecyclerView>(R.id.rv_hand_writing_tool_view)
    // Tool bar order: pen colour, pen style, eraser, shape. Rows: colours black, red, blue, green,
    // orange; styles pen, straight line, dashed, dashed straight line, marker.
    for ((tool, row) in listOf(0 to 1, 1 to 2)) {
        tools.getChildAt(tool).performClick()
        AppDriver.idle()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        popup.contentView.findViewById<RecyclerView>(R.id.rv_popup_hand_writing_tool_view).getChildAt(row).performClick()
        AppDriver.idle()
    }

    val position = (study.rvPages.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
    val page = study.mAdapter.data[position]
    val hand = study.rvPages.findViewHolderForAdapterPosition(position)!!.itemView
        .findViewById<HandWritingView>(R.id.hand_write_view)
    // A stroke across the visible part of the page, in window coordinates.
    val at = IntArray(2).also { study.rvPages.getLocationInWindow(it) }
    // Starts 120 px below whichever top is lower, the list's or the handwriting view's, so the
    // stroke lands on the visible page.
    val top = maxOf(at[1], IntArray(2).also { hand.getLocationInWindow(it) }[1]) + 120f
    // The stroke spans 20% to 70% of the list width.
    val left = at[0] + study.rvPages.width * 0.2f
    val right = at[0] + study.rvPages.width * 0.7f
    val steps = 10
    for (i in 0..steps) {
        val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; steps -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
        val properties = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS }
        // x moves in equal steps and y zigzags by 20 px on odd steps. For a list 1000 px wide at x
        // 0: i = 0 gives 200, i = 5 gives 450, i = 10 gives 700.
        val coords = MotionEvent.PointerCoords().apply { x = left + (right - left) * i / steps; y = top + 20f * (i % 2) }
        // Both the pointer's tool type and the event's source say stylus. The down time is 0 and
        // events are 10 ms apart.
        val event = MotionEvent.obtain(0, 10L * i, action, 1, arrayOf(properties), arrayOf(coords), 0, 0, 1f, 1f, 0, 0,
            InputDevice.SOURCE_STYLUS, 0)
        // Dispatching from the decor view routes the event through the window's hierarchy, which
        // is why window coordinates are used.
        study.window.decorView.dispatchTouchEvent(event)
        // The event is returned to the pool once dispatch has returned.
        event.recycle()
    }
    AppDriver.idle()
    println("handwriting: page ${page.pageIndex} strokes ${study.getPageStrokeData(page)}")
    println("screen: StudyAgentActivity with a stroke -> ${AppDriver.screenshot(study, "4-handwriting")}")
}
