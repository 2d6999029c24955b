/*
 * Shows a status panel for the current AppLog app: five status rows start as loading, and each app
 * id the registry emits moves the panel's observers onto that app's version, settings and status
 * sources. Version changes and settings changes both feed updateSdkStatus, which merges the local
 * and server switches into the module row. Once the app's status reaches started, network records
 * and upload hub lists are watched as well, filling the remote and upload rows. Request failures
 * and failed sends set two flags, and their union drives the error badge on the nav item passed in
 * through setNavBtn.
 */
package com.bytedance.applog.devtools.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.lifecycle.Observer

import com.bytedance.applog.devtools.ui.component.NavItemView
import com.bytedance.applog.devtools.ui.component.StatusItemView

import devtools.AkSkConfig
import devtools.AppLogRegistry
import devtools.ClassUtils
import com.bytedance.applog.devtools.R
import devtools.NetworkEvent
import devtools.NetworkRecordHub
import devtools.PluginChecker
import devtools.UploadStatusHub

import java.net.URL

import org.json.JSONObject

class StatusFragment : FrameLayout {
    private val versionItem: StatusItemView
    private val initItem: StatusItemView
    private val moduleItem: StatusItemView
    private val remoteItem: StatusItemView
    private val uploadItem: StatusItemView

    /**
     * Each observer is kept so that observeAppStatus can detach it before registering a
     * replacement; null means it is not registered.
     */
    private var versionObserver: Observer<JSONObject>? = null
    private var settingsObserver: Observer<JSONObject>? = null
    private var appStatusObserver: Observer<String>? = null
    private var networkRecordObserver: Observer<List<NetworkEvent>>? = null
    private var customEventObserver: Observer<List<String>>? = null
    private var cacheStatusObserver: Observer<List<String>>? = null
    private var sendStatusObserver: Observer<List<String>>? = null

    /**
     * Set by the network and send observers; updateBadge shows the badge when either flag is true.
     */
    private var configError = false
    private var uploadError = false

    /**
     * Null until setNavBtn is called, so badge updates before then have no effect.
     */
    private var navItem: NavItemView? = null
    /** The app whose sources the observers are registered on. */
    private var observedAppId: String? = null


    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        View.inflate(context, R.layout.fragment_status, this)
        versionItem = findViewById(R.id.check_version)
        initItem = findViewById(R.id.check_init)
        moduleItem = findViewById(R.id.check_module)
        remoteItem = findViewById(R.id.check_remote)
        uploadItem = findViewById(R.id.check_upload)

        // Each placeholder stays until that row's source first reaches its observer.
        versionItem.showLoading("等待初始化...")
        initItem.showLoading("等待初始化...")
        moduleItem.showLoading("等待初始化...")
        remoteItem.showLoading("等待启动...")
        uploadItem.showLoading("等待启动...")

        // Registered for the view's lifetime and never removed; each emitted app id moves all
        // observers through observeAppStatus.
        AppLogRegistry.appIdSource().observeForever(object : Observer<String> {
            override fun onChanged(t: String) {
                observeAppStatus(t)
            }
        })
    }

    private fun observeAppStatus(appId: String) {
        navItem?.setErrorBadgeVisible(false)
        // The earlier observers are removed from the earlier app's sources.
        val previousAppId = observedAppId ?: appId
        observedAppId = appId

        // Checked once per app switch; the observers below capture the result and report whether
        // the full-tracking build is present.
        val tracker = ClassUtils.hasClass("com.bytedance.applog.tracker.Tracker");

        // 版本信息与 settings
        versionObserver?.let {
            AppLogRegistry.getAppContext(previousAppId).versionSource.removeObserver(it)
            versionObserver = null
        }
        versionObserver = object : Observer<JSONObject> {
            override fun onChanged(t: JSONObject) {
                // Looks up the key without a space first, then with a space, before falling back
                // to the default.
                val versionName = t.optString("AppLog版本号", t.optString("AppLog 版本号", "--"))
                val versionLocal = t.optString("AppLog版本地区", t.optString("AppLog 版本地区", "国内"))
                val versionCode = t.optLong("AppLog版本序号", 0)

                val details = mutableMapOf<String, String>()
                details["SDK版本号"] = versionName
                details["SDK版本地区"] = versionLocal
                // A missing or zero sequence number hides both the sequence row and the plugin
                // row.
                if (versionCode > 0) {
                    details["SDK版本序号"] = versionCode.toString()
                }
                details["全埋点版本"] = if (tracker) "是" else "否"
                if (versionCode > 0) {
                    details["集成Plugin"] = if (PluginChecker.check() == null) "否" else "是"
                }
                details["DevTools版本"] = "3.4.7"
                versionItem.showDetails(details)

                // Settings may not have arrived yet; an empty object makes every server-side
                // switch read as false.
                val settings = AppLogRegistry.getAppContext(appId).settingsSource.value ?: JSONObject()
                updateSdkStatus(appId, tracker, t, settings)
            }
        }
        AppLogRegistry.getAppContext(appId).versionSource.observeForever(versionObserver!!)

        settingsObserver?.let {
            AppLogRegistry.getAppContext(previousAppId).settingsSource.removeObserver(it)
            settingsObserver = null
        }
        settingsObserver = object : Observer<JSONObject> {
            override fun onChanged(t: JSONObject) {
                val version = AppLogRegistry.getAppContext(appId).version
                updateSdkStatus(appId, tracker, version, t)
            }
        }
        AppLogRegistry.getAppContext(appId).settingsSource.observeForever(settingsObserver!!)

        // 初始化状态实时更新，成功观察网络请求
        appStatusObserver?.let {
            AppLogRegistry.getAppContext(previousAppId).statusSource.removeObserver(it)
            appStatusObserver = null
        }
        // The network and upload observers are also dropped and nulled, so the null check in the
        // status observer registers them again for the new app once it reports started.
        networkRecordObserver?.let {  NetworkRecordHub.getInstance().recordSource.removeObserver(it); networkRecordObserver = null }
        customEventObserver?.let { UploadStatusHub.getInstance().customUploadSource.removeObserver(it); customEventObserver = null }
        cacheStatusObserver?.let { UploadStatusHub.getInstance().cacheStatusSource.removeObserver(it); cacheStatusObserver = null }
        sendStatusObserver?.let { UploadStatusHub.getInstance().sendStatusSource.removeObserver(it); sendStatusObserver = null }
        appStatusObserver = object : Observer<String> {
            override fun onChanged(t: String) {
                val initDetails = mutableMapOf<String, String>()
                initDetails["APP ID"] = appId
                val channel = AppLogRegistry.getAppContext(appId).channelSource.value
                initDetails["渠道"] = channel ?: ""

                // Known statuses gain a letter prefix (E, W, L, S) like the other detail values;
                // any other text is shown unchanged.
                val appStatus = when (t) {
                    "未初始化" -> "E:未初始化"
                    "已初始化" -> "W:已初始化，未启动"
                    "正在初始化..." -> "L:初始化中..."
                    "已启动" -> "S:已启动"
                    else -> t
                }
                initDetails["启动状态"] = appStatus

                val host = AppLogRegistry.getAppContext(appId).version.optString("服务域名配置");
                // The first matching test wins: a host containing volceapplog.com or equal to the
                // SaaS default label is domestic SaaS, a host containing snssdk.com is overseas
                // SaaS, and anything else counts as private deployment.
                val env =
                    if (host.contains("volceapplog.com") || host == "SaaS 默认") "国内SaaS"
                    else if (host.contains("snssdk.com")) "海外SaaS"
                    else "私有化"
                initDetails["服务环境"] = env

                initItem.showDetails(initDetails)

                // Registered once per app: a repeated "已启动" keeps the observers already there.
                if (t == "已启动" && networkRecordObserver == null) {
                    observeNetworkStatus(appId)
                    observeDataMonitor(appId)
                }
            }
        }
        // observeForever delivers the source's current value at once if it has one, so the rows
        // can fill without waiting for a change.
        AppLogRegistry.getAppContext(appId).statusSource.observeForever(appStatusObserver!!)
    }

    private fun observeDataMonitor(appId: String) {
        // All three observers capture this one map, so each update rewrites one row and shows the
        // other rows as last set.
        val details = mutableMapOf<String, String>()
        details["自定义埋点采集"] = "L:监听中..."
        details["数据本地缓存"] = "L:监听中..."
        details["埋点数据发送"] = "L:监听中..."
        uploadItem.showNeutralDetails(details)

        customEventObserver = object : Observer<List<String>> {
            override fun onChanged(t: List<String>) {
                // These two lists hold plain app ids; the row turns normal once this app's id
                // appears and is never set back to listening.
                if (t.contains(appId)) {
                    details["自定义埋点采集"] = "S:正常"
                    uploadItem.showDetails(details)
                }
            }
        }
        UploadStatusHub.getInstance().customUploadSource.observeForever(customEventObserver!!)

        cacheStatusObserver = object : Observer<List<String>> {
            override fun onChanged(t: List<String>) {
                if (t.contains(appId)) {
                    details["数据本地缓存"] = "S:正常"
                    uploadItem.showDetails(details)
                }
            }
        }
        UploadStatusHub.getInstance().cacheStatusSource.observeForever(cacheStatusObserver!!)

        sendStatusObserver = object : Observer<List<String>> {
            override fun onChanged(t: List<String>) {
                // Cleared on every emission, so a list without an F entry for this app removes the
                // upload cause from the badge even while the row still shows the failure.
                uploadError = false
                // Send entries carry an S: or F: prefix before the app id; when both are present,
                // the success branch wins.
                if (t.contains("S:$appId")) {
                    details["埋点数据发送"] = "S:正常"
                    uploadItem.showDetails(details)
                } else if (t.contains("F:$appId")) {
                    details["埋点数据发送"] = "E:上报失败"
                    uploadItem.showDetails(details)

                    uploadError = true
                }
                updateBadge()
            }
        }
        UploadStatusHub.getInstance().sendStatusSource.observeForever(sendStatusObserver!!)
    }

    private fun updateSdkStatus(
        appId: String,
        fullTracker: Boolean,
        version: JSONObject,
        settings: JSONObject
    ) {
        val moduleDetails = mutableMapOf<String, String>()

        // 全埋点开关 & 控制
        run {
            val local = version.optBoolean("全埋点开关", false)
            val remote = settings.optBoolean(
                "全埋点开关",
                false
            )
            // Example: local on and server off gives 本地开启,服务关闭, while matching values collapse to
            // a single 开启 or 关闭.
            val autoTrack = if (local == remote) {
                if (local) "开启" else "关闭"
            } else {
                (if (local) "本地开启," else "本地关闭,") + (if (remote) "服务开启" else "服务关闭")
            }

            // The warning appears only when both sides enable full tracking but the tracker class
            // was not found.
            val autoTrackStatus = if (!fullTracker && local && remote) {
                "W:$autoTrack" + "但非全埋点版本"
            } else autoTrack

            moduleDetails["全埋点开关"] = autoTrackStatus
        }

        // AB Test 开关 & 配置
        run {
            val local = version.optBoolean("AB实验开关", false)
            val remote =
                settings.optBoolean("AB实验开关", false)
            val abtest = if (local == remote) {
                if (local) "开启" else "关闭"
            } else {
                (if (local) "本地开启," else "本地关闭,") + (if (remote) "服务开启" else "服务关闭")
            }
            moduleDetails["AB实验开关"] = abtest
        }

        // h5 bridge 开关 & 配置
        run {
            // H5 bridging has no server-side value here, so only the local switch is shown.
            val local =
                version.optBoolean("H5打通开关", false)
            val h5bridge = if (local) "开启" else "关闭"
            moduleDetails["H5打通开关"] = h5bridge
        }

        moduleDetails["DevTools版本"] = "3.4.7"
        // The row is added only when no AK/SK entry exists for this app id.
        if (!AkSkConfig.instance.containsKey(appId)) {
            moduleDetails["DevTools功能"] = "W:AK&SK未设置"
        }

        moduleItem.showDetails(moduleDetails)
    }

    private fun updateBadge() {
        navItem?.setErrorBadgeVisible(configError || uploadError)
    }

    private fun observeNetworkStatus(appId: String) {
        // Kept across emissions, so a row keeps its last state when a later record list has no
        // matching event.
        val details = mutableMapOf<String, String>()
        details["日志上报接口"] = "L:监听中..."
        details["服务配置接口"] = "L:监听中..."
        details["设备注册接口"] = "L:监听中..."
        details["设备激活检查接口"] = "L:监听中..."
        details["AB实验配置接口"] = "L:监听中..."
        details["用户属性接口"] = "L:监听中..."
        remoteItem.showNeutralDetails(details)

        val checkApi = mutableMapOf<String, String>()
        checkApi["日志上报接口"] = "/service/2/app_log/"
        checkApi["服务配置接口"] = "/service/2/log_settings/"
        checkApi["设备注册接口"] = "/service/2/device_register/"
        checkApi["设备激活检查接口"] = "/service/2/app_alert_check/"
        checkApi["AB实验配置接口"] = "/service/2/abtest_config/"
        checkApi["用户属性接口"] = "/service/2/profile/"

        networkRecordObserver = object : Observer<List<NetworkEvent>> {
            override fun onChanged(t: List<NetworkEvent>) {
                // Recomputed from the whole list on every emission, so it reflects only the
                // requests in the current list.
                configError = false
                // 每个接口路径只统计第一条已返回的请求
                val handledUrls = mutableListOf<String>()
                for (event in t) {
                    if (event.appId != appId) continue

                    // Matching uses the exact URL path, so a path without the trailing slash
                    // matches no entry in checkApi.
                    val url = URL(event.url)

                    if (handledUrls.contains(url.path)) continue

                    for (item in checkApi) {
                        if (url.path != item.value) continue

                        if (event.endTime <= 0) { // not response
                            // A pending request does not mark its path as handled, so a later
                            // event on the same path in the list can still decide the row.
                            details[item.key] = "L:等待请求返回..."
                            continue
                        }

                        // Example: a code of 302 or 500 falls outside 200 to 299 and shows as an
                        // error with the code and the message, or with the unknown-error text when
                        // the message is null.
                        if (200 > event.code
                            || 299 < event.code) {
                            details[item.key] = "E:${event.code}, ${event.errorMessage ?: "未知异常"}"
                            configError = true
                        } else {
                            details[item.key] = "S:正常"
                        }
                        // Only events that got a response mark the path, so the first such event
                        // in list order decides each row.
                        handledUrls.add(url.path)
                    }
                }

                remoteItem.showDetails(details)
                updateBadge()
            }
        }
        NetworkRecordHub.getInstance().recordSource.observeForever(networkRecordObserver!!)
    }

    /**
     * Badge state is not applied on assignment; the badge reflects the flags from the next
     * updateBadge call on.
     */
    fun setNavBtn(navBtn: NavItemView) {
        this.navItem = navBtn
    }
}
