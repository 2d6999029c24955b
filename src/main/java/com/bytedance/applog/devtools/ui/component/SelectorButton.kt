/*
 * Clickable button with a text label that can be disabled, which switches it to a disabled
 * background and makes it ignore clicks. It holds one ClickListener, given by the text
 * constructor, set directly, or wrapped from a lambda through Function0Listener.
 */
package com.bytedance.applog.devtools.ui.component

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.applog.devtools.R
import widget.ClickListener

@SuppressLint("ViewConstructor", "Recycle", "CustomViewStyleable")
internal class SelectorButton(context: Context) : FrameLayout(context) {
    private lateinit var container: View
    private lateinit var textView: TextView
    private var listener: ClickListener? = null
    /**
     * Checked at click time, so toggling it takes effect without registering the click handler
     * again.
     */
    private var disabled = false
    private var attrs: AttributeSet? = null


    init {
        inflate(getContext(), R.layout.button_selector, this)
        container = findViewById(R.id.container)
        textView = findViewById(R.id.text)
        attrs?.run {
            context.obtainStyledAttributes(this, R.styleable.AppLogDevTools).run {
                textView.text = getString(R.styleable.AppLogDevTools_buttonText) ?: ""
                setDisabled(getBoolean(R.styleable.AppLogDevTools_disable, false))
                recycle()
            }
        }
        // A click reaches the listener unless the button is disabled.
        setOnClickListener { if (!disabled) listener?.onClick() }
    }

    /**
     * Runs after init, so the given text replaces any text set there.
     */
    constructor(context: Context, text: String, listener: ClickListener) : this(context) {
        textView.text = text
        this.listener = listener
    }

    fun setDisabled(disabled: Boolean) {
        this.disabled = disabled
        // The background is set again on every call, even when the flag is unchanged.
        container.background = context.resources.getDrawable(if (this.disabled) R.drawable.btn_disabled else R.drawable.btn_blue)
    }

    fun setListener(l: ClickListener) {
        this.listener = l
    }

    fun setListener(block: () -> Unit) {
        // Replaces any previously set listener, since only one is held at a time.
        this.listener = Function0Listener(block)
    }

    fun setText(t: String) {
        this.textView.text = t
    }
}
