/*
 * Wraps an inflated layout as a button whose text, colours, background and disabled state come
 * from layout attributes or from setters. A click anywhere on the view reaches the stored
 * ActionListener only while the button is enabled. The lambda overload wraps its block in a
 * BlockListener, so both setters fill the same field.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.applog.devtools.R
import j8.ActionListener

class CommonButton(context: Context, attributeSet: AttributeSet?) : FrameLayout(context, attributeSet) {

    private val container: View
    private val textView: TextView
    private var listener: ActionListener? = null
    private var disabled: Boolean = false

    init {
        View.inflate(context, R.layout.common_button, this@CommonButton)

        container = findViewById(R.id.container)
        textView = findViewById(R.id.text)
        // When built from code with no attributes, the button keeps the layout's own text and
        // colours and starts enabled.
        if (attributeSet != null) {
            val styles = context.obtainStyledAttributes(attributeSet, R.styleable.AppLogDevTools)
            textView.text = styles.getString(R.styleable.AppLogDevTools_text) ?: ""
            // setDisabled runs before the buttonBackground check, so a custom background from the
            // layout wins at first. Any later setDisabled call swaps it back to button_bg or
            // button_bg_disabled.
            setDisabled(styles.getBoolean(R.styleable.AppLogDevTools_disabled, false))

            val bg = styles.getDrawable(R.styleable.AppLogDevTools_buttonBackground)
            if (bg != null) {
                container.background = bg
            }
            textView.setTextColor(styles.getColor(R.styleable.AppLogDevTools_buttonTextColor, Color.WHITE))

            styles.recycle()
        }

        setOnClickListener {
            // A disabled button still receives the click and drops it; before a listener is set, a
            // click does nothing.
            if (!disabled) {
                listener?.onClick()
            }
        }
    }

    fun setDisabled(disabled: Boolean) {
        this.disabled = disabled
        container.background = context.resources.getDrawable(if (disabled) R.drawable.button_bg_disabled else R.drawable.button_bg)
    }

    fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    fun setListener(block: () -> Unit) {
        listener = BlockListener(block)
    }

    fun setText(text: String) {
        textView.text = text
    }

    class BlockListener(private val block: () -> Unit) : ActionListener {
        override fun onClick() {
            block()
        }
    }
}
