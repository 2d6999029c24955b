package devtools

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import core.AppIdSource
import org.json.JSONObject

/** The apps the SDK reported, each with its status sources, and the selected app id. */
object AppLogRegistry {
    private val apps = HashMap<String, AppContext>()

    fun appIdSource(): LiveData<String> = AppIdSource.getInstance()

    @Synchronized
    fun getAppContext(appId: String): AppContext = apps.getOrPut(appId) { AppContext() }

    /** Registers [appId]; the first app reported is selected. */
    fun addAppId(appId: String) {
        getAppContext(appId)
        if (AppIdSource.getInstance().value == null) {
            AppIdSource.getInstance().value = appId
        }
    }
}

class AppContext {
    val versionSource = MutableLiveData<JSONObject>()
    val settingsSource = MutableLiveData<JSONObject>()
    val statusSource = MutableLiveData<String>()
    val channelSource = MutableLiveData<String>()

    val version: JSONObject get() = versionSource.value ?: JSONObject()
}
