package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import f7.DrawableIds
import f7.LayoutIds
import f7.ResStyleable
import f7.ViewIds
import j8.ActionListener

/**
 * Button whose clicks reach the listener only while it is not disabled.
 */
class CommonButton(context: Context, attributeSet: AttributeSet?) : FrameLayout(context, attributeSet) {

    private val container: View
    private val textView: TextView
    private var listener: ActionListener? = null
    private var disabled: Boolean = false

    init {
        View.inflate(context, LayoutIds.common_button, this@CommonButton)

        container = findViewById(ViewIds.container)
        textView = findViewById(ViewIds.text)
        // Without XML attributes the button starts enabled, with its layout's text and default
        // colours.
        if (attributeSet != null) {
            val styles = context.obtainStyledAttributes(attributeSet, ResStyleable.AppLogDevTools)
            textView.text = styles.getString(ResStyleable.AppLogDevTools_text) ?: ""
            // This runs before buttonBackground is read, so a custom background overrides the
            // drawable set here.
            setDisabled(styles.getBoolean(ResStyleable.AppLogDevTools_disabled, false))

            val bg = styles.getDrawable(ResStyleable.AppLogDevTools_buttonBackground)
            if (bg != null) {
                container.background = bg
            }
            val textColor = styles.getColor(ResStyleable.AppLogDevTools_buttonTextColor, Color.WHITE)
            textView.setTextColor(textColor)

            styles.recycle()
        }

        // The view still takes the click while disabled; only the callback is suppressed.
        setOnClickListener {
            if (!disabled) {
                listener?.onClick()
            }
        }
    }

    fun setDisabled(disabled: Boolean) {
        this.disabled = disabled
        // Changing the state replaces any custom background with the default enabled or disabled
        // drawable.
        container.background = context.resources.getDrawable(if (disabled) DrawableIds.button_bg_disabled else DrawableIds.button_bg)
    }

    fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    /**
     * Replaces any listener set earlier.
     */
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
