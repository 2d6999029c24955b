package devtools

import androidx.lifecycle.MutableLiveData

/** One request of the SDK; [endTime] stays 0 until its response. */
class NetworkEvent(val appId: String, val url: String) {
    var endTime = 0L
    var code = 0
    var errorMessage: String? = null
}

/** The SDK's requests, the latest begun first. */
class NetworkRecordHub private constructor() {
    val recordSource = MutableLiveData<List<NetworkEvent>>()
    private val records = ArrayList<NetworkEvent>()

    fun begin(appId: String, url: String) {
        records.add(0, NetworkEvent(appId, url))
        recordSource.value = records.toList()
    }

    /** Completes the latest pending request of [appId] to [url] (or records it, if none began). */
    fun end(appId: String, url: String, code: Int, errorMessage: String?) {
        val event = records.firstOrNull { it.appId == appId && it.url == url && it.endTime <= 0 }
            ?: NetworkEvent(appId, url).also { records.add(0, it) }
        event.endTime = System.currentTimeMillis()
        event.code = code
        event.errorMessage = errorMessage
        recordSource.value = records.toList()
    }

    companion object {
        private val instance = NetworkRecordHub()

        @JvmStatic
        fun getInstance(): NetworkRecordHub = instance
    }
}
