/*
 * Shows a titled card whose body collapses and expands when the title row is tapped. The body
 * holds a placeholder until real content arrives. addView and removeAllViews are overridden to act
 * on the inner content layout, so the first added view clears the placeholder and showPlaceholder
 * brings it back. A LiveData and Observer given to observe are tied to the window: the observer is
 * added on attach and removed on detach.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import devtools.ClassUtils
import com.bytedance.applog.devtools.R
import j8.ConfigRow
import j8.CopyProvider

class ConfigCardView<T>(context: Context, attributeSet: AttributeSet?) : FrameLayout(context, attributeSet) {

    private var title: String = ""
    private val titleView: TextView
    private val copyButton: ImageView
    private val divider: View
    private val titleLayout: LinearLayout
    private val arrow: ImageView
    private val contentLayout: LinearLayout

    /**
     * False while the placeholder is the content layout's only child; it becomes true on the first
     * addView.
     */
    private var placeholderRemoved = false

    init {
        View.inflate(context, R.layout.config_card_view, this)
        titleView = findViewById(R.id.title)
        copyButton = findViewById(R.id.copy_btn)
        divider = findViewById(R.id.divider)
        titleLayout = findViewById(R.id.l_title)
        arrow = findViewById(R.id.arrow)

        if (attributeSet != null) {
            val styles = context.obtainStyledAttributes(attributeSet, R.styleable.AppLogDevTools)
            titleView.text = styles.getString(R.styleable.AppLogDevTools_title) ?: ""
            styles.recycle()
        }

        contentLayout = findViewById(R.id.content)
        titleLayout.setOnClickListener {
            if (contentLayout.visibility == View.VISIBLE) {
                collapse()
            } else {
                expand()
            }
        }
        copyButton.setOnClickListener {
            // Nothing is copied when no provider is set or when it returns empty text.
            val copyText = copyProvider?.copyText() ?: return@setOnClickListener
            if (copyText.isNotEmpty()) {
                ClassUtils.copyToClipboard(context, copyText, "内容已复制~")
            }
        }

        // This runs last because showPlaceholder goes through the overridden removeAllViews, which
        // needs contentLayout assigned.
        showPlaceholder()
    }

    /**
     * The main constructor runs first, so titleView already exists here, and this title replaces
     * any title from attributes.
     */
    constructor(context: Context, title: String) : this(context, null) {
        this.title = title
        titleView.text = title
    }

    /**
     * Only this one-argument overload is redirected to the content layout; other addView overloads
     * still add to the frame itself.
     */
    override fun addView(v: View) {
        if (!placeholderRemoved) {
            removeAllViews()
            placeholderRemoved = true
        }
        contentLayout.addView(v)
    }

    fun showPlaceholder() {
        placeholderRemoved = false
        removeAllViews()
        contentLayout.addView(PlaceholderView(context))
    }

    fun addRow(label: String): ConfigRow {
        return ConfigRow(context, label).also { addView(it) }
    }

    fun collapse() {
        divider.visibility = View.GONE
        contentLayout.visibility = View.GONE
        arrow.animate().rotation(0F)
    }

    fun expand() {
        divider.visibility = View.VISIBLE
        contentLayout.visibility = View.VISIBLE
        arrow.animate().rotation(90F)
    }

    private var liveData: LiveData<T>? = null
    private var observer: Observer<T>? = null

    /**
     * This only stores the pair. Registration happens in onAttachedToWindow, so a call made after
     * the card is attached takes effect at the next attach.
     */
    fun observe(liveData: LiveData<T>?, observer: Observer<T>) {
        this.liveData = liveData
        this.observer = observer
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (observer != null) {
            liveData?.observeForever(observer!!)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (observer != null) {
            liveData?.removeObserver(observer!!)
        }
    }

    private var copyProvider: CopyProvider? = null

    override fun removeAllViews() {
        contentLayout.removeAllViews()
    }

    /**
     * The copy button becomes visible only from this call on.
     */
    fun setListener(provider: CopyProvider) {
        this.copyProvider = provider
        copyButton.visibility = View.VISIBLE
    }

}
