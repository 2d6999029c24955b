package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.bytedance.applog.devtools.R.layout as LayoutIds
import com.bytedance.applog.devtools.R.styleable as ResStyleable
import com.bytedance.applog.devtools.R.id as ViewIds

class LoadingView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val container: LinearLayout
    val text: TextView

    init {
        View.inflate(context, LayoutIds.view_loading, this)
        container = findViewById(ViewIds.container)
        text = findViewById(ViewIds.text)

        // With no attrs, the layout's defaults stay as they are; the String constructor then sets
        // the text.
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(attrs, ResStyleable.AppLogDevTools)
            // The inner container is centered unless gravity is given.
            container.gravity = typedArray.getInt(ResStyleable.AppLogDevTools_android_gravity, Gravity.CENTER)
            typedArray.getText(ResStyleable.AppLogDevTools_textValue)?.let {
                text.text = it.toString()
            }
            typedArray.recycle()
        }
    }

    constructor(context: Context, text: String) : this(context, null) {
        this.text.text = text
    }

    fun setText(value: String) {
        text.text = value
    }
}
