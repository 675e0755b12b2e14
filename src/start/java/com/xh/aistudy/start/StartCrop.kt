/*
 * Runs crop-and-ask-AI, then crop-and-simulation, on an already open study screen. Both rounds use
 * dragOverBlock22, which turns block 22's page-unit box into overlay pixels and replays a drag
 * over it. Each outcome is checked with waitUntil, and a miss prints the latest toast instead of
 * failing, so the rest of the start can still run. The crop button taps are spaced 500 ms apart on
 * the looper clock.
 */
package com.xh.aistudy.start

import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.PopupWindow
import com.xh.aistudy.R
import com.xh.aistudy.ui.StudyAgentActivity
import com.xh.aistudy.ui.dialog.SimulationDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Crop and ask AI, then the simulation, on the open study screen, as a user would: the crop
 * button, a drag over block 22 on page 2, the popup, "问AI" (the crop is uploaded and the AI page
 * opens beside the pages), then crop mode again and "仿真动画" (the simulation file is downloaded
 * and shown). Prints what happens and saves pictures under target/screens. Leaves crop mode off,
 * the AI page open.
 */
fun startCrop(study: StudyAgentActivity) {
    // Page 2 must be bound on screen before the drag; dragOverBlock22 looks up its view holder.
    study.scrollToPage(2)
    AppDriver.idle()
    study.ivCrop.performClick()
    // Turning crop mode on loads page 2's blocks; the drag needs block 22 from that cache.
    AppDriver.waitUntil { study.mViewModel.getCachedBlocks(2).isNotEmpty() }
    println("crop mode ${study.isCropMode}: page 2 blocks ${study.mViewModel.getCachedBlocks(2).map { it.id }}")

    var popup = dragOverBlock22(study)
    println("crop popup: 问AI, 仿真动画 ${if (popup.simulation().visibility == View.VISIBLE) "shown" else "hidden"} -> " +
        AppDriver.screenshot(study, "8-crop-selection") + ", " + AppDriver.screenshot(popup.contentView.rootView, "8-crop-popup"))
    popup.contentView.findViewById<View>(R.id.tvAskAi).performClick()
    val ai = shadowOf(study.aiWebView)
    // waitUntil gives up after 10 s. The else branch then reports the toast instead of failing.
    if (AppDriver.waitUntil { ai.lastLoadedUrl != null }) {
        // Prints the decoded image_url query value. If that parameter is missing, substringAfter
        // yields the whole URL.
        println("ask AI: uploaded ${Uri.decode(ai.lastLoadedUrl.substringAfter("image_url="))}")
        println("ask AI: the AI page got ${ai.lastLoadedUrl} -> ${AppDriver.screenshot(study, "8-ask-ai")}")
    } else {
        println("ask AI: no AI page (toast: ${ShadowToast.getTextOfLatestToast()})")
    }

    AppDriver.idleFor(500) // the crop button ignores a second tap within 500 ms
    // Asking the AI leaves crop mode, so this tap turns it on again for the second selection.
    study.ivCrop.performClick()
    popup = dragOverBlock22(study)
    popup.simulation().performClick()
    val fm = study.supportFragmentManager
    if (AppDriver.waitUntil { fm.fragments.any { it is SimulationDialog } }) {
        // single() throws if more than one SimulationDialog is attached.
        val dialog = fm.fragments.filterIsInstance<SimulationDialog>().single()
        AppDriver.idle()
        // The dialog has its own window, separate from the activity's, so both the WebView lookup
        // and the picture use that window's decor view.
        val window = dialog.dialog!!.window!!.decorView
        println("simulation: shows ${shadowOf(window.findViewById<WebView>(R.id.webView)).lastLoadedUrl} -> " +
            AppDriver.screenshot(window, "9-simulation"))
        dialog.dismiss()
    } else {
        println("simulation: no dialog (toast: ${ShadowToast.getTextOfLatestToast()})")
    }
    // The same gap as before, ahead of the tap that turns crop mode off.
    AppDriver.idleFor(500)
    study.ivCrop.performClick()
    AppDriver.idle()
}

/** Drags on the crop overlay across the middle of block 22's box on page 2; the popup shown. */
private fun dragOverBlock22(study: StudyAgentActivity): PopupWindow {
    // The adapter position of page 2. If no item has that page, this is -1, and the `!!` on the
    // next line throws.
    val position = study.mAdapter.data.indexOfFirst { it.pageIndex == 2 }
    val item = study.rvPages.findViewHolderForAdapterPosition(position)!!.itemView
    // View pixels per page unit: an image 900 px wide on a page 600 units wide gives 1.5.
    val scale = item.findViewById<View>(R.id.ivPageImage).width / study.mAdapter.data[position].width.toFloat()
    // The box is read as [left, top, right, bottom] in page units.
    val box = study.mViewModel.getCachedBlocks(2).first { it.id == 22 }.bboxJson
    val x = { u: Int -> item.left + u * scale }
    val y = { u: Int -> item.top + u * scale }
    val now = SystemClock.uptimeMillis()
    // Insetting 60 units horizontally and 10 vertically keeps the drag inside the box. For [40,
    // 170, 560, 260] it runs from (100, 180) to (500, 250), which at scale 1.5 is item.left + 150,
    // item.top + 270 to item.left + 750, item.top + 375.
    listOf(
        MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x(box[0] + 60), y(box[1] + 10), 0),
        MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x(box[2] - 60), y(box[3] - 10), 0),
        MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, x(box[2] - 60), y(box[3] - 10), 0)
    ).forEach { study.cropOverlay.dispatchTouchEvent(it) }
    AppDriver.idle()
    // This is the last popup shown anywhere in the application, not necessarily one this drag
    // opened.
    return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
}

private fun PopupWindow.simulation() = contentView.findViewById<View>(R.id.tvSimulateAnimation)

