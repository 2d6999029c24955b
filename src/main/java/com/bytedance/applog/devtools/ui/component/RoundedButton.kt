/*
 * A rounded text button whose disabled flag both swaps its background and stops clicks from
 * reaching the ActionListener. The listener can be an ActionListener or a plain lambda, which is
 * wrapped in BlockListener.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.applog.devtools.R
import j8.ActionListener

class RoundedButton(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    val container: View
    val text: TextView
    private var listener: ActionListener? = null
    private var disabled = false

    init {
        View.inflate(context, R.layout.view_rounded_button, this)

        container = findViewById(R.id.container)
        text = findViewById(R.id.text)

        // Without attributes the button keeps the layout's text and background and starts enabled.
        attrs?.let {
            context.obtainStyledAttributes(attrs, R.styleable.AppLogDevTools).let {
                text.text = it.getString(R.styleable.AppLogDevTools_textValue) ?: ""
                setDisabled(it.getBoolean(R.styleable.AppLogDevTools_disabled, false))
                it.recycle()
            }
        }

        // The flag is checked at click time, so disabling the button suppresses callbacks without
        // removing the listener.
        setOnClickListener {
            if (!disabled) {
                listener?.onAction()
            }
        }
    }

    /**
     * The background is reloaded from resources on every call so that it matches the flag.
     */
    fun setDisabled(disabled: Boolean) {
        this.disabled = disabled
        container.background = context.resources.getDrawable(if (this.disabled) R.drawable.rounded_button_disabled_bg  else R.drawable.rounded_button_bg )
    }

    fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    /**
     * Replaces any ActionListener set earlier, because the button keeps only one listener.
     */
    fun setListener(listener: () -> Unit) {
        this.listener = BlockListener(listener)
    }

    fun setText(t: String) {
        text.setText(t)
    }

    internal class BlockListener(private val block: () -> Unit): ActionListener {
        override fun onAction() {
            block()
        }

    }

}
