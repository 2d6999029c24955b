/*
 * Checks the status screen's rows against SDK reports for the selected app. Each test starts
 * DevTools and binds a nav item to the fragment for its error badge. It reads the rows as key to
 * value, turning the value's text colour into a prefix. The tests cover the start state, the
 * version and module rows built from the reported config, the per-path request rows, the upload
 * rows, and the rebinding that follows when another app is selected.
 */
package com.bytedance.applog.devtools

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.bytedance.applog.devtools.DevToolsHost.sdk
import com.bytedance.applog.devtools.ui.StatusFragment
import com.bytedance.applog.devtools.ui.component.NavItemView
import common.StatusRowView
import core.AppIdSource
import devtools.AkSkConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusFragmentTest {
    private lateinit var status: StatusFragment
    private lateinit var nav: NavItemView
    /**
     * Maps each row colour to a short prefix so that one string holds both the colour and the
     * text; any other colour adds no prefix.
     */
    private val marks = mapOf("#00AA2A" to "S:", "#F53F3F" to "E:", "#FF7D00" to "W:", "#C9CDD4" to "L:")
        .mapKeys { Color.parseColor(it.key) }

    @Before
    fun setUp() {
        DevToolsHost.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        status = StatusFragment(activity, null)
        nav = NavItemView(activity, null)
        status.setNavBtn(nav)
        activity.setContentView(status)
    }

    @After
    fun tearDown() = DevToolsHost.stop()

    /** The rows of a status item, each value marked with the state its colour tells. */
    private fun rows(item: Int): Map<String, String> {
        val detail = status.findViewById<View>(item).findViewById<ViewGroup>(R.id.detail)
        return (0 until detail.childCount).map { detail.getChildAt(it) }.filterIsInstance<StatusRowView>()
            .associate { it.keyView.text.toString() to (marks[it.valueView.currentTextColor] ?: "") + it.valueView.text }
    }

    /**
     * The nav item's error badge, which in these tests shows alongside request or upload errors.
     */
    private val badge get() = nav.badgeError.visibility == View.VISIBLE

    private fun request(appId: String, path: String, code: Int, error: String? = null) {
        // The ?aid=1 query shows that rows are matched by path alone.
        val url = "https://log.example.com$path?aid=1"
        sdk("do_request_begin", appId, "url" to url)
        sdk("do_request_end", appId, "url" to url, "code" to code, "errorMessage" to error)
    }

    @Test
    fun statusItemsFollowTheSdk() {
        AppIdSource.getInstance().value = "s1"
        sdk("init_begin", "s1")
        assertEquals("L:初始化中...", rows(R.id.check_init)["启动状态"])
        // init_end carries the channel and the version JSON that the version, init and module rows
        // read.
        sdk("init_end", "s1", "channel" to "gp", "version" to JSONObject(mapOf("AppLog版本号" to "6.16.3",
            "AppLog版本序号" to 61630, "服务域名配置" to "https://x.volceapplog.com", "全埋点开关" to true, "AB实验开关" to true)))
        // The plugin info class is not on the test classpath, so the plugin row reads 否.
        assertEquals(mapOf("SDK版本号" to "6.16.3", "SDK版本地区" to "国内", "SDK版本序号" to "61630", "全埋点版本" to "否",
            "集成Plugin" to "否", "DevTools版本" to "3.4.7"), rows(R.id.check_version))
        // The volceapplog domain gives 国内SaaS, and init without a start shows the start row in W.
        assertEquals(mapOf("APP ID" to "s1", "渠道" to "gp", "启动状态" to "W:已初始化，未启动", "服务环境" to "国内SaaS"),
            rows(R.id.check_init))
        sdk("remote_settings", "s1", "settings" to JSONObject(mapOf("AB实验开关" to true)))
        // 全埋点 is on locally but absent from the remote settings, and no AK and SK are set for s1,
        // hence the W function row.
        assertEquals(mapOf("全埋点开关" to "本地开启,服务关闭", "AB实验开关" to "开启", "H5打通开关" to "关闭",
            "DevTools版本" to "3.4.7", "DevTools功能" to "W:AK&SK未设置"), rows(R.id.check_module))

        sdk("start_end", "s1")
        assertEquals("S:已启动", rows(R.id.check_init)["启动状态"])
        // After start_end, the request and upload rows wait in L until something is reported.
        assertEquals(setOf("L:监听中..."), rows(R.id.check_remote).values.toSet())
        assertEquals(setOf("L:监听中..."), rows(R.id.check_upload).values.toSet())

        listOf("app_log", "log_settings", "device_register", "app_alert_check", "abtest_config")
            .forEach { request("s1", "/service/2/$it/", 200) }
        // A failing code shows as code, message in E and turns the badge on; a later 200 on the
        // same path clears both.
        request("s1", "/service/2/profile/", 503, "busy")
        assertEquals(mapOf("日志上报接口" to "S:正常", "服务配置接口" to "S:正常", "设备注册接口" to "S:正常",
            "设备激活检查接口" to "S:正常", "AB实验配置接口" to "S:正常", "用户属性接口" to "E:503, busy"),
            rows(R.id.check_remote))
        assertEquals(true, badge)
        request("s1", "/service/2/profile/", 200)
        assertEquals("S:正常", rows(R.id.check_remote)["用户属性接口"])
        assertEquals(false, badge)

        sdk("event_receive", "s1")
        sdk("event_save_db", "s1")
        // The upload rows follow each app's last upload result, so a later success replaces the
        // failure and clears the badge.
        sdk("event_upload_eid", "s1", "success" to false)
        assertEquals(mapOf("自定义埋点采集" to "S:正常", "数据本地缓存" to "S:正常", "埋点数据发送" to "E:上报失败"),
            rows(R.id.check_upload))
        assertEquals(true, badge)
        sdk("event_upload_eid", "s1", "success" to true)
        assertEquals("S:正常", rows(R.id.check_upload)["埋点数据发送"])
        assertEquals(false, badge)
    }

    @Test
    fun requestRowsTakeOnlyThisAppsLatestAnsweredRequestPerPath() {
        AppIdSource.getInstance().value = "s2"
        sdk("init_begin", "s2")
        sdk("start_end", "s2")
        // A request from another app leaves the app_log row of s2 listening.
        request("other", "/service/2/app_log/", 500)
        // Begun but not answered, so the profile row keeps waiting for a reply.
        sdk("do_request_begin", "s2", "url" to "https://log.example.com/service/2/profile/")
        // 204 passes as 正常, while 304 and 0 are errors carrying 未知异常.
        request("s2", "/service/2/log_settings/", 204)
        request("s2", "/service/2/device_register/", 304)
        request("s2", "/service/2/abtest_config/", 0)
        val remote = rows(R.id.check_remote)
        assertEquals("L:监听中...", remote["日志上报接口"])
        assertEquals("L:等待请求返回...", remote["用户属性接口"])
        assertEquals("S:正常", remote["服务配置接口"])
        assertEquals("E:304, 未知异常", remote["设备注册接口"])
        assertEquals("E:0, 未知异常", remote["AB实验配置接口"])
        assertEquals(true, badge)

        // Selecting another app rewires the screen and clears the badge until that app fails;
        // the earlier app's updates no longer reach it, though it reported its start twice.
        sdk("start_end", "s2")
        AppIdSource.getInstance().value = "s3"
        assertEquals(false, badge)
        sdk("init_begin", "s3")
        assertEquals("s3", rows(R.id.check_init)["APP ID"])
        sdk("init_end", "s2")
        request("s2", "/service/2/app_log/", 500)
        assertEquals("s3", rows(R.id.check_init)["APP ID"])
        assertEquals(false, badge)
    }

    @Test
    fun versionAndModuleRulesFollowTheReportedConfig() {
        AppIdSource.getInstance().value = "s4"
        // With AK and SK set for s4, the DevTools function row is left out.
        AkSkConfig.instance["s4"] = "ak" to "sk"
        // Keys with a space after AppLog are read as well, here with the overseas region.
        sdk("init_end", "s4", "version" to JSONObject(mapOf("AppLog 版本号" to "6.1", "AppLog 版本地区" to "海外",
            "服务域名配置" to "https://log.snssdk.com", "全埋点开关" to true, "H5打通开关" to true)))
        // This JSON has no version serial, and the serial and plugin rows from the first test are
        // absent.
        assertEquals(mapOf("SDK版本号" to "6.1", "SDK版本地区" to "海外", "全埋点版本" to "否", "DevTools版本" to "3.4.7"),
            rows(R.id.check_version))
        // The log.snssdk.com domain maps to 海外SaaS.
        assertEquals("海外SaaS", rows(R.id.check_init)["服务环境"])
        sdk("remote_settings", "s4", "settings" to JSONObject(mapOf("全埋点开关" to true)))
        // 全埋点 on in the settings while the version is not a 全埋点 one gives a W warning.
        assertEquals(mapOf("全埋点开关" to "W:开启但非全埋点版本", "AB实验开关" to "关闭", "H5打通开关" to "开启",
            "DevTools版本" to "3.4.7"), rows(R.id.check_module))
        // The other config topics merge into the version JSON.
        sdk("update_config", "s4", "服务域名配置" to "https://applog.internal")
        // With the merged domain, the environment reads 私有化 after start_end.
        sdk("start_end", "s4")
        assertEquals("私有化", rows(R.id.check_init)["服务环境"])
        // AkSkConfig is one map for the whole process, so the keys for s4 are removed before later
        // tests.
        AkSkConfig.instance.remove("s4")
    }
}
