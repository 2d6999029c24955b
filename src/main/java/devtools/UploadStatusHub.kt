package devtools

import androidx.lifecycle.MutableLiveData

/**
 * Which apps had events received and cached (their app ids), and each app's last upload result
 * ("S:appId" or "F:appId").
 */
class UploadStatusHub private constructor() {
    val customUploadSource = MutableLiveData<List<String>>()
    val cacheStatusSource = MutableLiveData<List<String>>()
    val sendStatusSource = MutableLiveData<List<String>>()

    fun received(appId: String) {
        customUploadSource.value = customUploadSource.value.orEmpty() - appId + appId
    }

    fun cached(appId: String) {
        cacheStatusSource.value = cacheStatusSource.value.orEmpty() - appId + appId
    }

    fun sent(appId: String, success: Boolean) {
        sendStatusSource.value = sendStatusSource.value.orEmpty() - "S:$appId" - "F:$appId" +
            ((if (success) "S:" else "F:") + appId)
    }

    companion object {
        private val instance = UploadStatusHub()

        @JvmStatic
        fun getInstance(): UploadStatusHub = instance
    }
}
