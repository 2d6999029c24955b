package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import f7.LayoutIds
import f7.ResStyleable
import f7.ViewIds

class PointText(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    val text: TextView
    val point: View

    init {
        View.inflate(context, LayoutIds.view_point_text, this)
        text = findViewById(ViewIds.text)
        point = findViewById(ViewIds.point)

        context.obtainStyledAttributes(attrs, ResStyleable.AppLogDevTools).let {
            text.text = it.getString(ResStyleable.AppLogDevTools_textValue) ?: ""
            it.recycle()
        }
    }

    fun setText(txt: String) {
        text.text = txt
    }

    /**
     * The point is recolored only when its background is a GradientDrawable. With any other
     * background, or none, nothing changes.
     */
    fun setPointColor(color: Int) {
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
