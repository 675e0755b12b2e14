/*
 * Full-screen dialog that shows a web page or local HTML file in a WebView, with a close button.
 * setUrl and setLocalFile always store the value. They load it at once only when the WebView
 * already exists. Otherwise initView loads the stored value after inflation. The window is resized
 * to the whole display on every start and resume, and the onDismiss callback runs after the base
 * dismissal handling.
 */
package com.xh.aistudy.ui.dialog

import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import com.xh.aistudy.R
import com.xh.android.base.BaseVmDialog
import com.xh.common.base.BaseVM

class SimulationDialog : BaseVmDialog<BaseVM>() {

    /**
     * Null before initView and again after onDestroy. Every use is null-safe, so loads requested
     * outside that span are only stored.
     */
    private var mWebView: WebView? = null

    private var mUrl: String? = null

    private var mIvClose: ImageView? = null

    var onDismiss: (() -> Unit)? = null

    override val layout: Int get() {
        return R.layout.dialog_simulation
    }

    override fun initView(view: View) {
        mWebView = view.findViewById(R.id.webView)
        mIvClose = view.findViewById(R.id.ivClose)
        setupWebView()
        mIvClose?.setOnClickListener {
            dismiss()
        }
        // Replays a URL that was set before the view existed, so callers may set it right after
        // constructing the dialog.
        mUrl?.let { url ->
            setUrl(url)
        }
    }

    override fun initConfiguration(configuration: Configuration) {
        configuration.withGravity( Gravity.CENTER)
        configuration.setDialogWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
        configuration.setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun setUrl(url: String) {
        mUrl = url
        mWebView?.let { webView ->
            if (url.startsWith("file://") || url.startsWith("/")) {
                val fullUrl = if (url.startsWith("/")) "file://$url" else url
                webView.loadUrl(fullUrl)
            } else {
                webView.loadUrl(url)
            }
        }
    }

    fun setLocalFile(filePath: String) {
        mUrl = filePath
        mWebView?.let { webView ->
            val path = if (filePath.startsWith("file://")) filePath else "file://$filePath"
            webView.loadUrl(path)
        }
    }

    /**
     * 配置WebView设置
     */
    private fun setupWebView() {
        mWebView?.apply {
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                }
            }
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
            }
        }
    }

    override fun onStart() {
        super.onStart()
        setDialogSize()
    }

    override fun onResume() {
        super.onResume()
        setDialogSize()
    }

    /**
     * Uses the display's pixel width and height, which replaces the wrap-content size requested in
     * initConfiguration.
     */
    private fun setDialogSize() {
        dialog?.window?.let { window ->
            val displayMetrics = resources.displayMetrics
            // 铺满整个屏幕
            val width = displayMetrics.widthPixels
            val height = displayMetrics.heightPixels
            window.setLayout(
                width,
                height
            )
        }
    }

    override fun onDestroy() {
        // Destroyed and then nulled before super.onDestroy. After that, setUrl or setLocalFile
        // only record the value and never touch a destroyed WebView.
        mWebView?.destroy()
        mWebView = null
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss?.invoke()
    }
}
