package bus

import java.util.concurrent.CopyOnWriteArrayList

/** Listeners that get every event published on [EventBus], whatever its topic. */
object ListenerRegistry {
    val listeners = CopyOnWriteArrayList<EventHandler>()

    fun add(listener: EventHandler) {
        listeners.add(listener)
    }
}
