/*
 * Checks that the console grid counts the init, config, event and network topics recorded for the
 * selected app only, and that it recounts when the selection changes.
 */
package com.bytedance.applog.devtools

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.devtools.DevToolsHost.sdk
import com.bytedance.applog.devtools.ui.ConsoleFragment
import core.AppIdSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsoleFragmentTest {
    @After
    fun tearDown() = DevToolsHost.stop()

    @Test
    fun gridShowsWhatWasRecordedForTheSelectedApp() {
        DevToolsHost.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val console = ConsoleFragment(activity, null)
        activity.setContentView(console)
        val grid = console.findViewById<RecyclerView>(R.id.grid)
        // Idles the main looper so that posted updates reach the grid before its cells are read.
        fun cells(): List<String> {
            shadowOf(Looper.getMainLooper()).idle()
            return (0 until grid.childCount).map { (grid.getChildAt(it) as TextView).text.toString() }
        }

        AppIdSource.getInstance().value = "c1"
        sdk("init_begin", "c1")
        sdk("init_end", "c1")
        sdk("event_receive", "c2")
        sdk("event_upload_eid", "c2", "success" to true)
        sdk("do_request_begin", "c2", "url" to "https://log.example.com/service/2/app_log/")
        // c1 shows its two init topics; the event, upload and request of c2 do not count here.
        assertEquals(listOf("初始化\n2", "配置\n0", "埋点事件\n0", "网络请求\n0"), cells())

        AppIdSource.getInstance().value = "c2"
        // For c2, the received and uploaded events count 2 and the begun request counts 1.
        assertEquals(listOf("初始化\n0", "配置\n0", "埋点事件\n2", "网络请求\n1"), cells())
        // set_header counts as a config topic.
        sdk("set_header", "c2", "header" to "h")
        assertEquals("配置\n1", cells()[1])
    }
}
