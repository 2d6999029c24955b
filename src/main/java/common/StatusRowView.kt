package common

import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView

/** A detail row of a status item: its name, then its value in [valueColor]. */
class StatusRowView(
    context: Context,
    key: String,
    value: String,
    valueColor: Int = Color.parseColor("#1D2129")
) : LinearLayout(context) {
    val keyView = TextView(context).apply {
        text = key
        setTextColor(Color.parseColor("#86909C"))
    }
    val valueView = TextView(context).apply {
        text = value
        setTextColor(valueColor)
    }

    init {
        orientation = HORIZONTAL
        addView(keyView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(valueView)
    }
}
