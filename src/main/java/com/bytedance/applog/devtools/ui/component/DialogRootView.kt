/*
 * Serves as a focusable dialog root that hands back-key releases and window attach and detach
 * events to a BackListener. The listener decides whether a back press is consumed.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import j8.BackListener

internal class DialogRootView(context: Context, attributeSet: AttributeSet?) : RelativeLayout(context, attributeSet) {

    private var listener: BackListener? = null

    init {
        // Taking focus here lets key events be dispatched to this view.
        isFocusableInTouchMode = true
        isFocusable = true
        requestFocus()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Acts only on key release while attached, so one back press is handled once, not on both
        // down and up.
        if (isAttachedToWindow && event.action == KeyEvent.ACTION_UP) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // The event is consumed only when the listener returns true; with no listener,
                    // or false, it goes on to normal dispatch.
                    if (listener?.onBackPressed() == true) {
                        return true
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    fun setListener(listener: BackListener) {
        this.listener = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        listener?.onAttach()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onDetachedFromWindow() {
        // The listener hears onDismiss before the superclass detach runs.
        listener?.onDismiss()
        super.onDetachedFromWindow()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
    }

}
