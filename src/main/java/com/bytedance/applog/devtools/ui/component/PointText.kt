/*
 * A label with a colored dot beside it; the text comes from the textValue attribute or from
 * setText.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.applog.devtools.R

class PointText(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    val text: TextView
    val point: View

    init {
        View.inflate(context, R.layout.view_point_text, this)
        text = findViewById(R.id.text)
        point = findViewById(R.id.point)

        context.obtainStyledAttributes(attrs, R.styleable.AppLogDevTools).let {
            // A missing attribute gives an empty label.
            text.text = it.getString(R.styleable.AppLogDevTools_textValue) ?: ""
            it.recycle()
        }
    }

    fun setText(txt: String) {
        text.text = txt
    }

    fun setPointColor(color: Int) {
        // Recolors the dot only when its background is a GradientDrawable; with any other
        // background, or none, the call has no effect.
        point.background?.let {
            if (it is GradientDrawable) {
                it.setColor(color)
            }
        }
    }

    fun setTextColor(color: Int) {
        text.setTextColor(color)
    }
}
