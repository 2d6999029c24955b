/*
 * An empty-state view that shows either a text message or a LoadingView in the same place.
 * showLoading and showText switch between them by toggling the visibility of both children.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.applog.devtools.R

class PlaceholderView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var tip: String = ""
    lateinit var placeholderText: TextView
    lateinit var loadingView: LoadingView

    init {
        View.inflate(context, R.layout.view_placeholder, this)
        placeholderText = findViewById(R.id.placeholderText)
        loadingView = findViewById(R.id.placeholderLoading)
        if (tip.isNotEmpty()) {
            placeholderText.text = tip
        }
    }

    /**
     * Constructor for use from code: it runs the primary init with null attributes, then sets the
     * text, which defaults to the class's built-in empty-content message.
     */
    constructor(context: Context, tip: String = "暂无内容") : this(context, null) {
        placeholderText.text = tip
        this.tip = tip
    }

    /**
     * A null text keeps whatever caption the loading view already has.
     */
    fun showLoading(text: String?) {
        loadingView.visibility = VISIBLE
        placeholderText.visibility = GONE
        text?.let {
            loadingView.setText(it)
        }
    }

    /**
     * The color defaults to gray and is reset on every call, so a custom color from an earlier
     * call does not carry over.
     */
    fun showText(txt: String, textColor: Int = Color.parseColor("#86909C")) {
        loadingView.visibility = GONE
        placeholderText.visibility = VISIBLE
        placeholderText.setTextColor(textColor)
        placeholderText.text = txt
    }
}
