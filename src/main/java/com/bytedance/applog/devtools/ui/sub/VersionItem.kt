/*
 * Renders one AB version as a row: a title built from its id, group state and display name, a
 * radio button that is checked when the version is in group, and its config shown either as a JSON
 * tree or as plain text. Checking the radio button reports the version's key to the optional
 * listener, and unchecking reports nothing. setEditable changes after construction whether the
 * button can be used.
 */
package com.bytedance.applog.devtools.ui.sub

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView

import com.bytedance.applog.devtools.ui.jsonviewer.JsonViewer

import core.AbVersion
import com.bytedance.applog.devtools.R

import ui.ThemeColors
import ui.VersionSelectListener

import org.json.JSONObject

@SuppressLint("ViewConstructor")
class VersionItem(context: Context, abVersion: AbVersion, editable: Boolean, listener: VersionSelectListener?): FrameLayout(context) {

    private val selectBtn: RadioButton

    init {
        View.inflate(context, R.layout.versionItem, this)

        val name: TextView = findViewById(R.id.name)
        val config: TextView = findViewById(R.id.config)
        val jsonConfigView: JsonViewer = findViewById(R.id.jsonConfig)
        selectBtn = findViewById(R.id.selectBtn)

        // For version id 123, not in group, with display name Foo, the title is "[123] Foo"; when
        // the version is in group, a bracketed marker is inserted after the id.
        name.text = "[${abVersion.versionId()}]${if (abVersion.isInGroup()) " [进组]" else ""} ${abVersion.displayName()}"
        name.setTextColor(if (abVersion.isInGroup()) ThemeColors.accentColor() else ThemeColors.mutedColor())

        // The checked state is set before the listener is attached, so setting the initial state
        // does not fire onVersionSelected.
        selectBtn.isChecked = abVersion.isInGroup()
        selectBtn.isEnabled = editable
        selectBtn.setOnCheckedChangeListener(
            VersionCheckListener(
                abVersion,
                this,
                name,
                editable,
                listener,
                jsonConfigView,
                config
            )
        )

        // Only a JSONObject goes to the JSON viewer; arrays, strings and other values are shown
        // through toString, and a null config gives empty text.
        if (abVersion.config() is JSONObject) {
            jsonConfigView.visibility = VISIBLE
            config.visibility = GONE
            jsonConfigView.setJson(abVersion.config())
        } else {
            jsonConfigView.visibility = GONE
            config.visibility = VISIBLE
            config.text = abVersion.config()?.toString() ?: ""
        }
    }

    fun setEditable(editable: Boolean) {
        selectBtn.isEnabled = editable
    }

    class VersionCheckListener(private val info: AbVersion,
                               item: VersionItem,
                               name: TextView,
                               editable: Boolean,
                               private val listener: VersionSelectListener?,
                               jsonConfigView: JsonViewer,
                               config: TextView): CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
            if (isChecked) {
                listener?.onVersionSelected(info.versionKey)
            }
        }
    }
}
