/*
 * Tests WebViewActivity under Robolectric by opening it with or without a "url" extra and reading
 * its views by child position. `parts` returns the title bar, the loading bar and the WebView, so
 * both tests depend on that child order. Robolectric's WebView loads no page, so the first test
 * calls the WebView's client callbacks itself. It then checks the loading bar and title, and
 * drives the Back and Close buttons against a history it pushes. The second test checks that no
 * URL is loaded when the extra is absent.
 */
package com.bytedance.applog.devtools

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.bytedance.applog.devtools.ui.activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * Builds the intent that the activity reads; `setup()` runs the activity through create, start
     * and resume before it is returned.
     */
    private fun open(url: String?): WebViewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
        // A null url leaves the extra out entirely rather than storing a null value.
        url?.let { intent.putExtra("url", it) }
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    /** Title bar (Back, title, Close), loading bar, page. */
    private fun WebViewActivity.parts(): Triple<ViewGroup, ProgressBar, WebView> {
        // Child 0 of the content frame is the activity's root view; the bar, the loading bar and
        // the WebView must stay at children 0, 1 and 2 or the casts fail.
        val root = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return Triple(root.getChildAt(0) as ViewGroup, root.getChildAt(1) as ProgressBar, root.getChildAt(2) as WebView)
    }

    @Test
    fun loadsTheUrlUnderTheTitleBarBackStepsBackCloseFinishes() {
        val activity = open("https://example.com/a")
        val (bar, loading, web) = activity.parts()
        assertEquals("https://example.com/a", shadowOf(web).lastLoadedUrl)
        // Page start must show the loading bar; these callbacks are invoked by hand because
        // Robolectric fires none of them itself.
        shadowOf(web).webViewClient.onPageStarted(web, "https://example.com/a", null)
        assertEquals(View.VISIBLE, loading.visibility)
        shadowOf(web).webChromeClient.onReceivedTitle(web, "Page A")
        // Progress 100 counts as done: the bar goes GONE and the received title lands in the bar's
        // child 1.
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        assertEquals("Page A", (bar.getChildAt(1) as TextView).text.toString())
        assertEquals(View.GONE, loading.visibility)

        // The page went on from a to b (the WebView's history, as Robolectric keeps it).
        shadowOf(web).pushEntryToHistory("https://example.com/a")
        shadowOf(web).pushEntryToHistory("https://example.com/b")
        // With a and b in history, Back (bar child 0) steps the WebView back once to a and leaves
        // the activity open.
        bar.getChildAt(0).performClick()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals("https://example.com/a", web.url)
        assertFalse(activity.isFinishing)
        // Close is bar child 2 and finishes the activity whatever the history holds.
        bar.getChildAt(2).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutTheUrlExtraNothingLoads() {
        val (_, _, web) = open(null).parts()
        // Without the extra, loadUrl is never called, so the shadow has no last URL.
        assertNull(shadowOf(web).lastLoadedUrl)
    }
}
