package i8

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

/** Shows the loading bar while a page loads and its title once loaded. */
class WebClient(private val loadingBar: ProgressBar, private val titleView: TextView) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        loadingBar.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String?) {
        loadingBar.visibility = View.GONE
        view.title?.let { titleView.text = it }
    }
}

/** Moves the loading bar with the page's progress, hiding it at 100, and shows the page title. */
class ChromeClient(private val loadingBar: ProgressBar, private val titleView: TextView) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        loadingBar.progress = newProgress
        loadingBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        titleView.text = title
    }
}
