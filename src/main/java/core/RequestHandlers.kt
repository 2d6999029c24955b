package core

import bus.EventHandler
import devtools.NetworkRecordHub
import org.json.JSONObject

/** The handlers of the SDK's request topics (below) feed NetworkRecordHub. */
class RequestMonitor {
    companion object
}

/** data: "url". */
object RequestBeginHandler : EventHandler {
    override fun onEvent(topic: String, data: JSONObject) {
        NetworkRecordHub.getInstance().begin(data.optString("appId"), data.optString("url"))
    }
}

/** data: "url", "code" (the HTTP status) and, on failure, "errorMessage". */
object RequestEndHandler : EventHandler {
    override fun onEvent(topic: String, data: JSONObject) {
        NetworkRecordHub.getInstance().end(
            data.optString("appId"),
            data.optString("url"),
            data.optInt("code"),
            if (data.isNull("errorMessage")) null else data.optString("errorMessage")
        )
    }
}
