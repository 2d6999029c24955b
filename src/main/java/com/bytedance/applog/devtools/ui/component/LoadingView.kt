/*
 * A loading indicator with a caption whose gravity and text come either from XML or, through the
 * secondary constructor, from code.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.bytedance.applog.devtools.R

class LoadingView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val container: LinearLayout
    val text: TextView

    init {
        View.inflate(context, R.layout.view_loading, this)
        container = findViewById(R.id.container)
        text = findViewById(R.id.text)

        // Skipped when the view is built from code with null attributes, so the layout's own
        // gravity stays. In XML, a missing android:gravity defaults to centered.
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AppLogDevTools)
            container.gravity = typedArray.getInt(R.styleable.AppLogDevTools_android_gravity, Gravity.CENTER)
            typedArray.getText(R.styleable.AppLogDevTools_textValue)?.let {
                text.text = it.toString()
            }
            typedArray.recycle()
        }
    }

    /**
     * Runs the primary constructor with null attributes first, so the given text replaces the
     * layout's default caption.
     */
    constructor(context: Context, text: String) : this(context, null) {
        this.text.text = text
    }

    fun setText(value: String) {
        text.text = value
    }
}
