/*
 * Tests ClickUtils' debouncing, which keeps a record per view that is consulted both by canClick
 * and by the listeners that onClick, onClickAll and onLongClick install. A click that falls inside
 * the window after an accepted one is dropped. clearDebounceRecord and clearAllDebounceRecords
 * reset the records. The last test uses real sleeps measured with System.currentTimeMillis, so the
 * window is checked against wall-clock time.
 */
package com.xh.common.utils

import android.view.View
import android.widget.FrameLayout
import com.xh.common.utils.ClickUtils.onClick
import com.xh.common.utils.ClickUtils.onLongClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** click debouncing, keyed per view (ClickUtils, DebouncedClickListener, DebouncedLongClickListener). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class ClickUtilsTest {
    // In a parent, as an unconsumed long press asks it for a context menu.
    private fun view() = View(RuntimeEnvironment.getApplication()).also { FrameLayout(it.context).addView(it) }

    @Test
    fun rapidClicksRunTheListenerOnce() {
        // Three separate views, each in its own parent.
        val (a, b, c) = List(3) { view() }
        val clicks = mutableListOf<View>()
        a.onClick { clicks += it }
        ClickUtils.onClickAll(View.OnClickListener { clicks += it }, b, c)
        // Nine clicks in quick succession; only the first click on each view gets through.
        repeat(3) { a.performClick(); b.performClick(); c.performClick() }
        // Each view debounces on its own.
        assertEquals(listOf(a, b, c), clicks)
        // Clearing only a's record lets an immediate click on a through again.
        ClickUtils.clearDebounceRecord(a)
        a.performClick()
        assertEquals(a, clicks.last())
    }

    @Test
    fun clicksAndLongClicksShareOneRecordPerView() {
        val v = view()
        var longs = 0
        v.onLongClick { longs++; true }
        ClickUtils.onClick(v, null)
        // A null listener still takes the click and records it.
        assertTrue(v.performClick())
        // The click just recorded makes the next canClick check on the same view fail.
        assertFalse(ClickUtils.canClick(v))
        // A rejected long press is left unconsumed.
        assertFalse(v.performLongClick())
        assertEquals(0, longs)
        ClickUtils.clearAllDebounceRecords()
        // Once all records are cleared the long press passes, and the listener's true return
        // consumes it.
        assertTrue(v.performLongClick())
        assertEquals(1, longs)
    }

    @Test
    fun rejectedClicksDoNotExtendTheWindow() {
        val v = view()
        assertTrue(ClickUtils.canClick(v, 400))
        val accepted = System.currentTimeMillis()
        Thread.sleep(200)
        assertFalse(ClickUtils.canClick(v, 400))
        // Sleeps until exactly 400 ms after the accepted click. maxOf keeps the duration at or
        // above zero if that moment has already passed.
        Thread.sleep(maxOf(0, accepted + 400 - System.currentTimeMillis()))
        // 400 ms after the accepted click, though only about 200 after the rejected one.
        assertTrue(ClickUtils.canClick(v, 400))
        // The acceptance on the previous line starts a new 400 ms window.
        assertFalse(ClickUtils.canClick(v, 400))
        // A window of 0 lets the click through at once.
        assertTrue(ClickUtils.canClick(v, 0))
    }
}
