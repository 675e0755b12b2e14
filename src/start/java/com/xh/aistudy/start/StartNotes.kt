/*
 * Writes on the page in view, saves it, leaves the textbook and opens it again with the same
 * intent. It then checks that the writing and the note came back. The stroke string taken from the
 * handwriting view before saving is compared with the one in the reopened screen. Every wait is on
 * an observable signal: the toast count, isFinishing, a page with a noteId, or the notes adapter.
 */
package com.xh.aistudy.start

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.xh.aistudy.R
import com.xh.aistudy.ui.StudyAgentActivity
import com.zhitongyunle.xh_handwriting.HandWritingView
import org.robolectric.shadows.ShadowToast

/**
 * The notes part of the start, as a user would: writes on the page in view, saves it as a note,
 * leaves the textbook, opens it again with the same intent, and shows the writing back on its page
 * and the note in the notes drawer (target/screens/4-notes.png).
 */
object StartNotes {

    /** Takes the open study screen; returns the study screen opened again. */
    fun writeSaveAndReopen(study: StudyAgentActivity): StudyAgentActivity {
        val position = (study.rvPages.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        val pageIndex = study.mAdapter.data[position].pageIndex
        val hand = handOf(study, position)
        val now = SystemClock.uptimeMillis()
        // Nine points, x from 60 to 300 in steps of 30 and y alternating 80/160, make a zigzag in
        // the handwriting view's own coordinates, because the events go straight to that view.
        val points = (0..8).map { 60f + 30 * it to if (it % 2 == 0) 80f else 160f }
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            hand.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 16L, action, x, y, 0))
        }
        // A snapshot of the strokes, taken before saving, that is compared with the reopened page
        // below.
        val strokes = hand.strokes
        println("notes: wrote a stroke on page $pageIndex (${strokes.length} chars of strokes)")

        // Counting toasts first means the wait below is for a new toast, not for one an earlier
        // step left.
        val toasts = ShadowToast.shownToastCount()
        study.findViewById<View>(R.id.tvCropOrUpload).performClick()
        // If no toast comes within 10 s, the line after prints whatever toast was shown last.
        AppDriver.waitUntil { ShadowToast.shownToastCount() > toasts }
        println("notes: save -> ${ShadowToast.getTextOfLatestToast()}")

        study.onBackPressed()
        AppDriver.idleFor(1500) // the wait for the AI page's QA session id ends
        AppDriver.waitUntil { study.isFinishing }
        println("notes: left the textbook (finishing=${study.isFinishing})")

        // Reusing the old intent opens the same textbook in a new activity.
        val reopened = AppDriver.open(StudyAgentActivity::class.java, study.intent).get()
        // The page counts as reloaded only once it carries a noteId.
        AppDriver.waitUntil { reopened.mAdapter.data.any { it.pageIndex == pageIndex && it.noteId != null } }
        reopened.scrollToPage(pageIndex)
        AppDriver.idle()
        val page = reopened.mAdapter.data.first { it.pageIndex == pageIndex }
        // handOf needs the page's view holder bound, which is what the scroll and idle above
        // provide.
        val back = handOf(reopened, reopened.mAdapter.data.indexOf(page)).strokes
        println("notes: reopened, page $pageIndex has note ${page.noteId}; stroke back on the page: ${back == strokes}")

        reopened.findViewById<View>(R.id.tvNote).performClick()
        AppDriver.waitUntil { reopened.mNoteAdapter.data.isNotEmpty() }
        AppDriver.waitUntil(3000) { false } // page image and drawer
        AppDriver.idleFor(500)
        println("notes: notes drawer lists " + reopened.mNoteAdapter.data.map { "${it.displayContent} (${it.getSourceLabel()}, ${it.getDisplayDate()})" } +
            " -> " + AppDriver.screenshot(reopened, "4-notes"))
        // The first study screen is finishing at this point, so callers must continue with this
        // one.
        return reopened
    }

    /**
     * The `!!` throws when the position has no bound view holder, that is, when it is off screen.
     */
    private fun handOf(study: StudyAgentActivity, position: Int): HandWritingView =
        study.rvPages.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.hand_write_view)
}
