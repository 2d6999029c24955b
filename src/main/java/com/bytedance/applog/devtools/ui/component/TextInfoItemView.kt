/*
 * Shows a label and a text value in a row inflated from a layout, with a button that copies the
 * shown text to the clipboard. The text comes from the constructor, from setText, or from an
 * observer given to bindSource, which is registered only while the view is attached to a window.
 */
package com.bytedance.applog.devtools.ui.component

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import core.ClipboardUtils
import com.bytedance.applog.devtools.R

@SuppressLint("ViewConstructor")
class TextInfoItemView<T>(context: Context,
                          labelValue: String,
                          textValue: String = ""): FrameLayout(context) {

    private var source: LiveData<T>? = null
    private var observer: Observer<T>? = null

    private var labelTv: TextView
    private var textTv: TextView

    var currentText: String? = null

    init {
        View.inflate(context, R.layout.textInfoItem, this)

        labelTv = findViewById(R.id.label)
        labelTv.text = labelValue

        textTv = findViewById(R.id.text)
        setText(textValue)

        // The copy button copies the text shown at the time of the click, the textValue passed at
        // construction or what setText showed later.
        findViewById<ImageView>(R.id.copyBtn).setOnClickListener(CopyClickListener(context, { currentText ?: "" }, labelValue))
    }

    /**
     * Only stores the pair; observation starts at the next onAttachedToWindow, so binding a view
     * that is already attached has no effect until it is reattached.
     */
    fun bindSource(source: LiveData<T>?, observer: Observer<T>) {
        this.source = source
        this.observer = observer
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // observeForever is not tied to a lifecycle owner, so the matching removeObserver in
        // onDetachedFromWindow is what stops source from holding this observer after the view
        // leaves the window.
        observer?.let { source?.observeForever(it) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        observer?.let { source?.removeObserver(it) }
    }

    fun setText(text: String) {
        this.currentText = text
        textTv.text = text
    }

    class CopyClickListener(private val context: Context,
                            private val text: () -> String,
                            private val label: String): View.OnClickListener {
        override fun onClick(v: View?) {
            // The third argument is the label followed by a fixed suffix.
            ClipboardUtils.copyToClipboard(context, text(), "${label}已复制")
        }
    }
}
