package com.bytedance.applog.devtools.ui.component

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import core.Drawables
import core.ResourceIds
import core.ResourceLayouts
import core.Styleables
import widget.ClickListener

@SuppressLint("ViewConstructor", "Recycle", "CustomViewStyleable")
internal class SelectorButton(context: Context) : FrameLayout(context) {
    private lateinit var container: View
    private lateinit var textView: TextView
    private var listener: ClickListener? = null
    private var disabled = false
    private var attrs: AttributeSet? = null


    init {
        inflate(getContext(), ResourceLayouts.button_selector, this)
        container = findViewById(ResourceIds.container)
        textView = findViewById(ResourceIds.text)
        // The styled attributes are read only when attrs is set before this block runs.
        attrs?.run {
            context.obtainStyledAttributes(this, Styleables.AppLogDevTools).run {
                textView.text = getString(Styleables.AppLogDevTools_buttonText) ?: ""
                setDisabled(getBoolean(Styleables.AppLogDevTools_disable, false))
                recycle()
            }
        }
        // A click reaches the listener unless the button is disabled.
        setOnClickListener { if (!disabled) listener?.onClick() }
    }

    /**
     * The text and listener are applied after init, overriding anything read from attrs.
     */
    constructor(context: Context, text: String, listener: ClickListener) : this(context) {
        textView.text = text
        this.listener = listener
    }

    fun setDisabled(i: Boolean) {
        // Besides storing the flag, this method only swaps the background.
        this.disabled = i
        container.background = context.resources.getDrawable(if (this.disabled) Drawables.btn_disabled else Drawables.btn_blue)
    }

    fun setListener(l: ClickListener) {
        this.listener = l
    }

    fun setListener(block: () -> Unit) {
        // Wrapping the lambda lets it stand where a ClickListener is expected.
        this.listener = Function0Listener(block)
    }

    fun setText(t: String) {
        this.textView.text = t
    }
}
