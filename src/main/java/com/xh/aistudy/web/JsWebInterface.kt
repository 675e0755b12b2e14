/*
 * Exposes native hooks to page JavaScript through a WebView bridge: each annotated method logs its
 * call and forwards to an optional lambda supplied by the host, so the hosting screen decides what
 * navigation, paging and full-screen requests actually do. When a lambda is absent, the matching
 * void method does nothing.
 */
package com.xh.aistudy.web

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface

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

    /**
     * 当用户选择书籍后，跳转至新页面并通知该书籍的id和书名
     */
    @JavascriptInterface
    fun navigateToDetail(textbookId: Int, textbookName: String) {
        Log.d("JsWebInterface", "navigateToDetail: textbookId=$textbookId, textbookName=$textbookName")
        // WebView invokes bridge methods on its own background thread, so this lambda runs off the
        // main thread and must post any UI work itself.
        onNavigateToDetail?.invoke(textbookId, textbookName)
    }
    
    /**
     * 返回用户ID
     */
    @JavascriptInterface
    fun getUserId(): Int {
        val userId = UserManager.getInstance().getUserId().toInt()
        Log.d("JsWebInterface", "getUserId: $userId")
        return userId
    }
    
    /**
     * 跳转至指定页码
     */
    @JavascriptInterface
    fun locatePage(page: Int) {
        Log.d("JsWebInterface", "locatePage: page=$page")
        onLocatePage?.invoke(page)
    }
    
    /**
     * 返回当前页码，未提供时为1
     */
    @JavascriptInterface
    fun getCurrentPage(): Int {
        // Inside this method the name resolves to the constructor lambda, not to the method
        // itself; when no lambda was given, the page receives 1.
        val page = getCurrentPage?.invoke() ?: 1
        Log.d("JsWebInterface", "getCurrentPage: $page")
        return page
    }

    /**
     * 请求全屏
     */
    @JavascriptInterface
    fun fullScreen(){
        Log.d("JsWebInterface", "fullScreen")
        fullScreen?.invoke()
    }

    /**
     * 进入全屏模式
     */
    @JavascriptInterface
    fun webFullScreen(){
        Log.d("JsWebInterface", "webFullScreen")
        webFullScreen?.invoke()
    }

    /**
     * 退出全屏
     */
    @JavascriptInterface
    fun webRecoverScreen(){
        Log.d("JsWebInterface", "webRecoverScreen")
        webRecoverScreen?.invoke()
    }
}
