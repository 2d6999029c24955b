package core

import androidx.lifecycle.MutableLiveData
import bus.EventHandler
import org.json.JSONObject

class LogEntry(val topic: String, val data: JSONObject)

/** Every event of the SDK, kept per app id; [logs] holds those of [appId] as of the last reload. */
class LogRepository private constructor() {
    var appId: String? = null
    val logs = MutableLiveData<List<LogEntry>>()
    private val records = HashMap<String, MutableList<LogEntry>>()

    fun record(appId: String, topic: String, data: JSONObject) {
        records.getOrPut(appId) { ArrayList() }.add(LogEntry(topic, data))
        if (appId == this.appId) {
            reload()
        }
    }

    fun reload() {
        logs.value = records[appId].orEmpty().toList()
    }

    companion object {
        private val instance = LogRepository()

        @JvmStatic
        fun getInstance(): LogRepository = instance
    }
}

/** Records each event published on the bus in [LogRepository] for its app id. */
class DevToolsListener : EventHandler {
    override fun onEvent(topic: String, data: JSONObject) {
        LogRepository.getInstance().record(data.optString("appId"), topic, data)
    }
}
