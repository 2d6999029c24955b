/*
 * Small rounded text label inflated from its own layout; the constructor text is applied only when
 * it is non-null, and otherwise the layout's own text stays until setText is called.
 */
package com.bytedance.applog.devtools.ui.component

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.applog.devtools.R

@SuppressLint("ViewConstructor", "Recycle")
internal class SmallRoundText(context: Context, val text: String?) : FrameLayout(context) {
    val textView: TextView

    init {
        inflate(context, R.layout.small_round_text, this)
        textView = findViewById<TextView>(R.id.text).apply {
            text?.let {
                this.text = text
            }
        }
    }

    fun setText(txt: String) {
        textView.text = txt
    }

}
