/*
 * Builds a screen in code that shows one web page under a custom title bar and a horizontal
 * progress bar. onCreate stacks three rows in a vertical LinearLayout: a bar with Back, a title
 * and Close, then the progress bar, then the WebView. The progress bar and title view go to both
 * the WebClient and the ChromeClient. The page address comes from the "url" intent extra and is
 * loaded last, after every view and setting is in place.
 */
package com.bytedance.applog.devtools.ui.activity

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import devtools.ClassUtils
import i8.ChromeClient
import i8.WebClient

internal class WebViewActivity : Activity() {

    private lateinit var titleTextView: TextView
    private lateinit var loadingBar: ProgressBar
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val padding = ClassUtils.dp(this, 12.0F).toInt()
        val rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        // setup title bar
        rootLayout.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(this@WebViewActivity).apply {
                text = "< Back"
                textSize = 20.0F
                setOnClickListener {
                    // webView is lateinit but is assigned later in this same onCreate, before any
                    // click can reach this listener.
                    webView.goBack()
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            titleTextView = TextView(this@WebViewActivity).apply {
                gravity = Gravity.CENTER
                textSize = 20.0F
                // single line, ellipsized at the end
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            // Width 0 with weight 1 gives the title all the space between Back and Close, so a
            // long title is cut with an ellipsis instead of pushing Close off screen.
            addView(titleTextView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            addView(TextView(this@WebViewActivity).apply {
                text = "Close"
                textSize = 20.0F
                setTextColor(Color.parseColor("#999999"))
                setOnClickListener {
                    finish()
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })

        // setup loading bar
        loadingBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The negative bottom padding, from ClassUtils.dp with -8, pulls the bar's lower edge
            // up toward the WebView.
            setPadding(0, 0, 0, ClassUtils.dp(this@WebViewActivity, -8.0F).toInt())
        }
        rootLayout.addView(loadingBar)

        // setup webView
        webView = WebView(this)
        // set properties to webView
        with(webView.settings) {
            // Pinch zoom is on while the on-screen zoom buttons stay hidden; wide viewport with
            // overview mode opens pages zoomed out to the screen width.
            setSupportZoom(true)
            builtInZoomControls = true
            useWideViewPort = true
            loadWithOverviewMode = true
            displayZoomControls = false

            defaultTextEncodingName = "UTF-8"
            javaScriptEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            domStorageEnabled = true
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        // set WebViewClient and WebChromeClient
        webView.webViewClient = WebClient(loadingBar, titleTextView)
        // Both clients share the progress bar and title view, so they can be set only after the
        // title bar and loading bar exist.
        webView.webChromeClient = ChromeClient(loadingBar, titleTextView)

        rootLayout.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        setContentView(rootLayout)

        // This call is static, so it applies to every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(true)

        // Without the extra nothing is loaded and the page stays blank.
        val url = intent.getStringExtra("url")
        if (url != null) {
            webView.loadUrl(url)
        }
    }
}
