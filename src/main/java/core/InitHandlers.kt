package core

import bus.EventHandler
import devtools.AppContext
import devtools.AppLogRegistry
import org.json.JSONObject

/** The handlers of the SDK's init and config topics (below) feed each app's status sources. */
class InitEventMonitor {
    companion object
}

private fun appOf(data: JSONObject): AppContext = AppLogRegistry.getAppContext(data.optString("appId"))

object InitBeginHandler : EventHandler {
    override fun onEvent(topic: String, data: JSONObject) {
        AppLogRegistry.addAppId(data.optString("appId"))
        appOf(data).statusSource.value = "正在初始化..."
    }
}

/** data: "version" (the SDK's version JSON) and "channel". */
object InitEndHandler : EventHandler {
    override fun onEvent(topic: String, data: JSONObject) {
        val app = appOf(data)
        app.versionSource.value = data.optJSONObject("version") ?: JSONObject()
        app.channelSource.value = data.optString("channel")
        app.statusSource.value = "已初始化"
    }
}

object StartEndHandler : EventHandler {
    override fun onEvent(topic: String, data: JSONObject) {
        appOf(data).statusSource.value = "已启动"
    }
}

/** data: "settings", the settings JSON the server sent. */
object RemoteSettingsHandler : EventHandler {
    override fun onEvent(topic: String, data: JSONObject) {
        appOf(data).settingsSource.value = data.optJSONObject("settings") ?: JSONObject()
    }
}

/** Merges every value of the event but "appId" into the app's version JSON. */
abstract class VersionMergeHandler : EventHandler {
    override fun onEvent(topic: String, data: JSONObject) {
        val app = appOf(data)
        val version = JSONObject(app.version.toString())
        for (key in data.keys()) {
            if (key != "appId") version.put(key, data.get(key))
        }
        app.versionSource.value = version
    }
}

object DeviceRegisterEndHandler : VersionMergeHandler()
object LocalDidLoadHandler : VersionMergeHandler()
object UpdateConfigHandler : VersionMergeHandler()
object ServerTimeSyncHandler : VersionMergeHandler()
object SetAbConfigHandler : VersionMergeHandler()
object PriorityConfigHandler : VersionMergeHandler()
object SamplingConfigHandler : VersionMergeHandler()
object ForwardConfigHandler : VersionMergeHandler()
object SetHeaderHandler : VersionMergeHandler()
