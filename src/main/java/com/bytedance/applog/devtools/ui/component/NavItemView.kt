/*
 * A navigation tab item with a label, an icon that switches between active and inactive drawables,
 * and an error badge. Every item starts deactivated, and callers switch its look with activate and
 * deactivate.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bytedance.applog.devtools.R

class NavItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    lateinit var label: TextView
    lateinit var icon: ImageView
    lateinit var badgeError: View
    val activeIcon: Drawable?
    val inactiveIcon: Drawable?

    init {
        View.inflate(context, R.layout.view_nav_item, this)

        label = findViewById(R.id.text)
        icon = findViewById(R.id.icon)
        badgeError = findViewById(R.id.badgeError)

        val array = context.obtainStyledAttributes(attrs, R.styleable.AppLogDevTools)
        // A missing textValue attribute leaves the label empty.
        label.text = array.getString(R.styleable.AppLogDevTools_textValue) ?: ""
        activeIcon = array.getDrawable(R.styleable.AppLogDevTools_activeIconSrc)
        inactiveIcon = array.getDrawable(R.styleable.AppLogDevTools_inactiveIconSrc)
        array.recycle()
        // Called after both drawables are read, so the inactive look is in place before the item
        // is first shown.
        deactivate()
    }

    fun activate() {
        // Without an active drawable the current icon is kept and only the label color changes;
        // deactivate behaves the same way with the inactive drawable.
        activeIcon?.let {
            icon.setImageDrawable(it)
        }
        label.setTextColor(Color.parseColor("#1664FF"))
    }

    fun deactivate() {
        inactiveIcon?.let {
            icon.setImageDrawable(it)
        }
        label.setTextColor(Color.parseColor("#86909C"))
    }

    fun setErrorBadgeVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden badge takes no space.
        badgeError.visibility = if (visible) VISIBLE else GONE
    }

}
