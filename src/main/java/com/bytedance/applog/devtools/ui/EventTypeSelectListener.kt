/*
 * Stores the picked event type label's code on the obtained hub, then refreshes that hub.
 */
package com.bytedance.applog.devtools.ui

import f7.UploadStatusHub

class EventTypeSelectListener : Function1<String, Unit> {
    override fun invoke(item: String) {
        val hub = UploadStatusHub.instance.obtain()
        // Unknown labels store -1.
        hub.eventType = EventFragment.lookups.typeCodes()[item] ?: -1
        hub.refresh()
    }

    companion object {
        val instance = EventTypeSelectListener()
    }
}
