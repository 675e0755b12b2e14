/*
 * A single JUnit test that goes through the whole app against a local StudyServer, landscape at
 * 1280×800 with native graphics so that screenshots show real pixels. The steps run in a fixed
 * chain: welcome, main, the study screen for textbook 1, then handwriting, notes, the contents
 * drawer and crop. Each step receives the activity the step before it left open.
 */
package com.xh.aistudy.start

import android.webkit.WebView
import com.xh.aistudy.R
import com.xh.aistudy.ui.MainActivity
import com.xh.aistudy.ui.StudyAgentActivity
import com.xh.aistudy.ui.WelcomeActivity
import com.xh.aistudy.web.JsWebInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: `mvn test -Dtest=AppStart`. Runs the real app in Robolectric against the
 * stand-in server, as a user would, saving a picture of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // The try/finally stops the server even when a step throws partway through.
        val server = AppDriver.startServer()
        try {
            AppDriver.signIn()
            val welcome = AppDriver.open(WelcomeActivity::class.java).get()
            println("screen: WelcomeActivity -> ${AppDriver.screenshot(welcome, "1-welcome")}")
            // Moves the looper clock 2 s so that delayed work posted by the welcome screen runs.
            // The next line expects that work to have started MainActivity, and the `!!` fails the
            // run if nothing was started.
            AppDriver.idleFor(2000)
            val main = AppDriver.openNext(welcome)!!.get() as MainActivity
            val webView = main.findViewById<WebView>(R.id.webView)
            println("screen: MainActivity, shelf page ${shadowOf(webView).lastLoadedUrl} -> ${AppDriver.screenshot(main, "2-main")}")

            // The shelf page picks the stand-in server's textbook through the "webView" bridge.
            val bridge = shadowOf(webView).getJavascriptInterface("webView") as JsWebInterface
            // Called directly on the Kotlin object with textbook id 1 and its title, in the place
            // of the page's JavaScript.
            bridge.navigateToDetail(1, "平面几何初步")
            val study = AppDriver.openNext(main)!!.get() as StudyAgentActivity
            // The study screen is only inspected after its page list has been filled.
            AppDriver.waitUntil { study.mAdapter.data.isNotEmpty() }
            // The condition is never true, so this always waits the full 3 s of real time before
            // the screenshot.
            AppDriver.waitUntil(3000) { false }
            println("screen: StudyAgentActivity, ${study.mAdapter.data.size} pages, at page ${study.getCurrentPageIndex()} -> " +
                AppDriver.screenshot(study, "3-study"))
            startHandwriting(study)
            // From this point on, the reopened activity is the one in use, because the first study
            // screen has been finished.
            val reopened = StartNotes.writeSaveAndReopen(study)
            readingSteps(reopened)
            startCrop(reopened)
        } finally {
            server.stop()
        }
    }
}
