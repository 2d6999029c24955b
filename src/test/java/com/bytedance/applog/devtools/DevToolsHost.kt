package com.bytedance.applog.devtools

import android.net.Uri
import bus.EventBus
import bus.ListenerRegistry
import com.bytedance.applog.devtools.provider.AppLifeCycleProvider
import core.DevToolsConfig
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import sdk.DevToolsBridge

/** Starts the DevTools as the app does (its provider, then init) and plays the SDK through the bridge. */
object DevToolsHost {
    /** Robolectric creates a manifest provider, with the Application as its context, once resolved. */
    fun createProvider() {
        RuntimeEnvironment.getApplication().contentResolver
            .query(Uri.parse("content://com.calvono.pixverse.applog.devtools.lifecycle"), null, null, null, null)
    }

    fun start() {
        createProvider()
        AppLifeCycleProvider.init()
    }

    /** The SDK reports [topic] for [appId] with [data] (pairs of a JSON object). */
    fun sdk(topic: String, appId: String, vararg data: Pair<String, Any?>) =
        DevToolsBridge.send("applog_$topic", appId, JSONObject(mapOf(*data)))

    /** Undoes what start() set in the static state this JVM keeps between tests. */
    fun stop() {
        AppLifeCycleProvider.initialized = false
        DevToolsConfig.enabled = 0
        DevToolsBridge.setEnabled(false)
        EventBus.getInstance().clear()
        ListenerRegistry.listeners.clear()
    }
}
