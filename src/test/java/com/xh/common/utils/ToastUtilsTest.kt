/*
 * Checks ToastUtils' entry points through ShadowToast, which records every toast shown. The text
 * forms reuse one toast and change its text, duration and gravity, while showView and
 * showWithDToast make toasts of their own. Calls made from a worker thread are posted to the main
 * looper, so nothing appears until AppDriver.idle runs them.
 */
package com.xh.common.utils

import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import com.xh.aistudy.R
import com.xh.aistudy.start.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

/** ToastUtils' forms, on the main thread and from a worker thread. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class ToastUtilsTest {
    private fun latest() = ShadowToast.getLatestToast()
    /**
     * Gives the latest toast's text, duration and gravity as one list, so a single comparison
     * checks all three.
     */
    private fun shown() = listOf(ShadowToast.getTextOfLatestToast(), latest().duration, latest().gravity)
    /**
     * Casts the latest toast's view to TextView, so it fails if that toast has no such view.
     */
    private fun viewText() = (latest().view as TextView).text.toString()

    @Test
    fun eachFormShowsItsToast() {
        // Cancelling first keeps a toast left over from earlier from being counted as the reused
        // one.
        ToastUtils.cancel()
        ToastUtils.showShort("保存成功")
        val toast = latest()
        assertEquals(listOf("保存成功", Toast.LENGTH_SHORT, Gravity.CENTER), shown())
        // Later texts reuse the one toast.
        ToastUtils.showLong(R.string.app_name)
        assertEquals(listOf("AI学习", Toast.LENGTH_LONG, Gravity.CENTER), shown())
        ToastUtils.show("三秒", 3000)
        // The custom duration of 3000 is passed straight through as the toast's duration.
        assertEquals(listOf("三秒", 3000, Gravity.CENTER), shown())
        assertSame(toast, latest())
        // Empty text shows nothing.
        val count = ShadowToast.shownToastCount()
        ToastUtils.showShort("")
        ToastUtils.showWithDToast(null)
        assertEquals(count, ShadowToast.shownToastCount())

        val view = TextView(RuntimeEnvironment.getApplication())
        ToastUtils.showView(view, Toast.LENGTH_LONG)
        assertSame(view, latest().view)
        // A text after a view toast gets a text toast of its own (a view toast can't take a text).
        ToastUtils.showShort("视图之后")
        // A plain text toast has no custom view, hence the null at the end of the list.
        assertEquals(listOf("视图之后", Toast.LENGTH_SHORT, Gravity.CENTER, null), shown() + latest().view)
        ToastUtils.cancel()
        // cancel acts on the latest toast, which here is the text toast.
        assertTrue(shadowOf(latest()).isCancelled)

        ToastUtils.showWithDToast("已复制")
        // showWithDToast builds a new toast whose view is a TextView holding the text.
        assertNotSame(toast, latest())
        assertEquals("已复制" to Gravity.CENTER, viewText() to latest().gravity)
    }

    @Test
    fun aWorkerThreadsToastsShowOnTheMainThread() {
        ToastUtils.cancel()
        val shownList = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        val before = shownList.size
        thread { ToastUtils.showWithDToast("后台 D"); ToastUtils.showShort("来自后台") }.join()
        // Nothing has been shown after the thread ends, because both calls were only posted.
        assertEquals(before, shownList.size)
        AppDriver.idle()
        // Idling shows both toasts in the order they were called.
        assertEquals(before + 2, shownList.size)
        assertEquals("后台 D", (shownList[before].view as TextView).text.toString())
        assertEquals("来自后台", ShadowToast.getTextOfLatestToast())
        val toast = latest()
        thread { ToastUtils.cancel() }.join()
        // A cancel from a worker thread is posted as well, so the toast stays uncancelled until
        // the looper runs.
        assertFalse(shadowOf(toast).isCancelled)
        AppDriver.idle()
        assertTrue(shadowOf(toast).isCancelled)
    }
}
