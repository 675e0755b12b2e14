/*
 * Hosts a WebView that loads the contest home page and opens StudyAgentActivity in two ways: from
 * a debounced button, or when the page's script calls the injected bridge with a textbook id and
 * name. The bridge is registered before loadUrl, so the first loaded page can already see it. The
 * page is reloaded each time the activity restarts.
 */
package com.xh.aistudy.ui

import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import com.xh.aistudy.R
import com.xh.aistudy.web.JsWebInterface
import com.xh.common.app.AppConfig
import com.xh.common.base.BaseVM
import com.xh.common.base.BaseVmActivity
import com.xh.common.utils.ClickUtils

class MainActivity : BaseVmActivity<BaseVM>() {
    private val btnStudy by lazy { findViewById<Button>(R.id.btn_study) }
    private val webView by lazy { findViewById<WebView>(R.id.webView) }

    override fun getLayoutResId(): Int {
        return R.layout.activity_main
    }

    override fun initView() {
        initJsWebInterface()
        webView.loadUrl("${AppConfig.getAIContestBaseUrl()}/#/")
        btnStudy.setOnClickListener { v ->
            // 500ms 内防重复点击
            if (ClickUtils.canClick(v, ClickUtils.DEFAULT_DEBOUNCE_DELAY)) {
                startActivity(Intent(this, StudyAgentActivity::class.java))
            }
        }
    }

    private fun initJsWebInterface() {
        // The callback receives the textbook id and name and forwards them as extras under the
        // keys "textbookId" and "textbookName", which the study screen reads.
        val jsInterface = JsWebInterface(this, { textbookId, textbookName ->
            // 处理回调：携带课本参数跳转学习页面
            val intent = Intent(this@MainActivity, StudyAgentActivity::class.java)
            intent.putExtra("textbookId", textbookId)
            intent.putExtra("textbookName", textbookName)
            startActivity(intent)
        })
        // 将 JsWebInterface 注入到 WebView 中
        webView.addJavascriptInterface(jsInterface, "webView")
    }

    override fun onRestart() {
        super.onRestart()
        // Refreshes the page whenever the user comes back to this screen, for example after
        // leaving the study screen.
        webView.reload()
    }
}
