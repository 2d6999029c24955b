/*
 * A toggle button whose arrow rotates to 90 degrees when expanded and back to 0 when collapsed,
 * reporting each change to an optional ToggleListener.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bytedance.applog.devtools.R
import j8.ToggleListener

class MoreBtn(context: Context,attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var listener: ToggleListener? = null
    /**
     * Holds the last target angle: any positive value means expanded, so the next click collapses.
     */
    private var rotationAngle = 0f

    init {
        val view = inflate(context, R.layout.view_more_btn,this)
        val arrow = view.findViewById<ImageView>(R.id.arrow)
        // inflate with a root returns that root, so this listener sits on the MoreBtn itself. The
        // state flips at once, even though the rotation is animated.
        view.setOnClickListener {
            if (rotationAngle > 0) {
                arrow.animate().rotation(0f)
                rotationAngle = 0f
                listener?.onCollapse()
            } else {
                arrow.animate().rotation(90f)
                rotationAngle = 90f
                listener?.onExpand()
            }
        }
    }

    fun setListener(l: ToggleListener) {
        listener = l
    }
}
