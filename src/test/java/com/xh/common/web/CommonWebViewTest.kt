/*
 * Builds a CommonWebView with a null attribute set, as layout inflation calls the two-argument
 * constructor, and reaches its WebViewClient and WebChromeClient through the WebView shadow. The
 * first test checks the settings and shows that shouldOverrideUrlLoading always consumes
 * navigation and loads only allowed hosts itself. The second feeds errors through fail to compare
 * how the view reacts to a failed resource and to a failed main page. Progress is shown in the
 * ProgressBar the view holds as its first child, and outcomes reach the WebViewLoadingDone
 * listener.
 */
package com.xh.common.web

import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** CommonWebView as inflated from a layout (the two-argument constructor). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class CommonWebViewTest {
    private val web = CommonWebView(RuntimeEnvironment.getApplication(), null)
    private val client = shadowOf(web).webViewClient
    /**
     * The cast fails if the view's first child is ever something other than the ProgressBar.
     */
    private val progress = web.getChildAt(0) as ProgressBar

    /**
     * fail builds a minimal GET request and an error with a fixed code and description, then calls
     * onReceivedError the way the WebView would. mainFrame selects between the resource branch and
     * the page branch.
     */
    private fun fail(url: String, mainFrame: Boolean) = client.onReceivedError(web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }, object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    })

    @Test
    fun loadsAllowedPagesAndShowsProgress() {
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        // File pages' scripts reach no other file or origin; a secure page loads no insecure content.
        assertFalse(web.settings.allowFileAccessFromFileURLs || web.settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        // Navigation is always taken over; only allow-listed hosts are loaded.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://webhost-c.example/a"))
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/b"))
        assertEquals("https://webhost-c.example/a", shadowOf(web).lastLoadedUrl)
        // The host decides, not an allowed name elsewhere in the URL; subdomains of an allowed host load.
        client.shouldOverrideUrlLoading(web, "https://other.example/webhost-a.example?r=aliyuncs.com")
        assertEquals("https://webhost-c.example/a", shadowOf(web).lastLoadedUrl)
        client.shouldOverrideUrlLoading(web, "https://bucket.oss.aliyuncs.com/p.png")
        assertEquals("https://bucket.oss.aliyuncs.com/p.png", shadowOf(web).lastLoadedUrl)

        var done = 0
        web.setWebViewLoadingDone(object : CommonWebView.WebViewLoadingDone {
            override fun loadingDone() { done++ }
            override fun onError() {}
        })
        val chrome = shadowOf(web).webChromeClient
        // Progress 100 hides the bar and calls loadingDone once.
        chrome.onProgressChanged(web, 100)
        assertEquals(View.GONE to 1, progress.visibility to done)
        // Progress below 100 shows the bar again and sets its value, without calling loadingDone a
        // second time.
        chrome.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE to 40, progress.visibility to progress.progress)
        assertEquals(1, done)
    }

    @Test
    fun aFailedPageHidesTheViewOnceAFailedResourceOnlyTells() {
        var errors = 0
        web.setWebViewLoadingDone(object : CommonWebView.WebViewLoadingDone {
            override fun loadingDone() {}
            override fun onError() { errors++ }
        })
        web.loadUrl("https://webhost-a.example/index.html")
        fail("https://webhost-a.example/logo.png", false)
        // A failed sub-resource leaves the view visible and does not call onError; it only shows
        // one toast.
        assertEquals(View.VISIBLE to 0, web.visibility to errors)
        assertEquals("部分资源加载失败" to 1, ShadowToast.getTextOfLatestToast() to ShadowToast.shownToastCount())
        fail("https://webhost-a.example/index.html", true)
        // A failed main frame hides the view, calls onError once and shows a second toast.
        assertEquals(View.GONE to 1, web.visibility to errors)
        assertEquals("加载网页失败，请检查网络。" to 2, ShadowToast.getTextOfLatestToast() to ShadowToast.shownToastCount())
    }
}
