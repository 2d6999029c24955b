/*
 * Shows one labelled configuration entry whose value area holds plain text, a success or failure
 * check row, or an embedded JSON tree, plus a copy button. The setters switch which of the text
 * view and the check row is visible and record the shown content in value, which the copy button
 * later turns into clipboard text. The label comes from XML attributes or from the label
 * constructor, which runs after init and so replaces any styled label.
 */
package com.bytedance.applog.devtools.ui.component

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import core.ClipboardUtils
import com.bytedance.applog.devtools.R
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("ViewConstructor", "Recycle", "CustomViewStyleable")
internal class ConfigInfoItemView(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

    lateinit var itemRoot: View
    lateinit var contentLayout: LinearLayout
    lateinit var tipView: TextView
    lateinit var labelView: TextView
    lateinit var textView: TextView
    lateinit var checkLayout: RelativeLayout
    lateinit var checkIcon: ImageView
    lateinit var checkText: TextView
    private var labelText: String = ""
    /**
     * 12 dp converted to pixels for the current screen density, so a density of 3 gives 36 px;
     * used as the vertical padding of embedded JSON views.
     */
    val basePadding = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DP,
        12f,
        resources.displayMetrics
    )
    /**
     * Last content shown: a String from setText, a Boolean from setCheckState, or a JSON object or
     * array from setJson; it is copied as its toString, or as an empty string while null.
     */
    private var value: Any? = null

    init {
        itemRoot = inflate(context, R.layout.config_info_item, this)
        contentLayout = findViewById(R.id.content)
        tipView = findViewById(R.id.tip)
        labelView = findViewById(R.id.label)
        textView = findViewById(R.id.text)
        checkLayout = findViewById(R.id.check)
        checkIcon = findViewById(R.id.check_icon)
        checkText = findViewById(R.id.check_text)
        if (labelText.isEmpty()) {
            context.obtainStyledAttributes(attrs, R.styleable.AppLogDevTools).run {
                labelText = getString(R.styleable.AppLogDevTools_labelText) ?: ""
                // A configText attribute goes through setText, so the text view is shown and value
                // is set for copying.
                getString(R.styleable.AppLogDevTools_configText)?.let(this@ConfigInfoItemView::setText)
                recycle()
            }
        }
        labelView.text = labelText
        findViewById<ImageView>(R.id.copy_btn).setOnClickListener {
            ClipboardUtils.copyText(context, value?.toString() ?: "", labelText + "已复制")
        }
    }

    constructor(context: Context, labelValue: String) : this(context, null) {
        labelText = labelValue
        labelView.text = labelValue
    }

    fun setText(s: String) {
        textView.text = s
        textView.visibility = View.VISIBLE
        checkLayout.visibility = View.GONE
        value = s
    }

    fun setBackgroundDrawable(resId: Int) {
        contentLayout.background = (contentLayout.resources.getDrawable(resId))
    }

    fun setCheckState(isSuccess: Boolean, checkMessage: String) {
        checkLayout.visibility = View.VISIBLE
        textView.visibility = View.GONE
        checkText.setTextColor(Color.parseColor(if (isSuccess) "#00B42A" else "#F53F3F"))
        checkText.text = checkMessage
        checkIcon.setImageResource(if (isSuccess) R.drawable.check_success else R.drawable.check_fail)
        value = isSuccess
    }

    fun setTip(t: String) {
        tipView.visibility = View.VISIBLE
        // The tip is shown wrapped in parentheses, so "beta" displays as "(beta)".
        tipView.text = "($t)"
    }

    /**
     * Non-JSON values fall back to setText; JSON keeps the text view visible but blank and appends
     * a new JsonView to the content layout on each call.
     */
    fun setJson(json: Any) {
        if (json !is JSONObject && json !is JSONArray) {
            setText(json.toString())
        } else {
            textView.visibility = View.VISIBLE
            textView.text = ""
            val jsonView = JsonView(context, null).apply {
                bind(json, false, true)
                setPaddingVertical(basePadding.toInt())
            }
            contentLayout.addView(jsonView)
            value = json
        }
    }
}
