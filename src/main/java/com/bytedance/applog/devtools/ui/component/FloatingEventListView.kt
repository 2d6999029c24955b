/*
 * Floating list of tracked events, visible only when the event list mode setting is 1. Events go
 * straight to the adapter, alignment switches the list between the start and end edges, and a
 * global layout listener reports height changes to a single registered callback so a host can
 * react to the list's size.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.view.Gravity
import android.view.View
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import core.EventItem
import com.bytedance.applog.devtools.R
import core.Settings
import widget.EventAdapter

internal class FloatingEventListView(context: Context) : RelativeLayout(context) {
    private val adapter = EventAdapter()
    private val rootLayout: RelativeLayout
    private val listView: RecyclerView
    private var heightChangeListener: ValueCallback<Int>? = null
    /**
     * Last height reported; because it starts at 0, the first layout with a nonzero height
     * triggers the callback.
     */
    private var lastHeight = 0

    init {
        rootLayout = inflate(context, R.layout.floating_event_list, this) as RelativeLayout
        listView = rootLayout.findViewById(R.id.list)
        listView.adapter = adapter
        listView.layoutManager = LinearLayoutManager(context)
        updateVisibility()
        listView.viewTreeObserver.addOnGlobalLayoutListener {
            if (lastHeight != height) {
                lastHeight = height
                heightChangeListener?.onReceiveValue(height)
            }
        }
    }

    fun updateVisibility() {
        // Reads the setting only when called, so it must be called again after the mode changes.
        visibility = if (Settings.eventListMode == 1) View.VISIBLE else View.GONE
    }

    fun setAlign(isLeft: Boolean) {
        adapter.setAlign(isLeft)
        val params = FrameLayout.LayoutParams(listView.layoutParams)
        params.gravity = if (isLeft) {
            Gravity.START
        } else {
            Gravity.END
        }
        rootLayout.layoutParams = params
    }

    fun setData(es: List<EventItem>) {
        adapter.setData(es)
    }

    fun setOnHeightChangeListener(cb: ValueCallback<Int>) {
        heightChangeListener = cb
    }

}
