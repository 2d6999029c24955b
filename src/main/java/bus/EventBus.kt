package bus

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

/** Takes one event of the SDK: its topic and its data (with the "appId" it belongs to). */
fun interface EventHandler {
    fun onEvent(topic: String, data: JSONObject)
}

/**
 * Hands each published event to the handlers subscribed to its topic, then to every listener in
 * [ListenerRegistry]. Events published off the main thread are handed on from the main thread,
 * where the handlers update the screens' sources.
 */
class EventBus private constructor() {
    private val handlers = ConcurrentHashMap<String, MutableSet<EventHandler>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun subscribe(topic: String, handler: EventHandler) {
        handlers.getOrPut(topic) { CopyOnWriteArraySet() }.add(handler)
    }

    fun subscribers(topic: String): Set<EventHandler> = handlers[topic].orEmpty()

    /** Drops every subscription, as before the tool was turned on. */
    fun clear() {
        handlers.clear()
    }

    fun publish(topic: String, data: JSONObject) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { publish(topic, data) }
            return
        }
        handlers[topic]?.forEach { it.onEvent(topic, data) }
        ListenerRegistry.listeners.forEach { it.onEvent(topic, data) }
    }

    companion object {
        private val instance = EventBus()

        @JvmStatic
        fun getInstance(): EventBus = instance
    }
}
