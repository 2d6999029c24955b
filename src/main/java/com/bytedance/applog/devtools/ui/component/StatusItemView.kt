/*
 * A numbered step row with a title, a step number and a detail area, set up from the
 * AppLogDevTools styleable attributes when it is inflated. Callers then move it between states.
 * showLoading puts a loading row in the detail area. showDetails marks the step finished and adds
 * one row per map entry, switching the badge to a warning or error look when an entry's prefix
 * calls for it. showNeutralDetails lists entries in one fixed colour on the loading badge. The
 * completed flag is read once from the attributes and decides whether the dotted line is ever
 * swapped for the solid line.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bytedance.applog.devtools.R

import common.StatusRowView

/**
 * 状态项视图
 */
class StatusItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * 步骤的背景
     */
    private val stepView: RelativeLayout

    /**
     * 步骤数字
     */
    private val stepNumber: TextView

    /**
     * 是否完成
     */
    private var completed: Boolean

    /**
     * 完成图标
     */
    private val completeIcon: ImageView

    /**
     * 点线
     */
    private val dotLine: View

    /**
     * 完成的线
     */
    private val completeLine: View

    /**
     * 标题
     */
    private val titleView: TextView

    /**
     * 详情区域
     */
    private val detailLayout: LinearLayout

    init {
        View.inflate(context, R.layout.view_status_item, this)
        stepView = findViewById(R.id.step_view)
        stepNumber = findViewById(R.id.step_number)
        completeIcon = findViewById(R.id.complete_icon)
        dotLine = findViewById(R.id.dot_line)
        completeLine = findViewById(R.id.complete_line)
        titleView = findViewById(R.id.title)
        detailLayout = findViewById(R.id.detail)

        val array = context.obtainStyledAttributes(attrs, R.styleable.AppLogDevTools)
        val title = array.getString(R.styleable.AppLogDevTools_title)
        titleView.text = title

        // The step number defaults to 1 when the attribute is missing.
        val stepIdx = array.getInteger(R.styleable.AppLogDevTools_step, 1)
        stepNumber.text = stepIdx.toString()

        // A step marked completed in XML hides its dotted line from the start, and showDetails
        // checks the same flag to leave both lines alone.
        completed = array.getBoolean(R.styleable.AppLogDevTools_completed, false)
        if (completed) {
            dotLine.visibility = GONE
        } else {
            dotLine.visibility = VISIBLE
        }
        completeLine.visibility = GONE // 默认不显示
        array.recycle()

    }

    /**
     * This overrides the finished look set by showDetails: it hides the check icon and recolours
     * the solid line, which is visible only when the step was not completed in XML.
     */
    private fun showErrorState() {
        stepView.setBackgroundResource(R.drawable.bg_step_error)
        completeIcon.visibility = GONE
        stepNumber.visibility = GONE
        completeLine.setBackgroundColor(Color.parseColor("#F53F3F"))
    }

    private fun showWarningState() {
        stepView.setBackgroundResource(R.drawable.bg_step_warning)
        completeIcon.visibility = GONE
        stepNumber.visibility = GONE
        completeLine.setBackgroundColor(Color.parseColor("#FF7D00"))
    }

    fun showDetails(dict: Map<String, String>) {
        // The finished badge is set first so that a warning or error entry below can replace it.
        stepView.setBackgroundResource(R.drawable.bg_step_complete)
        stepNumber.visibility = GONE
        completeIcon.visibility = VISIBLE

        if (!completed) {
            // 只有未完成状态,才需要显示完成线
            dotLine.visibility = GONE
            completeLine.visibility = VISIBLE
            completeLine.setBackgroundColor(Color.parseColor("#1664FF"))
        }

        // Clearing old rows keeps repeated calls from stacking details.
        detailLayout.removeAllViews()
        completeIcon.setImageResource(R.drawable.ic_step_complete)

        // The first two characters of each value pick the row colour and are cut off. A value
        // without one of these prefixes is shown whole through the three-argument constructor. The
        // badge ends in the look of the last warning or error entry in map order; for example,
        // {a=W:x, b=E:y} ends in the error look.
        dict.entries.forEach {
            val value = it.value
            if (value.startsWith("W:")) {
                detailLayout.addView(
                    StatusRowView(
                        context,
                        it.key,
                        value.substring(2),
                        Color.parseColor("#FF7D00")
                    )
                )
                showWarningState()
            } else if (value.startsWith("E:")) {
                detailLayout.addView(
                    StatusRowView(
                        context,
                        it.key,
                        value.substring(2),
                        Color.parseColor("#F53F3F")
                    )
                )
                showErrorState()
            } else if (value.startsWith("L:")) {
                detailLayout.addView(
                    StatusRowView(
                        context,
                        it.key,
                        value.substring(2),
                        Color.parseColor("#C9CDD4")
                    )
                )
            } else if (value.startsWith("S:")) {
                detailLayout.addView(
                    StatusRowView(
                        context,
                        it.key,
                        value.substring(2),
                        Color.parseColor("#00AA2A")
                    )
                )
            } else {
                detailLayout.addView(StatusRowView(context, it.key, value))
            }
        }
    }

    /**
     * This leaves the check icon's visibility untouched, so after showDetails the number and the
     * icon can both be visible.
     */
    fun showLoading(text: String = "检测中...") {
        stepView.setBackgroundResource(R.drawable.bg_step_loading)
        stepNumber.visibility = VISIBLE
        stepNumber.setTextColor(Color.parseColor("#FFFFFFFF"))

        detailLayout.removeAllViews()
        detailLayout.addView(LoadingView(context, text))
    }

    fun showNeutralDetails(dict: Map<String, String>) {
        // The loading badge is reused and its loading row is removed. Every value then has its
        // first two characters dropped whatever they are, so each value must be at least two
        // characters long.
        showLoading()
        detailLayout.removeAllViews()

        dict.entries.forEach {
            detailLayout.addView(
                StatusRowView(
                    context,
                    it.key,
                    it.value.substring(2),
                    Color.parseColor("#C9CDD4")
                )
            )
        }
    }

}
