package core

import androidx.lifecycle.MutableLiveData

/** The app id whose records the DevTools screens show (devtools.AppLogRegistry.appIdSource()). */
class AppIdSource private constructor() : MutableLiveData<String>() {
    companion object {
        private val instance = AppIdSource()

        @JvmStatic
        fun getInstance(): AppIdSource = instance
    }
}
