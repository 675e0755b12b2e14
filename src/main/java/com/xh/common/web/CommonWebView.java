/*
 * A WebView that, when inflated from a layout, turns on JavaScript and DOM storage and blocks long
 * presses, mixed content and pages with certificate errors. It follows link navigations only to
 * hosts on allowWebList. A thin horizontal ProgressBar is added as a child, kept at the top of the
 * visible area while scrolling and driven by ProgressChromeClient. Main-frame load failures hide
 * the view and show a toast, while failures of other resources only show a toast. An optional
 * WebViewLoadingDone listener is told about finished loads and main-frame errors.
 */
package com.xh.common.web;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.xh.common.R;
import com.xh.common.utils.ToastUtils;
import com.xh.xhcore.common.http.strategy.LogUtils;
import com.xh.xhcore.common.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CommonWebView extends WebView {

    private ProgressBar progressBar;
    /**
     * Optional listener; when it is null, nobody is told about completion or errors, and destroy
     * clears it.
     */
    WebViewLoadingDone webViewLoadingDone;

    public CommonWebView(Context context) {
        // This constructor adds no progress bar and applies none of the settings or clients that
        // the two-argument constructor sets up.
        super(context);
    }

    /**
     * 加载网站列表
     */
    public List<String> allowWebList = new ArrayList<String>() {{
        // Entries are bare domains; a host matches an entry when it equals it or ends with a dot
        // plus the entry, so img.aliyuncs.com matches aliyuncs.com while xaliyuncs.com does not.
        add("webhost-a.example");
        add("webhost-b.example");
        add("webhost-c.example");
        add("webhost-d.example");
        add("aliyuncs.com");
        add("webhost-e.example");
    }};

    public CommonWebView(Context context, AttributeSet attrs) {
        // Layout inflation calls this constructor, so it is the one that applies the web settings
        // and both clients.
        super(context, attrs);
        //进度条
        initProgressBar(context);
        //配置webview设置
        WebSettings settings = getSettings();
        //配置js可用
        settings.setJavaScriptEnabled(true);
        //允许文件访问,可以通过file://的形式访问
        settings.setAllowFileAccess(true);
        //文件页面中的脚本不可读取其他文件
        settings.setAllowFileAccessFromFileURLs(false);
        //文件页面中的脚本不可访问任何来源
        settings.setAllowUniversalAccessFromFileURLs(false);
        //启用宽视口并以概览模式加载
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        //打开DOM存储
        settings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 on, http sub-resources on an https page are refused.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        //屏蔽长点击
        setOnLongClickListener(view -> true);

        //配置WebChromeClient
        setWebChromeClient(new ProgressChromeClient());
        //配置WebViewClient
        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is overridden: the method always returns true, so the WebView
                // loads a URL only through the explicit loadUrl below, and a URL with no host, or
                // with a host that matches no entry, is dropped without notice.
                String host = Uri.parse(url).getHost();
                for (int i = 0; i < allowWebList.size(); i++) {
                    if (host != null && (host.equals(allowWebList.get(i)) || host.endsWith("." + allowWebList.get(i)))) {
                        view.loadUrl(url);
                    }
                }

                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load on any certificate error, with no prompt and no
                // fallback.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                LogUtils.e("onReceivedError, url = " + request.getUrl() + ", errorCode = " + error.getErrorCode() + ", description = " + error.getDescription());
                // Comparing with the current page URL separates a main-frame failure from a failed
                // image or script, and only a main-frame failure hides the view.
                if (Objects.equals(view.getUrl(), request.getUrl().toString())) {
                    onWebViewError(view);
                } else {
                    ToastUtils.showShort("部分资源加载失败");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogUtils.e("onReceivedError, failingUrl = " + failingUrl + ", errorCode = " + errorCode + ", description = " + description);
                // This older form of the callback, used before API 23, applies the same rule using
                // the failing URL string.
                if (Objects.equals(view.getUrl(), failingUrl)) {
                    onWebViewError(view);
                } else {
                    ToastUtils.showShort("部分资源加载失败");
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
    }

    public CommonWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //进度条
        initProgressBar(context);
    }

    public void setWebViewLoadingDone(WebViewLoadingDone webViewLoadingDone) {
        this.webViewLoadingDone = webViewLoadingDone;
    }

    /**
     * Hides the whole WebView, shows a network toast and then notifies the listener, if one is
     * set, through onError.
     */
    private void onWebViewError(WebView view) {
        view.setVisibility(GONE);
        ToastUtils.showShort("加载网页失败，请检查网络。");
        if (webViewLoadingDone != null) {
            webViewLoadingDone.onError();
        }
    }

    private void initProgressBar(Context context) {
        if (progressBar == null) {
            // The horizontal style gives a determinate bar that onProgressChanged can fill, and
            // the null check keeps a second call from adding another bar.
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // 3dp is converted to pixels, and the bar spans the full width at the top-left of the
            // content.
            int height = DensityUtil.dp2px(3.0f);
            progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 0, 0));
            Drawable drawable = getResources().getDrawable(R.drawable.processbar);
            progressBar.setProgressDrawable(drawable);

            addView(progressBar);
        }
    }

    @Override
    public void destroy() {
        progressBar = null;
        webViewLoadingDone = null;
        super.destroy();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (progressBar != null) {
            // The bar lives inside the scrolled content, so its x and y are set to the new scroll
            // offsets to keep it pinned at the top edge of what is on screen; the cast holds
            // because initProgressBar gave it AbsoluteLayout params.
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) progressBar.getLayoutParams();
            layoutParams.x = l;
            layoutParams.y = t;
            progressBar.setLayoutParams(layoutParams);
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }

    public class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Reaching 100 hides the bar and calls loadingDone; any lower value shows the bar
            // again if it was hidden and sets its progress, so 40 fills two fifths of the default
            // 0 to 100 range.
            if (newProgress == 100) {

                progressBar.setVisibility(GONE);
                if (webViewLoadingDone != null) {
                    webViewLoadingDone.loadingDone();
                }
            } else {

                if (progressBar.getVisibility() == GONE) {
                    progressBar.setVisibility(VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * 页面加载完成的接口回调
     */
    public interface WebViewLoadingDone {
        /**
         * Called from onProgressChanged when progress reaches 100.
         */
        void loadingDone();

        /**
         * Called after the view has been hidden because the main page failed to load.
         */
        void onError();
    }
}
