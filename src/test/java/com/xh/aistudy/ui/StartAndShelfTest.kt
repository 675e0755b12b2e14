/*
 * Checks the launcher's sign-in gate and the shelf. With no platform user, WelcomeActivity toasts
 * and finishes without starting anything. With a user, it finishes after a short delay and starts
 * MainActivity, whose web page bridge gives the user id and starts StudyAgentActivity with the
 * chosen textbook's id and name.
 */
package com.xh.aistudy.ui

import android.webkit.WebView
import android.widget.TextView
import com.xh.aistudy.R
import com.xh.aistudy.start.AppDriver
import com.xh.aistudy.web.JsWebInterface
import com.xh.platform.PlatformSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The sign-in gate on the launcher, and the textbook shelf. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class StartAndShelfTest {

    @Test
    fun withoutUserTheLauncherAsksToSignInAndCloses() {
        PlatformSignIn.signOut()
        val welcome = AppDriver.open(WelcomeActivity::class.java).get()
        assertEquals("请先登录平台", ShadowToast.getTextOfLatestToast())
        assertTrue(welcome.isFinishing)
        // Three seconds later nothing has been started, so finishing is not followed by a delayed
        // start.
        AppDriver.idleFor(3000)
        assertNull(shadowOf(welcome).nextStartedActivity)
    }

    @Test
    fun signedInUserReachesTheShelfAndOpensATextbook() {
        AppDriver.signIn()
        val welcome = AppDriver.open(WelcomeActivity::class.java).get()
        assertEquals("版本号：v1.0.3.20260717", welcome.findViewById<TextView>(R.id.tvVersion).text.toString())
        // The launcher finishes between 1900 and 2000 ms after opening.
        AppDriver.idleFor(1900)
        assertFalse(welcome.isFinishing)
        AppDriver.idleFor(100)
        assertTrue(welcome.isFinishing)
        val mainController = AppDriver.openNext(welcome)!!
        val main = mainController.get() as MainActivity

        val webView = shadowOf(main.findViewById<WebView>(R.id.webView))
        assertEquals("https://ai-contest.prod-cloud.example/#/", webView.lastLoadedUrl)
        // The bridge is registered under the name webView.
        val bridge = webView.getJavascriptInterface("webView") as JsWebInterface
        assertEquals(AppDriver.USER_ID.toInt(), bridge.getUserId())
        bridge.navigateToDetail(7, "几何")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(StudyAgentActivity::class.java.name, intent.component!!.className)
        assertEquals(7, intent.getIntExtra("textbookId", -1))
        assertEquals("几何", intent.getStringExtra("textbookName"))

        main.findViewById<android.view.View>(R.id.btn_study).performClick()
        // btn_study starts the study screen with no textbook extras.
        assertFalse(shadowOf(main).nextStartedActivity.hasExtra("textbookId"))
        // A stop and restart reloads the web page exactly once.
        mainController.pause().stop().restart().start().resume()
        assertEquals(1, webView.reloadInvocations)
    }
}
