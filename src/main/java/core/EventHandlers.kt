package core

import bus.EventHandler
import devtools.UploadStatusHub
import org.json.JSONObject

/** The handlers of the SDK's event topics (below) feed UploadStatusHub. */
class EventMonitor {
    companion object
}

object EventReceiveHandler : EventHandler {
    override fun onEvent(topic: String, data: JSONObject) {
        UploadStatusHub.getInstance().received(data.optString("appId"))
    }
}

object EventSaveDbHandler : EventHandler {
    override fun onEvent(topic: String, data: JSONObject) {
        UploadStatusHub.getInstance().cached(data.optString("appId"))
    }
}

/** Events packed for upload are read back from the local cache. */
object EventPackHandler : EventHandler {
    override fun onEvent(topic: String, data: JSONObject) {
        UploadStatusHub.getInstance().cached(data.optString("appId"))
    }
}

/** data: "success", whether the upload went through. */
object EventUploadEidHandler : EventHandler {
    override fun onEvent(topic: String, data: JSONObject) {
        UploadStatusHub.getInstance().sent(data.optString("appId"), data.optBoolean("success"))
    }
}

/** data: "success", whether the realtime upload went through. */
object EventRealtimeEidHandler : EventHandler {
    override fun onEvent(topic: String, data: JSONObject) {
        UploadStatusHub.getInstance().sent(data.optString("appId"), data.optBoolean("success"))
    }
}
