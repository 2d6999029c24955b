/*
 * Shows a short text label on a flat background with rounded corners. The label is read from
 * layout attributes when inflated and can be changed later through three setters. The background
 * setter builds a new rounded drawable on each call.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import devtools.ClassUtils
import com.bytedance.applog.devtools.R
import j8.Colors

open class ColorTag(context: Context, attr: AttributeSet?) : FrameLayout(context, attr) {

    val textView: TextView

    init {
        View.inflate(context, R.layout.color_tag, this@ColorTag)
        textView = findViewById(R.id.text)

        val styles = context.obtainStyledAttributes(attr, R.styleable.AppLogDevTools)
        // The finally block recycles the array even if reading a value throws.
        try {
            val backgroundColor = styles.getColor(R.styleable.AppLogDevTools_tagBackgroundColor, Colors.defaultColor())
            val textColor = styles.getColor(R.styleable.AppLogDevTools_tagTextColor, Color.parseColor("#666666"))
            val text = styles.getText(R.styleable.AppLogDevTools_text)

            // Without tagBackgroundColor the tag uses Colors.defaultColor(), and without
            // tagTextColor it uses grey #666666; the text is set only when given.
            setBackground(backgroundColor)
            setTextColor(textColor)
            if (text != null) {
                setText(text.toString())
            }
        } finally {
            styles.recycle()
        }
    }

    /**
     * Overloads setBackground with a colour; the inner call passes a Drawable, so it reaches the
     * platform method, not this one.
     */
    fun setBackground(color: Int) {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.setColor(color)
        gradientDrawable.cornerRadius = ClassUtils.dp(context, 2.0F)
        setBackground(gradientDrawable)
    }

    fun setText(txt: String) {
        textView.text = txt
    }

    fun setTextColor(color: Int) {
        textView.setTextColor(color)
    }
}
