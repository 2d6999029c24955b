/*
 * Row showing a label and a value, with the value drawn in the given color, which defaults to a
 * fixed hex color; both texts are set once at construction, since the class has no setters.
 */
package com.bytedance.applog.devtools.ui.component

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.applog.devtools.R

@SuppressLint("ViewConstructor", "Recycle")
class StatusCheckItemView(
    context: Context,
    label: String,
    text: String,
    color: Int = Color.parseColor("#1D2129")
) : FrameLayout(context) {
    init {
        inflate(context, R.layout.status_check_item, this)
        findViewById<TextView>(R.id.label).text = label
        findViewById<TextView>(R.id.text).apply {
            this.text = text
            setTextColor(color)
        }
    }

}
