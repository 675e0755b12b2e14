/*
 * Runs the study screen end to end. Before each test it starts StudyServer, signs in, opens
 * StudyAgentActivity for textbook 1 and waits until the adapter holds the pages. The helpers act
 * as the user would: tapTool and choose open a tool's popup and pick a row, and rowBackgrounds
 * reopens a popup to read which row is marked. draw sends a three-event stylus stroke through the
 * window, so the touch reaches the page's HandWritingView as it would on a device. The tests then
 * check the tool bar's backgrounds and selected icons, and the stroke JSON stored for each page,
 * including after the page's view has been recycled.
 */
package com.xh.handwritingtool

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.xh.aistudy.R
import com.xh.aistudy.start.AppDriver
import com.xh.aistudy.ui.StudyAgentActivity
import com.xh.stubserver.StudyServer
import com.zhitongyunle.xh_handwriting.HandWritingView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** the study screen's handwriting tool bar, its popups and the pages' HandWritingViews. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class HandWritingToolTest {
    private lateinit var server: StudyServer
    private lateinit var study: StudyAgentActivity
    /**
     * The getter looks the bar up again on every read, so it always reflects the current layout.
     */
    private val tools get() = study.findViewById<RecyclerView>(R.id.rv_hand_writing_tool_view)

    @Before
    fun openStudyScreen() {
        server = AppDriver.startServer()
        AppDriver.signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), StudyAgentActivity::class.java).putExtra("textbookId", 1)
        study = AppDriver.open(StudyAgentActivity::class.java, intent).get()
        // Blocks until the pages have arrived from the server; the idle that follows lets the list
        // lay them out.
        AppDriver.waitUntil { study.mAdapter.data.isNotEmpty() }
        AppDriver.idle()
    }

    @After
    fun stop() = server.stop()

    /** Taps a tool and gives the rows of the popup it shows. */
    private fun tapTool(tool: Int): RecyclerView {
        tools.getChildAt(tool).performClick()
        AppDriver.idle()
        // latestPopupWindow is the last popup shown anywhere in the app, which here is the one the
        // tool just opened.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        return popup.contentView.findViewById(R.id.rv_popup_hand_writing_tool_view)
    }

    /** Chooses a row of a tool's popup; the popup closes. */
    private fun choose(tool: Int, row: Int) {
        tapTool(tool).getChildAt(row).performClick()
        AppDriver.idle()
        // Choosing a row must dismiss its popup.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.isShowing)
    }

    /** Backgrounds of the rows (frame [frameId]) of a tool's popup, shown again. */
    private fun rowBackgrounds(tool: Int, frameId: Int): List<Any?> {
        val rows = tapTool(tool)
        val backgrounds = (0 until rows.childCount).map { background(rows.getChildAt(it).findViewById(frameId)) }
        // Dismissing here lets the next tapTool show the popup afresh.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.dismiss()
        return backgrounds
    }

    /** A colour as its value, a drawable as the resource it came from. */
    private fun background(v: View): Any? =
        v.background?.let { if (it is ColorDrawable) it.color else shadowOf(it).createdFromResId }

    /**
     * This throws if the page at that position is not bound, so callers scroll to it first.
     */
    private fun hand(position: Int) = study.rvPages.findViewHolderForAdapterPosition(position)!!
        .itemView.findViewById<HandWritingView>(R.id.hand_write_view)

    /** A stylus stroke through the window, from (x0, y0) to (x1, y1) on the page at [position]. */
    private fun draw(position: Int, x0: Float, y0: Float, x1: Float, y1: Float) {
        // The page's position in the window shifts the page-relative coordinates into the window
        // coordinates that decorView dispatch expects.
        val at = IntArray(2).also { hand(position).getLocationInWindow(it) }
        // DOWN at the start, MOVE at the midpoint and UP at the end. For example, (100, 100) to
        // (400, 100) gives x values of 100, 250 and 400 plus the page's offset.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 1f).forEach { (action, t) ->
            val p = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS }
            val c = MotionEvent.PointerCoords().apply { x = at[0] + x0 + (x1 - x0) * t; y = at[1] + y0 + (y1 - y0) * t }
            // A single pointer, with the stylus tool type and the stylus source set on the event.
            study.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, arrayOf(p), arrayOf(c),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0))
        }
        AppDriver.idle()
    }

    /**
     * Idling after the scroll lets the target page bind.
     */
    private fun scrollTo(page: Int) { study.scrollToPage(page); AppDriver.idle() }

    @Test
    fun chosenColourAndStyleMarkTheirRowsAndGoIntoThePagesStroke() {
        // An unmarked row has a ColorDrawable of colour 0.
        val none = 0
        // A second tap on a tool while its popup shows leaves the rows in the popup.
        val rows = tapTool(0)
        tools.getChildAt(0).performClick()
        AppDriver.idle()
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.isShowing && rows.isAttachedToWindow)
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.dismiss()
        // Picks colour row 2 and style row 4; the stroke drawn below must carry both choices.
        choose(0, 2)
        choose(1, 4)
        assertEquals(listOf(none, none, R.drawable.shape_hand_writing_item_pen_select_background, none, none),
            rowBackgrounds(0, R.id.fl_pen_color_hand_writing_tool_view))
        // The colour the style popup gives its chosen row.
        val marked = 0x1AFFFFFF
        assertEquals(listOf(none, none, none, none, marked), rowBackgrounds(1, R.id.fl_pen_draw_type_hand_writing_tool_view))

        draw(0, 100f, 100f, 400f, 100f)
        // getPageStrokeData gives the page's strokes as a JSON array; the first entry is the
        // stroke just drawn.
        val stroke = JSONArray(study.getPageStrokeData(study.mAdapter.data[0])).getJSONObject(0)
        assertEquals(ContextCompat.getColor(study, R.color.hand_writing_pen_color_blue), stroke.getInt("color"))
        assertEquals("MARKER", stroke.getString("drawType"))
        // The three points come from the DOWN, MOVE and UP events.
        assertEquals(3, stroke.getJSONArray("points").length())
    }

    @Test
    fun shapeAndEraserReachThePageAndTheToolBarFollowsTheAdaptersRules() {
        val clear = 0
        val tinted = 0x1A000000
        // For each bar item, its background and whether its icon is selected.
        fun states() = (0 until tools.childCount).map { i ->
            val item = tools.getChildAt(i)
            listOf(background(item), item.findViewById<View>(R.id.iv_item_other_tool_view).isSelected)
        }
        // The pen style tool (type 2, not last) is tinted while a pen style is on.
        assertEquals(listOf(listOf(clear, false), listOf(tinted, true), listOf(null, false), listOf(clear, false)), states())
        // Widths: 48dp, the last 56dp (opaque layout 0); first item (type 1) shows only its left line.
        assertEquals(listOf(48, 48, 48, 56), (0 until 4).map { tools.getChildAt(it).layoutParams.width })
        val first = tools.getChildAt(0)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.left_line_item_other_tool_view).visibility)
        assertEquals(View.GONE, first.findViewById<View>(R.id.right_line_item_other_tool_view).visibility)
        assertEquals(View.VISIBLE, tools.getChildAt(2).findViewById<View>(R.id.right_line_item_other_tool_view).visibility)

        // Picks shape row 1, which the next assertion expects to be OVAL.
        choose(3, 1)
        assertEquals(listOf(clear, 0x1AFFFFFF, clear, clear), rowBackgrounds(3, R.id.fl_graph_draw_type_hand_writing_tool_view))
        // The shape tool is last: selected it gets the right-edge drawable.
        assertEquals(listOf(listOf(clear, false), listOf(clear, false), listOf(null, false),
            listOf(R.drawable.shape_hand_writing_tool_view_tool_view_background_select_right, true)), states())

        // A shape stroke on page 3 marks its position: the stroke is kept when the page is recycled.
        scrollTo(3)
        // Page 3 sits at adapter position 2.
        draw(2, 100f, 100f, 300f, 400f)
        // Scrolling far enough away recycles position 2's holder, which assertNull confirms; the
        // stroke has to survive in the adapter's data item.
        for (page in listOf(5, 1, 4)) scrollTo(page)
        assertNull(study.rvPages.findViewHolderForAdapterPosition(2))
        val shape = JSONArray(study.mAdapter.data[2].strokeData).getJSONObject(0)
        assertEquals("OVAL", shape.getString("drawType"))
        // A shape keeps two points even though the drag sent three events.
        assertEquals(2, shape.getJSONArray("points").length())

        // The eraser (type 5) shows its state on its icon only, and rubs out the stroke it touches.
        scrollTo(3)
        // Tapping the eraser toggles it on without opening a popup.
        tools.getChildAt(2).performClick()
        AppDriver.idle()
        assertEquals(listOf(listOf(clear, false), listOf(clear, false), listOf(null, true), listOf(clear, false)), states())
        assertTrue(hand(2).strokes.isNotEmpty())
        // The oval spans x 100 to 300 and y 100 to 400, so its left edge meets y = (100 + 400) / 2
        // = 250 at x = 100. A zero-length stroke there touches it.
        draw(2, 100f, 250f, 100f, 250f)
        assertEquals("", hand(2).strokes)
        // Off again: back to the pen style; each tool keeps its own icon (none has a checked icon).
        tools.getChildAt(2).performClick()
        AppDriver.idle()
        assertEquals(listOf(listOf(clear, false), listOf(tinted, true), listOf(null, false), listOf(clear, false)), states())
        assertEquals(listOf(R.drawable.hand_writing_tool_icon_pen_color, R.drawable.hand_writing_tool_icon_pen_draw_type,
            R.drawable.hand_writing_tool_icon_eraser, R.drawable.hand_writing_tool_icon_graph),
            (0 until 4).map { shadowOf(tools.getChildAt(it).findViewById<ImageView>(R.id.iv_item_other_tool_view).drawable).createdFromResId })
    }
}
