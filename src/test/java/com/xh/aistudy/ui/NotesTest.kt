/*
 * Drives StudyAgentActivity for textbook 1 under Robolectric to check handwritten page notes and
 * the notes drawer. Before each test a StudyServer is started and a user is signed in. Tests build
 * the screen with open, draw on a page's HandWritingView, and press save or back through save and
 * leave. They then read what reached the server through notes, uploadedFiles and requestCount.
 * Every controller that open builds is kept in opened, so stop can destroy it before the server
 * stops. The drawer tests first create saved items over HTTP with favorite, so the drawer has rows
 * to list.
 */
package com.xh.aistudy.ui

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xh.aistudy.R
import com.xh.aistudy.start.AppDriver
import com.xh.stubserver.StudyServer
import com.zhitongyunle.xh_handwriting.HandWritingView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** The notes drawer, and handwritten page notes saved, restored and deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class NotesTest {
    private lateinit var server: StudyServer
    /**
     * Each controller built by open; stop destroys every one.
     */
    private val opened = mutableListOf<ActivityController<StudyAgentActivity>>()
    /**
     * The signed-in user's id as an Int, the key that notes() reads the server's notes under.
     */
    private val user = AppDriver.USER_ID.toInt()
    /**
     * Request path counted by the load-more test; user 1001 and textbook 1 are written in, as in
     * favorite's URL.
     */
    private val saved = "/api/v1/users/1001/textbooks/1/saved-items"

    @Before fun start() { server = AppDriver.startServer(); AppDriver.signIn() }

    // Destroyed so that no activity left in ContextManager gets a later test's messages.
    @After fun stop() { opened.forEach { it.destroy() }; server.stop() }

    /**
     * Builds the screen through create, start and resume with textbook 1's id and name as extras,
     * and records the controller. Fails unless the pages load and the first page becomes the only
     * visible one within the wait.
     */
    private fun open(): StudyAgentActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), StudyAgentActivity::class.java)
            .putExtra("textbookId", 1).putExtra("textbookName", "平面几何初步")
        val c = Robolectric.buildActivity(StudyAgentActivity::class.java, intent).setup().also { opened += it }
        val pages = c.get().rvPages.layoutManager as LinearLayoutManager
        // Until the page placeholders have their size, every page counts as visible.
        assertTrue(AppDriver.waitUntil { c.get().mAdapter.data.isNotEmpty() && pages.findLastVisibleItemPosition() == 0 })
        return c.get()
    }

    /**
     * Finds a page's handwriting view by adapter position; the holder must be laid out, so any
     * position off screen makes !! throw.
     */
    private fun StudyAgentActivity.hand(position: Int) = rvPages.findViewHolderForAdapterPosition(position)!!
        .itemView.findViewById<HandWritingView>(R.id.hand_write_view)

    /**
     * Feeds one stroke of down, move and up at y 30, with x at 20, 60 and 100 as i goes from 0 to
     * 2.
     */
    private fun HandWritingView.draw() = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
        .forEachIndexed { i, action -> dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20f + 40 * i, 30f, 0)) }

    /** Taps save after the click debounce and waits until its toast shows. */
    private fun StudyAgentActivity.save(): String {
        // Both the looper clock and the wall clock move 600 ms, so the click lands past the
        // debounce whichever clock it measures.
        AppDriver.idleFor(600)
        Thread.sleep(600)
        // Counted before the click, so the wait ends on this click's toast and not an earlier one.
        val toasts = ShadowToast.shownToastCount()
        findViewById<View>(R.id.tvCropOrUpload).performClick()
        // Its result is not asserted; if no new toast comes, the caller's text check is what
        // fails.
        AppDriver.waitUntil { ShadowToast.shownToastCount() > toasts }
        // A dialog must have been shown during the save, and it must be closed by the time the
        // toast appears.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        return ShadowToast.getTextOfLatestToast()
    }

    private fun StudyAgentActivity.leave() {
        onBackPressed()
        AppDriver.idleFor(1500) // the AI page gives no QA session id here; the wait for it ends
        // Fails unless the activity is finishing once that wait is over.
        assertTrue(AppDriver.waitUntil { isFinishing })
    }

    /**
     * Note records the server holds for this user and textbook 1, as maps keyed by names such as
     * id, page_index and note_content.
     */
    private fun notes() = server.notes(user, 1)

    /**
     * Creates a saved item for a page directly on the server with a PUT whose pagebase64 is a
     * short text, so the drawer has a row for that page. Fails unless the answer is 200.
     */
    private fun favorite(page: Int) {
        val c = URL("${server.origin()}/api/v1/users/1001/textbooks/1/pages/$page/favorite").openConnection() as HttpURLConnection
        c.requestMethod = "PUT"
        c.doOutput = true
        c.outputStream.use { it.write("{\"pagebase64\":\"p$page\"}".toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    @Test
    fun savedStrokesComeBackOnReopeningAndClearingDeletesTheNote() {
        var study = open()
        study.hand(0).draw()
        // The serialized strokes just drawn; the uploaded file, the restored item and the redrawn
        // view must all equal this text.
        val strokes = study.hand(0).strokes
        assertEquals("已保存当前页面至笔记", study.save())
        // single fails unless the save made exactly one note, stored with page_index 1 for adapter
        // position 0.
        val note = notes().single()
        assertEquals(1, note["page_index"])
        // note_content is a URL whose text is the uploaded strokes.
        assertEquals(strokes, URL(note["note_content"] as String).readText())
        // Unchanged since the save: neither the save button nor leaving uploads it again.
        assertEquals("第 1 页无更新", study.save())
        study.leave()
        // After the second save and the leave, still only the first save's file was uploaded.
        assertEquals(1, server.uploadedFiles().size)

        study = open()
        // Waits until the reopened screen has matched the server note to page 1 by id.
        assertTrue(AppDriver.waitUntil { study.mAdapter.data[0].noteId == note["id"] })
        assertEquals(strokes, study.mAdapter.data[0].rawStroke)
        assertEquals(strokes, study.hand(0).strokes)
        // The note's content was fetched exactly once for the restore.
        assertEquals(1, server.requestCount("/api/v1/users/1001/textbooks/1/notes/${note["id"]}"))

        // Saving a cleared page leaves the server with no notes.
        study.hand(0).clear()
        assertEquals("已保存当前页面至笔记", study.save())
        assertTrue(notes().isEmpty())
    }

    @Test
    fun strokesKeptAcrossScrollingAreSyncedWhenLeaving() {
        val study = open()
        study.hand(0).draw()
        val strokes = study.hand(0).strokes
        (2..5).forEach { study.scrollToPage(it); AppDriver.idle() }
        // Scrolling to pages 2 to 5 can take page 1's view off screen, but its strokes must still
        // be held in the item's strokeData.
        assertEquals(strokes, study.mAdapter.data[0].strokeData)
        study.leave()
        // Leaving uploads the kept strokes and reports one page synced.
        assertEquals("同步完成，已上传 1 页笔记", ShadowToast.getTextOfLatestToast())
        assertEquals(strokes, URL(notes().single { it["page_index"] == 1 }["note_content"] as String).readText())
    }

    @Test
    fun saveReportsUnchangedMissingIdAndFailedPages() {
        val study = open()
        // Nothing has been drawn since opening, so the save gives page 1's unchanged message.
        assertEquals("第 1 页无更新", study.save())
        // With rawStroke set to an empty JSON list, the save gives the missing-id message; the
        // expected text ends with a space and must match exactly.
        study.mAdapter.data[0].rawStroke = "[]"
        assertEquals("第 1 页无法获取笔记ID ", study.save())
        // Clearing rawStroke, drawing and then stopping the server makes the save fail, reported
        // as page 1's failed message.
        study.mAdapter.data[0].rawStroke = null
        study.hand(0).draw()
        server.stop()
        assertEquals("第 1 页保存失败", study.save())
    }

    @Test
    fun notesDrawerListsJumpsBackAndDeletes() {
        (1..5).forEach { favorite(it) }
        // Five saved items, for pages 1 to 5, exist before the screen opens.
        val study = open()
        study.findViewById<View>(R.id.tvNote).performClick()
        assertTrue(AppDriver.waitUntil { study.mNoteAdapter.data.size == 5 })
        val adapter = study.mNoteAdapter
        // Rows come newest first, page 5 down to page 1, and each row's text is built from the
        // textbook name and page number.
        assertEquals(listOf(5, 4, 3, 2, 1), adapter.data.map { it.pageId })
        assertEquals("《平面几何初步》第 5 页的阅读笔记", adapter.data[0].displayContent)
        val rows = study.findViewById<RecyclerView>(R.id.rvNotes)
        fun row(position: Int) = rows.findViewHolderForAdapterPosition(position)!!.itemView

        // Taken at the tap, so the later wait counts from it.
        val tapped = SystemClock.uptimeMillis()
        // Row 2 is page 3; jumping there shows a button back to page 1, the page that was left.
        row(2).performClick()
        AppDriver.idle()
        assertEquals(3, study.getCurrentPageIndex())
        assertEquals(View.VISIBLE, study.tvBackPage.visibility)
        assertEquals("返回第 1 页", study.tvBackPage.text.toString())
        // Counting from the tap, the button still shows at 4800 ms and has gone 300 ms later, so
        // it hides between 4800 and 5100 ms.
        AppDriver.idleFor(4800 - (SystemClock.uptimeMillis() - tapped)) // the drawer's closing moved the clock on
        assertEquals(View.VISIBLE, study.tvBackPage.visibility)
        AppDriver.idleFor(300)
        assertEquals(View.GONE, study.tvBackPage.visibility)

        // Row 4 is page 1; the back button then returns to page 3, the page before this jump, and
        // hides.
        row(4).performClick()
        AppDriver.idle()
        assertEquals(1, study.getCurrentPageIndex())
        study.tvBackPage.performClick()
        AppDriver.idle()
        assertEquals(3, study.getCurrentPageIndex())
        assertEquals(View.GONE, study.tvBackPage.visibility)

        // A long press shows row 0's delete icon.
        row(0).performLongClick()
        AppDriver.idleFor(100)
        val delete = row(0).findViewById<View>(R.id.iv_delete)
        assertEquals(View.VISIBLE, delete.visibility)
        // The page 5 item, which deletion must remove from both the list and the server.
        val first = adapter.data[0]
        delete.performClick()
        assertTrue(AppDriver.waitUntil { adapter.data.size == 4 })
        assertFalse(adapter.data.contains(first))
        assertFalse(notes().any { it["id"] == first.id })

        // With the server stopped, deleting the new first row fails with a failure toast. The
        // wait's result is not asserted; the size check is, and the list keeps its four rows.
        server.stop()
        row(0).findViewById<View>(R.id.iv_delete).performClick()
        AppDriver.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("删除笔记失败") == true }
        assertEquals(4, adapter.data.size)
    }

    @Test
    fun notesListLoadsMoreOnlyWhileThereIsMore() {
        (1..5).forEach { favorite(it) }
        val study = open()
        val vm = study.mViewModel
        study.findViewById<View>(R.id.tvNote).performClick()
        assertTrue(AppDriver.waitUntil { study.mNoteAdapter.data.size == 5 })
        assertFalse(vm.hasMoreNotes())

        // The arguments are total, current page and page size, as the comment below uses them. A
        // total of 21 against 2 pages of 10 leaves 1 more; a total of 20 leaves none.
        vm.updateNotePagination(21, 2, 10)
        assertTrue(vm.hasMoreNotes())
        vm.updateNotePagination(20, 2, 10)
        assertFalse(vm.hasMoreNotes())

        // As if the server held 15: the list's load-more asks for page 2 and appends it.
        vm.updateNotePagination(15, 1, 10)
        val requests = server.requestCount(saved)
        study.mNoteAdapter.loadMoreModule.loadMoreToLoading()
        // The page 2 request adds nothing, since the server holds only five items, and after its
        // answer hasMoreNotes is false.
        assertTrue(AppDriver.waitUntil { !vm.hasMoreNotes() })
        assertEquals(2, vm.getNoteCurrentPage())
        assertEquals(requests + 1, server.requestCount(saved))
        assertEquals(5, study.mNoteAdapter.data.size)
        // With nothing more to load, loadMoreNotes sends no request in the 300 ms that the
        // always-false wait lets pass.
        vm.loadMoreNotes(1)
        AppDriver.waitUntil(300) { false }
        assertEquals(requests + 1, server.requestCount(saved))
    }
}
