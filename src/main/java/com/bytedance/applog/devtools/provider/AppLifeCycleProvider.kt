/*
 * Hooks into app start-up through a content provider that serves no data: its onCreate sets up
 * preferences and the context holder, loads the config, registers activity lifecycle tracking and,
 * when the stored flag equals 1, runs the one-time init. init turns the tool on, saves the flag,
 * restores a stored code and subscribes a handler object to each named bus event. It then adds a
 * listener to the registry. A lock and a guard flag let init run its setup at most once per
 * process, whether it is called from onCreate or from other code.
 */
package com.bytedance.applog.devtools.provider

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log

import bus.EventBus
import bus.ListenerRegistry

import core.ActivityLifecycleTracker
import core.CodeStore
import core.ContextHolder
import core.DevToolsConfig
import core.DevToolsListener
import core.DeviceRegisterEndHandler
import core.EventMonitor
import core.EventPackHandler
import core.EventRealtimeEidHandler
import core.EventReceiveHandler
import core.EventSaveDbHandler
import core.EventUploadEidHandler
import core.ForwardConfigHandler
import core.InitBeginHandler
import core.InitEndHandler
import core.InitEventMonitor
import core.LocalDidLoadHandler
import core.Prefs
import core.PriorityConfigHandler
import core.RemoteSettingsHandler
import core.RequestBeginHandler
import core.RequestEndHandler
import core.RequestMonitor
import core.SamplingConfigHandler
import core.ServerTimeSyncHandler
import core.SetAbConfigHandler
import core.SetHeaderHandler
import core.StartEndHandler
import core.UpdateConfigHandler

import sdk.DevToolsBridge

class AppLifeCycleProvider : ContentProvider() {
    companion object {
        /**
         * Assigned in onCreate from the provider's context; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var application: Application
        /**
         * Set to true before any setup step, so a later call returns early even if an earlier run
         * threw partway through.
         */
        var initialized = false

        /**
         * Locks on the companion object, so concurrent callers cannot both pass the guard and
         * subscribe the handlers twice.
         */
        @Synchronized
        fun init() {
            if (initialized) {
                return
            }
            initialized = true
            // Forces the flag to 1 even when init is called directly with the config off, and
            // writes it to Prefs under "devtools_enabled".
            DevToolsConfig.enabled = 1
            Prefs.putInt("devtools_enabled", DevToolsConfig.enabled)

            DevToolsBridge.setEnabled(true)
            // Reads the saved code, with the given default used when the key is absent, and hands
            // it to CodeStore.
            CodeStore.setCode(Prefs.getString("_shenon_code", ""))
            // Touches the monitor companions so their classes are initialized before subscribing
            InitEventMonitor.Companion
            // Each subscription pairs an event name with a handler object; the guard above keeps
            // any pair from being registered twice.
            EventBus.getInstance().subscribe("applog_init_begin", InitBeginHandler)
            EventBus.getInstance().subscribe("applog_init_end", InitEndHandler)
            EventBus.getInstance().subscribe("applog_start_end", StartEndHandler)
            EventBus.getInstance().subscribe("applog_device_register_end", DeviceRegisterEndHandler)
            EventBus.getInstance().subscribe("applog_local_did_load", LocalDidLoadHandler)
            EventBus.getInstance().subscribe("applog_update_config", UpdateConfigHandler)
            EventBus.getInstance().subscribe("applog_server_time_sync", ServerTimeSyncHandler)
            EventBus.getInstance().subscribe("applog_set_abconfig", SetAbConfigHandler)
            EventBus.getInstance().subscribe("applog_remote_settings", RemoteSettingsHandler)
            EventBus.getInstance().subscribe("applog_priority_config", PriorityConfigHandler)
            EventBus.getInstance().subscribe("applog_sampling_config", SamplingConfigHandler)
            EventBus.getInstance().subscribe("applog_forward_config", ForwardConfigHandler)
            EventBus.getInstance().subscribe("applog_set_header", SetHeaderHandler)
            EventMonitor.Companion
            EventBus.getInstance().subscribe("applog_event_receive", EventReceiveHandler)
            EventBus.getInstance().subscribe("applog_event_realtime_eid", EventRealtimeEidHandler)
            EventBus.getInstance().subscribe("applog_event_save_db", EventSaveDbHandler)
            EventBus.getInstance().subscribe("applog_event_pack", EventPackHandler)
            EventBus.getInstance().subscribe("applog_event_upload_eid", EventUploadEidHandler)
            RequestMonitor.Companion
            EventBus.getInstance().subscribe("applog_do_request_begin", RequestBeginHandler)
            EventBus.getInstance().subscribe("applog_do_request_end", RequestEndHandler)
            // Added only after every bus subscription is in place.
            ListenerRegistry.add(DevToolsListener())
            Prefs.save("")
        }
    }

    override fun onCreate(): Boolean {
        Log.d("AppLogDevTools", "Provider created: " + (context != null))
        // With no context, onCreate skips all setup and still reports success, so init is not
        // reached from here.
        val providerContext = context ?: return true
        // Prefs must be initialised before init runs, because init reads from it and writes to it.
        Prefs.init(providerContext.applicationContext)
        ContextHolder.attach(providerContext.applicationContext)
        DevToolsConfig.load()
        // This cast throws ClassCastException if the provider's context is not the Application.
        application = providerContext as Application
        application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        // Only the exact value 1 starts init here; any other value leaves init for an explicit
        // call later.
        if (DevToolsConfig.enabled == 1) {
            init()
        }
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String?>?,
        selection: String?,
        selectionArgs: Array<String?>?,
        sortOrder: String?
    ): Cursor? {
        // This method, like the other data methods below, returns null or 0, so callers of this
        // provider never get or change any data.
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String?>?
    ): Int {
        return 0
    }
}
