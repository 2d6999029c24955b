/*
 * Empty placeholder view inflated from the blank layout and sized by its own layout params to the
 * given width and height in pixels, 1 by 1 by default.
 */
package com.bytedance.applog.devtools.ui.component

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import com.bytedance.applog.devtools.R

@SuppressLint("ViewConstructor", "Recycle")
internal class BlankView(
    context: Context,
    width: Int = 1,
    height: Int = 1
) : FrameLayout(context) {
    init {
        inflate(context, R.layout.blank, this)
        layoutParams = LayoutParams(width, height)
    }
}
