/*
 * Caps its own height to a share of the screen height minus the offset from setTopLess, and leaves
 * the width spec as given.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import devtools.ClassUtils
import j8.ScreenInfo

internal class DialogContentView(context: Context, attributeSet: AttributeSet?) : RelativeLayout(context, attributeSet) {

    private var topLess: Int = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val metrics = ScreenInfo.metrics
        val height = metrics.screenHeight()
        val width = metrics.screenWidth()

        // With a screen height of 2000, ratio 0.9 and topLess 100, the cap is 1700. The cap is
        // passed as AT_MOST, so shorter content stays short.
        val heightRatio = if (width > ClassUtils.screenWidthDp(context)) 0.8 else 0.9
        val maxHeight = (height * heightRatio).toInt() - topLess
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))
    }

    fun setTopLess(topLess: Int) {
        this.topLess = topLess
    }

}
