/*
 * A toggle button showing a sort icon: each click flips the stored order between ascending and
 * descending, swaps the icon and reports the new order to the listener. applySortOrder drives the
 * same path from code.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.bytedance.applog.devtools.R

import common.SortListener
import common.SortOrder

/**
 * 排序按钮
 */
class SortBtn(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * 图标
     */
    private val icon: ImageView

    /**
     * 排序顺序
     */
    private var sortOrder = SortOrder.ASC

    /**
     * 监听器回调
     */
    private var listener: SortListener? = null

    /**
     * The order starts as ascending, while the icon keeps whatever the layout gives it until the
     * first switch.
     */
    init {
        icon = View.inflate(context, R.layout.sort_btn, this).findViewById(R.id.btn)
        icon.setOnClickListener {
            if (sortOrder == SortOrder.ASC) {
                applyDescending()
            } else {
                applyAscending()
            }
        }
    }


    private fun applyAscending() {
        icon.setImageResource(R.drawable.ic_sort_asc)
        sortOrder = SortOrder.ASC
        listener?.onSortChanged(sortOrder)
    }

    private fun applyDescending() {
        icon.setImageResource(R.drawable.ic_sort_desc)
        sortOrder = SortOrder.DESC
        listener?.onSortChanged(sortOrder)
    }

    /**
     * This notifies the listener just as a click does. Ordinals other than 0 and 1 change nothing
     * and fire no callback.
     */
    fun applySortOrder(s: SortOrder) {
        // 序号 0 切换为降序,序号 1 切换为升序
        when (s.ordinal) {
            0 -> applyDescending()
            1 -> applyAscending()
        }
    }

    fun setListener(l: SortListener) {
        listener = l
    }

}
