/*
 * Shows one tracked event as a collapsible JSON tree, with a header of counters that come from
 * validating the event. bind stores the record and hands its JSON to the viewer. It then asks the
 * per-app EventValidator about the event name and about every key under "params". The resulting
 * tallies go into IconTextView badges, each shown with its count or hidden when the count is zero.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bytedance.applog.devtools.ui.jsonviewer.JsonViewer
import devtools.ClassUtils
import com.bytedance.applog.devtools.R
import f7.EventRecord
import f7.EventValidator
import org.json.JSONObject

class EventJsonView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    val jsonBody: View
    private val jsonContent: JsonViewer
    val paramsTotal: IconTextView
    val warnParamsTotal: IconTextView
    val newParamsTotal: IconTextView
    val lostParamsTotal: IconTextView
    val eventWarningTotal: IconTextView
    val expandCollapseBtn: View
    val closeBtn: View
    val copyBtn: View

    private var event: EventRecord? = null

    init {
        View.inflate(context, R.layout.view_event_json_container, this)

        jsonBody = findViewById(R.id.jsonBody)
        jsonContent = findViewById(R.id.jsonContent)
        paramsTotal = findViewById(R.id.paramsTotal)
        warnParamsTotal = findViewById(R.id.warnParamsTotal)
        newParamsTotal = findViewById(R.id.newParamsTotal)
        lostParamsTotal = findViewById(R.id.lostParamsTotal)
        eventWarningTotal = findViewById(R.id.eventWarningTotal)

        expandCollapseBtn = findViewById<View>(R.id.expandCollapseBtn).apply {
            setOnClickListener {
                // The icon shows what the next tap will do: after collapsing it switches to the
                // expand drawable, and after expanding it switches to the collapse drawable.
                if (jsonContent.isExpandAll()) {
                    jsonContent.collapseAll()
                    this@EventJsonView.findViewById<ImageView>(R.id.expandCollapseIcon).setImageResource(R.drawable.expand)
                } else {
                    jsonContent.expandAll()
                    this@EventJsonView.findViewById<ImageView>(R.id.expandCollapseIcon).setImageResource(R.drawable.collapse)
                }
            }
        }
        closeBtn = findViewById(R.id.closeBtn)
        copyBtn = findViewById<View>(R.id.copyBtn).apply {
            setOnClickListener { view ->
                event?.let {
                    ClassUtils.copyToClipboard(view.context, it.content, "内容已复制")
                }
            }
        }
    }

    fun bind(appId: String, event: EventRecord) {
        this.event = event
        jsonContent.setEventJson(event.json)

        val eventValidator = EventValidator.getInstance(appId)

        // 事件检测
        val warning = eventValidator.checkEvent(event.eventName)
        // Any non-empty warning counts as exactly one event warning, and a null or empty result
        // hides the badge. A later bind that finds a warning shows it again, because setNum makes
        // the view visible.
        if (warning != null && warning.isNotEmpty()) {
            eventWarningTotal.setNum(1)
        } else {
            eventWarningTotal.setVisibility(View.GONE)
        }

        // 应传属性总数
        val propertiesNotFound = eventValidator.getEventParams(event.eventName).toMutableList()
        var totalParams = 0
        var totalNewParams = 0
        var totalWarnParams = 0
        // 异常属性
        val paramsJson = event.json.optJSONObject("params") ?: JSONObject()
        paramsJson.keys().forEach { key ->
            propertiesNotFound.remove(key)
            val warning = eventValidator.checkParam(event.eventName, key, paramsJson.opt(key))
            totalParams ++
            if ("T:新增属性" == warning) {
                totalNewParams ++
            } else if (!warning.isNullOrEmpty()) {
                totalWarnParams ++
            }
        }

        // Each badge is either given its count, which also makes it visible, or hidden, so binding
        // the same view to another event resets every badge.
        if (totalParams > 0) {
            paramsTotal.setNum(totalParams)
        } else {
            paramsTotal.hide()
        }
        if (totalNewParams > 0) {
            newParamsTotal.setNum(totalNewParams)
        } else {
            newParamsTotal.hide()
        }
        if (totalWarnParams > 0) {
            warnParamsTotal.setNum(totalWarnParams)
        } else {
            warnParamsTotal.hide()
        }
        val notFound = propertiesNotFound.size
        if (notFound > 0) {
            lostParamsTotal.setNum(notFound)
        } else {
            lostParamsTotal.hide()
        }
    }

    fun setCloseOnClickListener(listener: OnClickListener) {
        closeBtn.setOnClickListener(listener)
    }

    /**
     * Sets only horizontal padding on the JSON body and clears the top and bottom to 0. This is a
     * one-argument overload, separate from View.setPadding with four arguments.
     */
    fun setPadding(padding: Int) {
        jsonBody.setPadding(padding, 0, padding, 0)
    }

}
