/*
 * Stores the picked category label's code on the hub that obtain() returns, then refreshes that
 * hub.
 */
package com.bytedance.applog.devtools.ui

import f7.UploadStatusHub

class EventCategorySelectListener: Function1<String, Unit> {
    override fun invoke(item: String) {
        val hub = UploadStatusHub.instance.obtain()
        // Unknown labels store -1.
        hub.categoryType = EventFragment.lookups.categoryCodes()[item] ?: -1
        hub.refresh()
    }

    companion object {
        val instance = EventCategorySelectListener()
    }
}
