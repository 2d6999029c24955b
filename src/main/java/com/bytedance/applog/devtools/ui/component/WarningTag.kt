/*
 * A ColorTag preset with a fixed background and text colour, its text matching the warning colour
 * used in StatusItemView.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

/**
 * 告警标签
 */
class WarningTag(context: Context, attrs: AttributeSet?) : ColorTag(context, attrs) {
    init {
        setBackground(Color.parseColor("#7BFFE7E3"))
        setTextColor(Color.parseColor("#FF7D00"))
    }
}
