package com.xh.aistudy.web

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface

import com.tencent.matrix.trace.core.AppMethodBeat
import com.xh.common.manager.UserManager

/**
 * JavaScript接口类，用于在WebView中提供原生方法
 */
class JsWebInterface(
    private val context: Context,
    private val onNavigateToDetail: ((textbookId: Int, textbookName: String) -> Unit)? = null,
    private val onLocatePage: ((page: Int) -> Unit)? = null,
    private val getCurrentPage: (() -> Int)? = null,
    private val fullScreen: (() -> Unit)? = null,
    private val webFullScreen: (() -> Unit)? = null,
    private val webRecoverScreen: (() -> Unit)? = null
) {

    init {
        AppMethodBeat.i(739)
        AppMethodBeat.o(739)
    }
    
    /**
     * 当用户选择书籍后，跳转至新页面并通知该书籍的id和书名
     */
    @JavascriptInterface
    fun navigateToDetail(textbookId: Int, textbookName: String) {
        // The WebView calls these methods on its JavaBridge thread, not the main thread. Callbacks
        // that touch views must post to the main thread themselves.
        AppMethodBeat.i(746)
        Log.d("JsWebInterface", "navigateToDetail: textbookId=$textbookId, textbookName=$textbookName")
        // Every callback is optional. Without one, the JavaScript call only logs.
        onNavigateToDetail?.invoke(textbookId, textbookName)
        AppMethodBeat.o(746)
    }
    
    /**
     * 返回用户ID
     */
    @JavascriptInterface
    fun getUserId(): Int {
        AppMethodBeat.i(747)
        // The bridge returns an Int, so the stored user id is converted with toInt().
        val userId = UserManager.getInstance().getUserId().toInt()
        Log.d("JsWebInterface", "getUserId: $userId")
        AppMethodBeat.o(747)
        return userId
    }
    
    /**
     * 跳转至指定页码
     */
    @JavascriptInterface
    fun locatePage(page: Int) {
        AppMethodBeat.i(749)
        Log.d("JsWebInterface", "locatePage: page=$page")
        onLocatePage?.invoke(page)
        AppMethodBeat.o(749)
    }
    
    /**
     * 返回当前页码，未提供时为1
     */
    @JavascriptInterface
    fun getCurrentPage(): Int {
        AppMethodBeat.i(751)
        // Falls back to page 1 when no getCurrentPage supplier was passed in.
        val page = getCurrentPage?.invoke() ?: 1
        Log.d("JsWebInterface", "getCurrentPage: $page")
        AppMethodBeat.o(751)
        return page
    }

    /**
     * 请求全屏
     */
    @JavascriptInterface
    fun fullScreen(){
        AppMethodBeat.i(752)
        Log.d("JsWebInterface", "fullScreen")
        fullScreen?.invoke()
        AppMethodBeat.o(752)
    }

    /**
     * 进入全屏模式
     */
    @JavascriptInterface
    fun webFullScreen(){
        AppMethodBeat.i(754)
        Log.d("JsWebInterface", "webFullScreen")
        webFullScreen?.invoke()
        AppMethodBeat.o(754)
    }

    /**
     * 退出全屏
     */
    @JavascriptInterface
    fun webRecoverScreen(){
        AppMethodBeat.i(756)
        Log.d("JsWebInterface", "webRecoverScreen")
        webRecoverScreen?.invoke()
        AppMethodBeat.o(756)
    }
}
