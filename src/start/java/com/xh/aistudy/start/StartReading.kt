/*
 * Opens the contents drawer, taps a chapter and checks that the page list scrolled to it. slide()
 * advances the looper clock and calls computeScroll until the drawer reaches the wanted state, and
 * the scroll is awaited with settle in the same way. A drawer left open by the notes step is
 * closed first, and the drawer is closed again at the end.
 */
package com.xh.aistudy.start

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.xh.aistudy.R
import com.xh.aistudy.ui.StudyAgentActivity

/**
 * The contents drawer on the open study screen, as a user would use it: opens it, taps a level-2
 * chapter (the first one starting after the page in view), prints the page the pages scrolled to
 * and saves a picture (target/screens/5-contents.png). Leaves the drawer open.
 */
fun readingSteps(study: StudyAgentActivity) {
    val drawer = study.findViewById<DrawerLayout>(R.id.drawerLayout)
    val panel = study.findViewById<View>(R.id.llDrawer)
    // The drawer slides on drawn frames; computeScroll moves it on where no frame is drawn.
    fun slide(open: Boolean) = AppDriver.settle(3000) { drawer.computeScroll(); drawer.isDrawerOpen(panel) == open }
    // 目录 toggles the drawer: one left open (the notes) is closed first, as a user would.
    if (drawer.isDrawerOpen(panel)) {
        study.findViewById<View>(R.id.tvCloseDrawer).performClick()
        slide(false)
    }
    study.findViewById<View>(R.id.tvToc).performClick()
    slide(true)
    val toc = study.mTocAdapter.data
    println("contents: " + toc.joinToString(" | ") { "${it.level} ${it.chapter.title} p${it.chapter.startPageIndex}" })

    val from = study.getCurrentPageIndex()
    // Chooses the first level-2 chapter starting after the current page, otherwise the first
    // level-2 chapter at all. With the page at 3 and level-2 chapters starting at 2, 5 and 9, it
    // picks 5. With none at level 2, both lookups give -1 and toc[row] throws.
    val row = toc.indexOfFirst { it.level == 2 && it.chapter.startPageIndex > from }.takeIf { it >= 0 }
        ?: toc.indexOfFirst { it.level == 2 }
    val chapter = toc[row].chapter
    // The row must be laid out in the drawer's list for its view holder to exist.
    study.findViewById<RecyclerView>(R.id.rvToc).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
    // Waits until the current page equals the chapter's start page.
    AppDriver.settle(3000) { study.getCurrentPageIndex() == chapter.startPageIndex }
    println("contents: tapped ${chapter.title} (starts on page ${chapter.startPageIndex}) at page $from -> " +
        "scrolled to page ${study.getCurrentPageIndex()}, row ${study.mTocAdapter.selectedPosition} marked -> " +
        AppDriver.screenshot(study, "5-contents"))
    Thread.sleep(600) // the close button's debounce counts real time
    study.findViewById<View>(R.id.tvCloseDrawer).performClick()
    slide(false)
}
