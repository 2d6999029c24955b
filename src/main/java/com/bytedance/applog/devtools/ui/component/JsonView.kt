/*
 * Wraps a JsonViewer with an operation bar holding expand/collapse, copy and close controls.
 * Content enters through setJson or displayJson, which choose between the viewer's event rendering
 * and its plain rendering. Copy reads back the viewer's original JSON, and close is handed to the
 * caller through setCloseOnClickListener.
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
import org.json.JSONArray
import org.json.JSONObject

class JsonView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    val opBar: View
    val jsonBody: View
    private val jsonContent: JsonViewer
    val expandCollapseBtn: View
    val closeBtn: View
    val copyBtn: View

    init {
        View.inflate(context, R.layout.view_json_container, this)

        opBar = findViewById(R.id.opBar)
        jsonBody = findViewById(R.id.jsonBody)
        jsonContent = findViewById(R.id.jsonContent)
        expandCollapseBtn = findViewById<View>(R.id.expandCollapseBtn).apply {
            setOnClickListener {
                // The icon is swapped to show the action the next tap will perform.
                if (jsonContent.isExpandAll()) {
                    jsonContent.collapseAll()
                    this@JsonView.findViewById<ImageView>(R.id.expandCollapseIcon).setImageResource(R.drawable.expand)
                } else {
                    jsonContent.expandAll()
                    this@JsonView.findViewById<ImageView>(R.id.expandCollapseIcon).setImageResource(R.drawable.collapse)
                }
            }
        }

        closeBtn = findViewById(R.id.closeBtn)
        copyBtn = findViewById<View>(R.id.copyBtn).apply {
            setOnClickListener { view ->
                val origin = jsonContent.originJson
                // Only object or array content is copied; for any other value held by the viewer
                // the button does nothing.
                if (origin is JSONObject || origin is JSONArray) {
                    ClassUtils.copyToClipboard(view.context, origin.toString(), "内容已复制")
                }
            }
        }
    }

    fun setCloseOnClickListener(listener: OnClickListener) {
        closeBtn.setOnClickListener(listener)
    }

    /**
     * Sets only vertical padding; left and right padding become 0.
     */
    fun setPaddingVertical(padding: Int) {
        jsonBody.setPadding(0, padding, 0, padding)
    }

    fun setJsonBackground(resId: Int) {
        jsonBody.setBackgroundResource(resId)
    }

    fun setJson(value: Any) {
        displayJson(value, asEvent = false, compactMode = false)
    }

    /**
     * asEvent takes effect only for a JSONObject; any other value, including a JSONArray, falls
     * back to plain rendering.
     */
    fun displayJson(value: Any, asEvent: Boolean, compactMode: Boolean) {
        // 显示事件日志，还是普通日志
        if (asEvent && value is JSONObject) {
            jsonContent.setEventJson(value)
        } else {
            jsonContent.setJson(value)
        }
        // Compact mode hides the bar and all three buttons, removes the viewer's start padding and
        // lets the viewer wrap its height. Nothing here shows these again, so a later call with
        // compactMode false keeps the compact look.
        if (compactMode) {
            opBar.visibility = GONE
            expandCollapseBtn.visibility = GONE
            closeBtn.visibility = GONE
            copyBtn.visibility = GONE
            jsonContent.setStartPadding(0)
            jsonContent.setWrapHeight(true)
        }
    }

}
