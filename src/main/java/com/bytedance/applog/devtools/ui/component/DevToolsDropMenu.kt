/*
 * Shows the selected value with an arrow and, on each tap, opens a DropPopup listing the current
 * items on the chosen side. The arrow turns to 180 degrees while the popup is open and back to 0
 * when it is dismissed. Choosing an item first writes it into the value text, then tells the
 * ItemSelectListener. The lambda overload wraps its block in a FunctionSelectListener.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bytedance.applog.devtools.R
import j8.DropPopup
import j8.DropPosition
import j8.ItemSelectListener
import j8.PopupCallback

class DevToolsDropMenu(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val valueText: TextView
    private val arrowView: ImageView

    private val items: MutableList<String> = mutableListOf()
    private var position: DropPosition = DropPosition.LEFT
    private var itemSelectListener: ItemSelectListener? = null
    val arrow: ImageView
        get() = arrowView
    val textView: TextView
        get() = valueText

    init {
        val layout = View.inflate(context, R.layout.drop_menu, this)
        valueText = findViewById(R.id.value)
        arrowView = findViewById(R.id.arrow)

        val styles = context.obtainStyledAttributes(attrs, R.styleable.AppLogDevTools)
        val text = styles.getString(R.styleable.AppLogDevTools_text)
        if (text != null) {
            valueText.text = text
        }
        styles.recycle()

        // A new popup is built on every tap, so changes from setItems or setPosition show at the
        // next opening.
        layout.setOnClickListener { anchorView ->
            arrow.animate().rotation(180F)
            DropPopup(anchorView, items, position, object : PopupCallback {
                override fun onItemSelected(item: String) {
                    textView.text = item
                    itemSelectListener?.onItemSelected(item)
                }

                override fun onDismiss() {
                    arrow.animate().rotation(0F)
                }
            }, false)
        }
    }

    /**
     * Keeps the shown value if the new list still has it, otherwise shows the first item. With "B"
     * shown, [A, B] keeps "B" and [C, D] shows "C". An empty list leaves the text unchanged.
     */
    fun setItems(data: List<String>) {
        items.clear()
        items.addAll(data)
        if (data.isNotEmpty()) {
            if (valueText.text.isEmpty() || !data.contains(valueText.text)) {
                valueText.text = data[0]
            }
        }
    }

    fun setOnMenuItemSelectListener(listener: ItemSelectListener) {
        itemSelectListener = listener
    }

    fun setOnMenuItemSelectListener(listener: (item: String) -> Unit) {
        itemSelectListener = FunctionSelectListener(listener)
    }

    fun setPosition(position: DropPosition) {
        this.position = position
    }

    /**
     * Values not in the list are ignored, and the select listener is not told of this change.
     */
    fun setSelectedItem(item: String) {
        if (items.contains(item)) {
            valueText.text = item
        }
    }

    class FunctionSelectListener(private val block: (item: String) -> Unit) : ItemSelectListener {
        override fun onItemSelected(item: String) {
            block(item)
        }
    }
}
