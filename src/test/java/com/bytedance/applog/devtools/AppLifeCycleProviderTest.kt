/*
 * Checks when the lifecycle provider subscribes the DevTools handlers to the twenty SDK topics. It
 * does so at creation when the stored devtools_enabled flag is 1, and otherwise only after init.
 * DevToolsHost creates the provider the way the platform would and clears the bus and the flags
 * after each test.
 */
package com.bytedance.applog.devtools

import android.content.Context
import bus.EventBus
import com.bytedance.applog.devtools.provider.AppLifeCycleProvider
import core.CodeStore
import core.LogRepository
import devtools.AppLogRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLifeCycleProviderTest {
    private val topics = listOf("init_begin", "init_end", "start_end", "device_register_end", "local_did_load",
        "update_config", "server_time_sync", "set_abconfig", "remote_settings", "priority_config",
        "sampling_config", "forward_config", "set_header", "event_receive", "event_realtime_eid",
        "event_save_db", "event_pack", "event_upload_eid", "do_request_begin", "do_request_end")
        .map { "applog_$it" }
    /**
     * The shared preferences from which the provider reads its flag and code.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("applog_devtools", Context.MODE_PRIVATE)

    @After
    fun tearDown() = DevToolsHost.stop()

    @Test
    fun storedFlagSubscribesEveryHandlerAndEnablesTheBridge() {
        prefs.edit().putInt("devtools_enabled", 1).putString("_shenon_code", "c-1").commit()
        DevToolsHost.createProvider()

        topics.forEach { assertEquals(it, 1, EventBus.getInstance().subscribers(it).size) }
        assertEquals("c-1", CodeStore.code)
        // With the handlers in place, init_begin for p1 sets its status text and is logged under
        // p1.
        DevToolsHost.sdk("init_begin", "p1")
        assertEquals("正在初始化...", AppLogRegistry.getAppContext("p1").statusSource.value)
        // The repository lists what was recorded for p1 once it is pointed at p1 and reloaded.
        LogRepository.getInstance().appId = "p1"
        LogRepository.getInstance().reload()
        assertEquals(listOf("applog_init_begin"), LogRepository.getInstance().logs.value!!.map { it.topic })
    }

    @Test
    fun otherwiseNothingIsSubscribedUntilInit() {
        // No context: nothing is set up, and the provider still counts as created.
        assertTrue(AppLifeCycleProvider().onCreate())
        // A flag of 2 does not enable it.
        prefs.edit().putInt("devtools_enabled", 2).commit()
        DevToolsHost.createProvider()
        assertFalse(AppLifeCycleProvider.initialized)
        topics.forEach { assertTrue(it, EventBus.getInstance().subscribers(it).isEmpty()) }
        // Without subscribers this report sets nothing, so it is sent again after init.
        DevToolsHost.sdk("init_begin", "p2")
        assertNull(AppLogRegistry.getAppContext("p2").statusSource.value)

        AppLifeCycleProvider.init()
        DevToolsHost.sdk("init_begin", "p2")
        topics.forEach { assertEquals(it, 1, EventBus.getInstance().subscribers(it).size) }
        assertEquals("正在初始化...", AppLogRegistry.getAppContext("p2").statusSource.value)
        // init stores the flag for the next start.
        assertEquals(1, prefs.getInt("devtools_enabled", 0))
    }
}
