/*
 * Opens StudyAgentActivity the way the shelf does, through JsWebInterface.navigateToDetail on
 * MainActivity, with a StudyServer started and a user signed in per test. The tests cover page
 * loading at the last exit page, image caching, errors, the contents drawer and mark-read. They
 * also cover leaving with the page and QA session id, QaSessionIdCallback's parsing and the block
 * overlay. openAt waits until five pages are loaded and the given page is current. pageView finds
 * an item by its 1-based pageIndex rather than its position. Where settle or waitUntil gets an
 * always-false condition, it only lets the given time pass.
 */
package com.xh.aistudy.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.xh.aistudy.R
import com.xh.aistudy.bean.TocItem
import com.xh.aistudy.mock.MockData
import com.xh.aistudy.start.AppDriver
import com.xh.aistudy.ui.view.BlockDebugView
import com.xh.aistudy.utils.GlideLoadUtil
import com.xh.aistudy.web.JsWebInterface
import com.xh.stubserver.StudyServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The study screen, opened from the shelf, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class StudyScreenTest {

    private lateinit var server: StudyServer
    private val user = AppDriver.USER_ID.toInt()

    @Before
    fun setUp() {
        server = AppDriver.startServer()
        AppDriver.signIn()
    }

    @After
    fun tearDown() = server.stop()

    /** The shelf page's bridge picks the textbook; the study screen it starts is opened. */
    private fun openFromShelf(id: Int = 1, name: String = "平面几何初步"): StudyAgentActivity {
        val main = AppDriver.open(MainActivity::class.java).get()
        val web = shadowOf(main.findViewById<WebView>(R.id.webView))
        (web.getJavascriptInterface("webView") as JsWebInterface).navigateToDetail(id, name)
        // openNext fails with !! unless the bridge call started an activity.
        return AppDriver.openNext(main)!!.get() as StudyAgentActivity
    }


    /**
     * Returns the activity itself so calls chain; fails unless all five pages load and the given
     * page becomes current.
     */
    private fun StudyAgentActivity.openAt(page: Int) = also {
        assertTrue(AppDriver.settle { mAdapter.data.size == 5 && getCurrentPageIndex() == page })
    }

    /**
     * Looks up the item by pageIndex, not by position; the holder must be laid out, or !! throws.
     */
    private fun StudyAgentActivity.pageView(pageIndex: Int) =
        rvPages.findViewHolderForAdapterPosition(mAdapter.data.indexOfFirst { it.pageIndex == pageIndex })!!.itemView

    @Test
    fun readOpensAtTheLastExitPageWithCachedServerImages() {
        // Records exit page 4 on the server before opening, so the screen opens there.
        OkHttpClient().newCall(Request.Builder().url("${server.origin()}/api/v1/users/$user/textbooks/1/exit")
            .patch("""{"page_index":4}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
        val study = openFromShelf().openAt(4)
        assertEquals("平面几何初步", study.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals((1..5).toList(), study.mAdapter.data.map { it.pageIndex })
        // Once the screen has moved to the entered page, the entered index is cleared.
        assertNull(study.mViewModel.enterTextbookPageIndexLiveData.value)
        // Position 3 is page 4, since the list runs from 1 to 5.
        val url = study.mAdapter.data[3].pageImageUrl
        assertTrue(url, url.endsWith("/textbook-assets/plane_geometry/p004.png"))
        assertTrue(AppDriver.settle { study.pageView(4).findViewById<ImageView>(R.id.ivPageImage).drawable is BitmapDrawable })
        // The loaded image left a cache file for the URL.
        assertNotNull(GlideLoadUtil.getCacheFilePath(url))
        // Shown again, the page comes from the cache file without a new temp URL.
        val exchanges = server.requestCount("/api/v1/oss/temp-url")
        study.mAdapter.notifyDataSetChanged()
        // Lets 500 ms pass for the rebind to finish.
        AppDriver.settle(500) { false }
        assertTrue(study.pageView(4).findViewById<ImageView>(R.id.ivPageImage).drawable is BitmapDrawable)
        assertEquals(exchanges, server.requestCount("/api/v1/oss/temp-url"))

        // The shelf's study button gives no extras: the default textbook 1.
        val main = AppDriver.open(MainActivity::class.java).get()
        main.findViewById<View>(R.id.btn_study).performClick()
        // The exit record still holds page 4, so this screen also opens there.
        assertEquals(1, (AppDriver.openNext(main)!!.get() as StudyAgentActivity).openAt(4).mTextbookId)
    }

    @Test
    fun unknownTextbookErrorReachesTheUser() {
        val study = openFromShelf(99, "无")
        // The toast ends with the server's error text, and no pages are shown.
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast()?.endsWith("404 - textbook 99 not found") == true })
        assertTrue(study.mAdapter.data.isEmpty())
    }

    @Test
    fun contentsListsChaptersByLevelAndATapScrollsToTheChapter() {
        val study = openFromShelf().openAt(1)
        assertTrue(AppDriver.waitUntil { study.mTocAdapter.data.size == 6 })
        // Chapters get level 1 and their sections level 2, in source order.
        assertEquals(listOf("第1章 点、线、角" to 1, "1.1 点与直线" to 2, "1.2 角" to 2,
            "第2章 三角形" to 1, "2.1 三角形的内角和" to 2, "2.2 全等三角形" to 2),
            study.mTocAdapter.data.map { it.chapter.title to it.level })
        study.findViewById<View>(R.id.tvToc).performClick()
        // The drawer slides on drawn frames, which Robolectric does not draw: computeScroll stands in.
        val drawer = study.findViewById<DrawerLayout>(R.id.drawerLayout)
        assertTrue(AppDriver.settle { drawer.computeScroll(); drawer.isDrawerOpen(study.findViewById<View>(R.id.llDrawer)) })
        val rvToc = study.findViewById<RecyclerView>(R.id.rvToc)
        // Row 2, section 1.2, scrolls to page 3 and becomes the selected row.
        rvToc.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertTrue(AppDriver.settle { study.getCurrentPageIndex() == 3 })
        assertEquals(2, study.mTocAdapter.selectedPosition)
        assertTrue(rvToc.findViewHolderForAdapterPosition(2)!!.itemView.isSelected)
        // Only the last row has the extra bottom margin, also when a longer list reuses its view.
        val margins = { (0 until rvToc.childCount).map { rvToc.getChildAt(it) }
            .associate { rvToc.getChildAdapterPosition(it) to (it.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin } }
        // margins maps each attached row's adapter position to its bottom margin; row 5, the last
        // of six, has dp_30.
        assertEquals(study.resources.getDimension(R.dimen.dp_30).toInt(), margins()[5])
        // Doubling the list to twelve rows means row 5 is no longer last. After rebinding, every
        // row below 11 must show 0, including the view reused from row 5.
        study.mTocAdapter.setList(study.mTocAdapter.data + study.mTocAdapter.data)
        AppDriver.idle()
        assertEquals(setOf(0), margins().filterKeys { it < 11 }.values.toSet())

        // Deeper trees: depth first, each child one level below its parent.
        val flatten = StudyAgentActivity::class.java.getDeclaredMethod("flattenChapters", List::class.java, Int::class.java)
            .apply { isAccessible = true }
        // flattenChapters is reached by reflection and is given the chapter list and the level to
        // start from.
        @Suppress("UNCHECKED_CAST")
        val items = flatten.invoke(study, MockData.getMockToc().data.chapters, 1) as List<TocItem>
        // The mock tree gives ids 0 to 13 in sequence in depth-first order, with levels reaching
        // 3.
        assertEquals((0..13).toList(), items.map { it.chapter.id })
        assertEquals(listOf(1, 1, 2, 3, 3, 3, 2, 3, 3, 3, 1, 2, 3, 3), items.map { it.level })
    }

    @Test
    fun markReadIsRecordedAndShownWhenReopened() {
        val study = openFromShelf().openAt(1)
        assertEquals(View.VISIBLE, study.tvMarkRead.visibility)
        // Marking read sends one complete request and hides the button once the view model records
        // completion.
        study.tvMarkRead.performClick()
        assertTrue(AppDriver.waitUntil { study.mViewModel.isTextbookComplete(1) })
        assertEquals(1, server.requestCount("/api/v1/users/$user/textbooks/1/complete"))
        assertEquals(View.GONE, study.tvMarkRead.visibility)

        val again = openFromShelf()
        // A new screen for the same user and textbook shows the read badge and no button.
        assertEquals(View.VISIBLE, again.ivHadRead.visibility)
        assertEquals(View.GONE, again.tvMarkRead.visibility)
    }

    @Test
    fun leavingReportsThePageAndQaSessionThenCloses() {
        val study = openFromShelf().openAt(1)
        // Scrolls to page 2 and presses tvBack, then answers the AI page's JavaScript with the
        // quoted string 42.
        study.scrollToPage(2)
        assertTrue(AppDriver.settle { study.getCurrentPageIndex() == 2 })
        study.findViewById<View>(R.id.tvBack).performClick()
        AppDriver.idle()
        shadowOf(study.aiWebView).lastEvaluatedJavascriptCallback.onReceiveValue("\"42\"")
        assertTrue(AppDriver.settle { study.isFinishing })
        // The exit record holds page 2 and the id as the number 42, with its quotes removed.
        assertEquals(mapOf("page_index" to 2, "qa_session_id" to 42), server.lastExit(user, 1))

        // The back key, with no answer from the AI page: given up after the wait, sent without an id.
        val again = openFromShelf().openAt(2)
        // A full back key press, down then up.
        again.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        again.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        AppDriver.idle()
        // The screen is still open right after idle and finishes only once the wait for the id has
        // run out.
        assertFalse(again.isFinishing)
        assertTrue(AppDriver.settle { again.isFinishing })
        assertEquals(mapOf("page_index" to 2, "qa_session_id" to null), server.lastExit(user, 1))
    }

    @Test
    fun qaSessionIdAnswersAreCleaned() {
        // Runs QaSessionIdCallback on a coroutine's continuation and returns the value it resumes
        // with.
        fun answer(value: String?) = runBlocking {
            suspendCancellableCoroutine { QaSessionIdCallback(it).onReceiveValue(value) }
        }
        // Double or single quotes are stripped; the texts null and undefined, and a null answer,
        // all give null.
        assertEquals("42", answer("\"42\""))
        assertEquals("7", answer("'7'"))
        assertNull(answer("null"))
        assertNull(answer("undefined"))
        assertNull(answer(null))
    }

    @Test
    fun blockBoxesDrawTheCachedBlocksOfTheirPage() {
        val study = openFromShelf().openAt(1)
        // The block overlay is off by default and its view is hidden.
        assertFalse(study.mAdapter.isBlockDebugEnabled)
        assertEquals(View.GONE, study.pageView(1).findViewById<View>(R.id.blockDebugView).visibility)
        // Turning it on only takes effect once the items rebind.
        study.mAdapter.isBlockDebugEnabled = true
        study.mAdapter.notifyDataSetChanged()
        AppDriver.settle(200) { false }
        val box = study.pageView(1).findViewById<BlockDebugView>(R.id.blockDebugView)
        assertEquals(View.VISIBLE, box.visibility)
        val rects = mutableListOf<RectF>()
        val ids = mutableListOf<String>()
        // A Canvas that records what the overlay draws: a copy of each rect, in case one RectF
        // object is reused, and each label text.
        box.draw(object : Canvas() {
            override fun drawRect(rect: RectF, paint: Paint) { rects += RectF(rect) }
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { ids += text }
        })
        // One label per cached block of page 1, each the block's id after the ID: prefix.
        assertEquals(study.mViewModel.getCachedBlocks(1).map { "ID:${it.id}" }, ids)
        assertEquals(listOf("ID:11", "ID:12", "ID:13"), ids)
        // Block 11's bbox [40, 60, 560, 120] on the 600x800 page, fitted into the view.
        val s = minOf(box.width / 600f, box.height / 800f)
        assertArrayEquals(floatArrayOf(40 * s, 60 * s, 560 * s, 120 * s), rects[0].run { floatArrayOf(left, top, right, bottom) }, 0.01f)
    }
}
