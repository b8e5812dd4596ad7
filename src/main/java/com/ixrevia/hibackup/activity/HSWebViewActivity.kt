/*
 * Shows a web page in a WebView, with a loading view and a failure view shown in its place. The
 * page comes from the "url" extra, defaulting to PRIVACY_POLICY, and the heading from the "title"
 * extra. WebViewClient callbacks call loadStart, loadFinish and loadFail, which switch between the
 * three views. These share the isFinish flag, so each load starts once and ends once. Retry
 * reloads, the back key walks back through the page history, and onDestroy detaches and destroys
 * the WebView.
 */
package com.ixrevia.hibackup.activity

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.KeyBoardListener
import com.ixrevia.hibackup.utils.ToolUtils
import com.socks.library.KLog
import kotlinx.android.synthetic.main.activity_webview.*

/**
 *@class：网页展示页
 */
class HSWebViewActivity : BaseActivity() {
    // True while no load is running. loadStart acts only when it is true, and loadFinish and
    // loadFail act only when it is false. Repeated callbacks within one load therefore do not
    // restart the animation, and a loadFinish after loadFail leaves the failure view in place.
    private var isFinish = true
    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        KeyBoardListener.assistActivity(this)
        initBaseActivity()
        val title = intent.getStringExtra("title")
        setCenterTitle(title ?: getString(R.string.privacy_policy))
        initWebView()
        // loadStart shows the loading view at once; the call from onPageStarted that follows
        // reload then does nothing.
        tvFailRetry.setOnClickListener {
            loadStart()
            webview.reload()
        }
    }

    private fun initWebView() {
        url = intent.getStringExtra("url") ?: PRIVACY_POLICY
        if (!url!!.startsWith("http")) {
            url = "https://" + url
        }
        webview.settings.javaScriptEnabled = true
        //设置 缓存模式
        webview.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // 关闭 Application Caches 功能
        webview.settings.setAppCacheEnabled(false)
        webview.settings.pluginState = WebSettings.PluginState.ON
        webview.settings.mediaPlaybackRequiresUserGesture = false//多媒体
        webview.isHorizontalScrollBarEnabled = false//水平不显示
        //设置 WebView 支持混合模式，即https中包含http请求
        webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        //启用DomStorage,是localstorage的基础
        webview.settings.domStorageEnabled = true

        // 允许WebView加载本地file文件
        webview.settings.allowFileAccess = true
        webview.settings.allowFileAccessFromFileURLs = true
        webview.settings.allowUniversalAccessFromFileURLs = true
        //设置 UserAgent
        webview.settings.userAgentString = "User-Agent:Android"
        webview.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                loadStart()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // After a failed load the WebView holds its own error page, so the fail view stays.
                if (rlFail.visibility != View.VISIBLE) webview.visibility = View.VISIBLE
                loadFinish()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                KLog.d("HSWebViewActivity", "shouldOverrideUrlLoading = $request")
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                KLog.d("HSWebViewActivity", "onReceivedError = $error")
                //断网或者网络超时
                if (request!!.isForMainFrame) {
                    loadFail()
                }
            }

            // The older four-argument callback only logs and never switches views.
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                KLog.d("HSWebViewActivity", "onReceivedError = $errorCode")
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                //这个方法在6.0才出现
                //返回值是http或者https的响应
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                //默认的处理方式：取消加载，WebView变成空白页
                super.onReceivedSslError(view, handler, error)
            }
        }
        KLog.d("ptr", "url = $url")
        webview.loadUrl(url!!)
    }

    fun loadStart() {
        if (isFinish) {
            isFinish = false
            webview.visibility = View.GONE
            rlFail.visibility = View.GONE
            rlLoading.visibility = View.VISIBLE
            Glide.with(this)
                .load(R.mipmap.loading)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(ivLoading)
        }
    }
    fun loadFail() {
        if (!isFinish) {
            isFinish = true
            webview.visibility = View.GONE
            rlFail.visibility = View.VISIBLE
            rlLoading.visibility = View.GONE
            // Clears the loading animation from the image view.
            ivLoading.setImageResource(0)
            // Chooses the failure message: the network tip when ToolUtils reports no connection,
            // otherwise the general failure tip.
            if (!ToolUtils.isConnectNetwork(this)) {
                rlFailTip.visibility = View.GONE
                rlNetworkFailTip.visibility = View.VISIBLE
            } else {
                rlFailTip.visibility = View.VISIBLE
                rlNetworkFailTip.visibility = View.GONE
            }

        }
    }

    fun loadFinish() {
        if (!isFinish) {
            isFinish = true
            webview.visibility = View.VISIBLE
            rlFail.visibility = View.GONE
            rlLoading.visibility = View.GONE
            ivLoading.setImageResource(0)
        }
    }

    // The back key steps through the page history first. It falls through to the default key
    // handling only when no earlier page exists, whereas the top-bar button closes at once.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webview.canGoBack()) {
                webViewGoBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onTopBarClickLeft() {
        finish()
    }

    /**
     * 网页回退到上一页
     */
    private fun webViewGoBack() {
        webview.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webview.goBack()
    }

    // The WebView is removed from its parent before it is stopped and destroyed, because a WebView
    // should not be destroyed while still attached. super.onDestroy runs after that.
    override fun onDestroy() {
        if (webview != null) {
            val parent: ViewParent = webview.parent
            (parent as ViewGroup).removeView(webview)
            webview.stopLoading()
            webview.settings.javaScriptEnabled = false
            webview.clearHistory()
            webview.clearView()
            webview.removeAllViews()
            webview.destroy()
        }
        super.onDestroy()
    }


    // PRIVACY_POLICY, USER_PROTOCOL, THIRD_INFO and ICP are the pages AboutUsActivity opens.
    // PRIVACY_POLICY is also used when no url extra is given.
    companion object {
        const val PRIVACY_POLICY_TEST = "https://testoss.backup-vendor.example/app/static/HiBackupPolicy/privacyPolicy.html"
        const val USER_PROTOCOL_TEST = "https://testoss.backup-vendor.example/app/static/HiBackupPolicy/servicePolicy.html"
        const val THIRD_INFO_TEST = "https://testoss.backup-vendor.example/app/static/HiBackupPolicy/thirdList.html"

        const val PRIVACY_POLICY = "https://cloud.backup-vendor.example/app/static/HiBackupPolicy/privacyPolicy.html"
        const val USER_PROTOCOL = "https://cloud.backup-vendor.example/app/static/HiBackupPolicy/servicePolicy.html"
        const val THIRD_INFO = "https://cloud.backup-vendor.example/app/static/HiBackupPolicy/thirdList.html"
        const val ICP = "https://beian.miit.gov.cn"
    }
}
