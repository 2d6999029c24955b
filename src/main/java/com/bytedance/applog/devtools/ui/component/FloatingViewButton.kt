/*
 * Draggable floating button that shows the event count and upload rate and snaps to the nearer
 * side edge when released. A touch records the start position, a move drags the view with its Y
 * clamped, and a release snaps through PositionAnimator, which steps on the main looper and stores
 * the final position with EventTracker. Y changes are pushed to onYChanged and each snap reports
 * the chosen side to onLeftRightChange. Bounds come from the parent's size and are refreshed on
 * each touch down and after configuration changes.
 */
package com.bytedance.applog.devtools.ui.component

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import core.DevToolsHub
import core.EventTracker
import com.bytedance.applog.devtools.R
import core.Settings
import widget.ViewListener
import kotlin.math.max
import kotlin.math.min

@SuppressLint("ViewConstructor")
internal class FloatingViewButton(
    context: Context,
    private val onYChanged: ValueCallback<Float>,
    private val onLeftRightChange: ValueCallback<Boolean>
) : FrameLayout(context) {
    private var root: LinearLayout
    private var downX = 0f
    private var downY = 0f
    private var downRawX = 0f
    private var downRawY = 0f
    private var downTime = 0L
    private var maxX = 0
    private var maxY = 0
    private var isLeftSide = true
    private var countView: TextView? = null
    private var rateView: TextView? = null
    private val animator = PositionAnimator()
    /**
     * Y captured when the device turns to landscape; 0 means nothing is saved.
     */
    private var savedY = 0f
    private var topMargin = 0
    private var viewListener: ViewListener? = null

    init {
        inflate(context, R.layout.floating_button, this)
        root = findViewById(R.id.layout)
        countView = findViewById(R.id.count_view)
        rateView = findViewById(R.id.rate_view)
        val count = DevToolsHub.instance().counter().value()
        setEventCount(count ?: 0)
        setUploadRate(0f)
        topMargin = 20
        isClickable = true
        setBgAlpha(Settings.buttonAlpha)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (parent != null) {
            val orientation = newConfig.orientation
            val isRotated = orientation == Configuration.ORIENTATION_LANDSCAPE
            if (isRotated) {
                savedY = y
            }
            (parent as ViewGroup).post {
                updateBounds()
                snapTo(isLeftSide, isRotated)
            }
        }
    }

    private fun recordDown(e: MotionEvent) {
        downX = x
        downY = y
        downRawX = e.rawX
        downRawY = e.rawY
        downTime = System.currentTimeMillis()
    }

    private fun updateBounds() {
        parent?.let {
            it as ViewGroup
            maxX = it.width - this.width
            maxY = it.height
        }
    }

    private fun dragTo(e: MotionEvent) {
        // Raw coordinates are screen-relative, so the finger's travel since touch down is not
        // skewed by the view moving under it.
        x = downX + e.rawX - downRawX
        var curY = downY + e.rawY - downRawY
        val top = topMargin.toFloat()

        if (curY < top) {
            curY = top
        }

        // The bottom limit leaves a 20 px gap: with maxY 2000 and height 100, Y is clamped to
        // 20..1880.
        val bottom = (maxY - height).toFloat() - 20f

        if (curY > bottom) {
            curY = bottom
        }

        y = curY
        onYChanged.onReceiveValue(y)
    }

    // Animates the button to the chosen edge; a Y saved on rotation is restored unless instant.
    fun snapTo(toLeft: Boolean = computeIsLeft(), instant: Boolean = false) {
        // Edges sit 20 px in from either side, and Y is clamped to 0..maxY-height before
        // animating.
        val targetX = if (toLeft) 20f else maxX - 20f
        var targetY = y

        if (!instant && savedY != 0f) {
            targetY = savedY
            resetSavedY()
        }

        animator.animateTo(
            targetX,
            min(max(0f, targetY), (maxY - height).toFloat())
        )
        onLeftRightChange.onReceiveValue(toLeft)
    }

    private fun resetSavedY() {
        savedY = 0f
    }

    private fun notifyClick() {
        viewListener?.onClick(this)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                recordDown(event)
                updateBounds()
                animator.cancel()
            }
            MotionEvent.ACTION_MOVE -> {
                dragTo(event)
            }
            MotionEvent.ACTION_UP -> {
                // Releasing discards any Y saved on rotation, so the snap keeps the dragged
                // height.
                resetSavedY()
                snapTo()
                // A release within 150 ms of touch down counts as a click however far the finger
                // moved.
                if (isClick()) {
                    notifyClick()
                }
            }
        }
        return true
    }

    private fun computeIsLeft(): Boolean {
        // With maxX 1000, x 400 is below 500, so the button goes left; the side is stored for the
        // snap after a rotation.
        isLeftSide = x < maxX / 2
        return isLeftSide
    }

    private fun isClick(): Boolean = System.currentTimeMillis() - downTime < 150

    fun setBgAlpha(alpha: Float) {
        // Clamped to 0.1..1 before scaling, so 0.05 gives 25 and 0.5 gives 127 out of 255.
        root.background.alpha = (alpha.coerceAtLeast(0.1f).coerceAtMost(1f) * 255).toInt()
    }

    fun setEventCount(count: Int) {
        countView?.text = count.toString()
    }

    fun setUploadRate(rate: Float) {
        // The percentage is truncated, so 0.456 shows as 45%.
        rateView?.text = (rate * 100).toInt().toString() + "%"
    }

    fun setViewListener(listener: ViewListener) {
        viewListener = listener
    }


    inner class PositionAnimator : Runnable {
        private val handler = Handler(Looper.getMainLooper())
        private var startTime = 0L
        private var targetX = 0f
        private var targetY = 0f

        fun animateTo(x: Float, y: Float) {
            targetX = x
            targetY = y
            startTime = System.currentTimeMillis()
            handler.post(this)
        }

        fun cancel() {
            handler.removeCallbacks(this)
        }

        override fun run() {
            if (rootView == null || rootView.parent == null) {
                return
            }

            // Each frame moves by the fraction progress of the remaining distance; progress
            // reaches 1 after 400 ms, which lands exactly on the target and ends the loop.
            val progress = min(1f, (System.currentTimeMillis() - startTime) / 400f)
            val dx = (targetX - x) * progress
            val dy = (targetY - y) * progress
            moveBy(dx, dy)
            if (progress < 1) {
                handler.post(this)
            } else {
                EventTracker.shared.put("float_btn_x", x)
                    .put("float_btn_y", y)
            }
        }

        private fun moveBy(dx: Float, dy: Float) {
            x += dx
            y += dy
            onYChanged.onReceiveValue(y)
        }

    }

}
