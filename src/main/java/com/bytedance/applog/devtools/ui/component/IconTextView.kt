/*
 * A compound badge made of an icon, a label and a count, configured from XML attributes and later
 * driven by setNum and hide.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bytedance.applog.devtools.R

class IconTextView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    val icon: ImageView
    val text: TextView
    val num: TextView

    init {
        View.inflate(context, R.layout.view_icon_text, this)
        icon = findViewById(R.id.icon)
        text = findViewById(R.id.text)
        num = findViewById<TextView>(R.id.num)

        // The icon and the count are applied only when their attributes are present; otherwise the
        // count keeps the layout's own visibility. The count color falls back to dark gray when
        // numColor is absent, and the typed array is recycled after use.
        context.obtainStyledAttributes(attrs, R.styleable.AppLogDevTools).let {
            it.getString(R.styleable.AppLogDevTools_textValue)?.let { value -> text.text = value }
            if (it.getString(R.styleable.AppLogDevTools_iconSrc) != null) {
                icon.setImageDrawable(it.getDrawable(R.styleable.AppLogDevTools_iconSrc))
            }
            if (it.getString(R.styleable.AppLogDevTools_numValue) != null) {
                num.text = it.getString(R.styleable.AppLogDevTools_numValue)
                num.visibility = VISIBLE
            }
            num.setTextColor(it.getColor(R.styleable.AppLogDevTools_numColor, Color.parseColor("#333333")))
            it.recycle()
        }
    }

    /**
     * Hides the whole component, not just the count, so it takes no space in the layout.
     */
    fun hide() {
        visibility = GONE
    }

    /**
     * Sets the count and makes the whole component visible again, reversing hide; the visibility
     * of the count TextView itself is not changed here.
     */
    fun setNum(value: Int) {
        num.text = value.toString()
        visibility = View.VISIBLE
    }

    fun setText(value: String) {
        text.setText(value)
    }

    fun setTextColor(color: Int) {
        text.setTextColor(color)
    }

}
