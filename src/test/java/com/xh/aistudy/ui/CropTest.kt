/*
 * UI tests for cropping on page 2 of textbook 1, against a local StudyServer started fresh for
 * each test. @Before opens the study screen, waits for page 1's blocks, scrolls to page 2, turns
 * crop mode on and waits for page 2's blocks. It then records the view-pixels-per-unit scale that
 * drag uses to turn page units into overlay touches. drag returns the latest popup window, and the
 * tests tap its buttons and check the AI WebView, the simulation dialog and its cache, and the
 * toasts shown on failure.
 */
package com.xh.aistudy.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.PopupWindow
import com.xh.aistudy.R
import com.xh.aistudy.start.AppDriver
import com.xh.aistudy.ui.dialog.SimulationDialog
import com.xh.aistudy.web.JsWebInterface
import com.xh.common.app.AppConfig
import com.xh.stubserver.StudyServer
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** Crop a region of page 2, ask the AI about it, open its simulation animation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropTest {
    private lateinit var server: StudyServer
    private lateinit var study: StudyAgentActivity
    private var scale = 0f // view pixels per unit of page 2 (600 wide)

    @Before
    fun openPage2InCropMode() {
        server = AppDriver.startServer()
        AppDriver.signIn()
        // Only textbookId is given; the screen loads everything else from the server.
        val intent = Intent(RuntimeEnvironment.getApplication(), StudyAgentActivity::class.java).putExtra("textbookId", 1)
        study = AppDriver.open(StudyAgentActivity::class.java, intent).get()
        // The enter answer (page 1, with its blocks) scrolls the screen: let it land first.
        AppDriver.waitUntil { study.mViewModel.getCachedBlocks(1).isNotEmpty() }
        AppDriver.idle()
        study.scrollToPage(2)
        AppDriver.idle()
        study.ivCrop.performClick()
        assertTrue(AppDriver.waitUntil { study.mViewModel.getCachedBlocks(2).isNotEmpty() })
        // Adapter position 1 is page 2. A page item 900 px wide gives a scale of 1.5.
        scale = study.rvPages.findViewHolderForAdapterPosition(1)!!.itemView.width / 600f
    }

    @After
    fun stop() = server.stop()

    /** Drags over the region of page 2 given in page units; the popup shown, if any. */
    private fun drag(l: Int, t: Int, r: Int, b: Int): PopupWindow? {
        val item = study.rvPages.findViewHolderForAdapterPosition(1)!!.itemView
        val now = SystemClock.uptimeMillis()
        // The down event is at (l, t); the move and the up are both at (r, b). All three carry the
        // same time.
        listOf(MotionEvent.ACTION_DOWN to (l to t), MotionEvent.ACTION_MOVE to (r to b), MotionEvent.ACTION_UP to (r to b))
            .forEach { (action, p) ->
                study.cropOverlay.dispatchTouchEvent(
                    MotionEvent.obtain(now, now, action, item.left + p.first * scale, item.top + p.second * scale, 0))
            }
        AppDriver.idle()
        // This is null when no popup has been shown in the test so far, which is how a rejected
        // selection shows up.
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    }

    private fun PopupWindow.tap(id: Int) = contentView.findViewById<View>(id).performClick()

    private fun PopupWindow.simulation() = contentView.findViewById<View>(R.id.tvSimulateAnimation).visibility

    @Test
    fun dragOverABlockAsksTheAiAboutTheCroppedRegion() {
        val toc = study.findViewById<View>(R.id.tvToc)
        // Crop mode shows the overlay and disables the contents button.
        assertEquals(View.VISIBLE, study.cropOverlay.visibility)
        assertFalse(toc.isEnabled)
        val popup = drag(100, 180, 300, 250)!! // inside block 22 [40, 170, 560, 260]
        assertTrue(popup.isShowing)
        // A selection over a block offers the simulation button.
        assertEquals(View.VISIBLE, popup.simulation())

        popup.tap(R.id.tvAskAi)
        val ai = shadowOf(study.aiWebView)
        assertTrue(AppDriver.waitUntil { ai.lastLoadedUrl != null })
        // Exactly one file must have been uploaded; its served URL is the image the AI page
        // receives.
        val image = "${server.origin()}/files/${server.uploadedFiles().single()}"
        assertEquals("${AppConfig.getAIContestBaseUrl()}/#/qa?textbook_id=1&page_index=2&block_ids=22&image_url=${Uri.encode(image)}",
            ai.lastLoadedUrl)
        val png = BitmapFactory.decodeStream(URL(image).openStream())
        // The crop measures (300 − 100) × (250 − 180) = 200 × 70 units. At scale 1.5 that is 300 ×
        // 105 px, allowed to be 1 px off.
        assertEquals(200 * scale, png.width.toFloat(), 1f)
        assertEquals(70 * scale, png.height.toFloat(), 1f)
        assertEquals(View.VISIBLE, study.aiWebView.visibility)
        // Asking the AI ends crop mode and enables the contents button again.
        assertFalse(study.isCropMode)
        assertTrue(toc.isEnabled)

        // The AI page's bridge.
        val bridge = ai.getJavascriptInterface("webView") as JsWebInterface
        // The bridge scrolls the pages and reports the page it is now on.
        bridge.locatePage(4)
        AppDriver.idle()
        assertEquals(4, bridge.getCurrentPage())
        val topBar = study.findViewById<View>(R.id.llTopBar)
        val pages = study.rvPages.parent as View
        // fullScreen and webFullScreen both hide the top bar and the pages; webRecoverScreen shows
        // them again.
        bridge.fullScreen()
        AppDriver.idle()
        assertEquals(View.GONE to View.GONE, topBar.visibility to pages.visibility)
        bridge.webRecoverScreen()
        AppDriver.idle()
        assertEquals(View.VISIBLE to View.VISIBLE, topBar.visibility to pages.visibility)
        bridge.webFullScreen()
        AppDriver.idle()
        assertEquals(View.GONE to View.GONE, topBar.visibility to pages.visibility)
    }

    @Test
    fun simulationIsDownloadedOnceThenShownFromTheCache() {
        // The second round must be served from the cache: the request count stays at 1 and there
        // is still one cached file.
        repeat(2) {
            drag(100, 180, 300, 250)!!.tap(R.id.tvSimulateAnimation)
            val fm = study.supportFragmentManager
            assertTrue(AppDriver.waitUntil { fm.fragments.any { it is SimulationDialog } })
            val dialog = fm.fragments.filterIsInstance<SimulationDialog>().single()
            val file = File(study.cacheDir, "simulation_cache").listFiles()!!.single()
            assertEquals("file://${file.path}", shadowOf(dialog.dialog!!.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            // The cached copy must match, byte for byte, the file the server serves from disk.
            assertEquals(File("stubs/server/data/plane_geometry/sim_001.html").readText(), file.readText())
            assertEquals(1, server.requestCount("/textbook-assets/plane_geometry/sim_001.html"))
            dialog.dismiss()
            AppDriver.idle()
        }
    }

    @Test
    fun otherSelectionsAndFailuresReachTheUser() {
        // 4 units is 6 px at scale 1.5, which is too narrow to count as a selection, so no popup
        // is shown.
        assertNull(drag(100, 400, 104, 500)) // under 10 pixels wide: no selection
        assertEquals(View.GONE, drag(100, 400, 300, 500)!!.simulation()) // no block there

        // Dragged leftwards and up over block 21, which has no 仿真 asset.
        drag(300, 130, 100, 70)!!.tap(R.id.tvSimulateAnimation)
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "没有找到可用的模拟动画" })

        // With the server stopped, the upload fails; the toast reports it and crop mode stays on.
        server.stop()
        drag(100, 400, 300, 500)!!.tap(R.id.tvAskAi)
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast().startsWith("截图上传失败") })
        assertTrue(study.isCropMode)

        Thread.sleep(600) // the crop button's debounce counts real time
        // This tap leaves crop mode: the overlay is hidden and contents is enabled again.
        study.ivCrop.performClick()
        assertEquals(View.GONE, study.cropOverlay.visibility)
        assertTrue(study.findViewById<View>(R.id.tvToc).isEnabled)
    }
}
