/*
 * Shows a three-column grid of navigation items from NavItemFactory, all backed by one adapter.
 * When the view is built, it inflates its layout and wires the RecyclerView first. It then
 * attaches every item with its list position and the shared adapter. Finally it observes the app
 * id source so that each new id goes to the log repository and triggers a reload.
 */
package com.bytedance.applog.devtools.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bytedance.applog.devtools.ui.component.NavItemView

import console.NavItemAdapter
import console.NavItemFactory

import core.AppIdSource
import core.LogRepository
import com.bytedance.applog.devtools.R

import widget.GridSpacingDecoration

class ConsoleFragment(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Converts 12dp to pixels for the current density; at density 2.0 this gives 24f, which
     * becomes 24 when cast to Int for the spacing decoration.
     */
    val spacing: Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 12f, this.resources.displayMetrics
    )
    val items = NavItemFactory.create()
    val adapter = NavItemAdapter(items)

    lateinit var navBtn: NavItemView

    init {
        initViews()
        // indexOf returns the first equal element, so each item gets its own position only when no
        // two items are equal.
        items.forEach {
            it.attach(items.indexOf(it), adapter)
        }
        // AppIdObserver is a single object, so every ConsoleFragment registers the same observer
        // instance.
        AppIdSource.getInstance().observeForever(AppIdObserver)
    }

    // Passes the selected app id to the repository and reloads it
    private object AppIdObserver : Observer<String> {
        /**
         * Sets appId on the repository instance before calling reload on that same instance.
         */
        override fun onChanged(value: String) {
            LogRepository.getInstance().apply {
                this.appId = value;
                this.reload();
            }
        }

    }

    private fun initViews() {
        // Inflates straight into this view, so the findViewById call below searches the newly
        // added layout.
        inflate(context, R.layout.db_layout_console, this)
        findViewById<RecyclerView>(R.id.grid).apply {
            // The span count of 3 here has to match the 3 passed to GridSpacingDecoration, or the
            // spacing will not line up with the columns.
            this.layoutManager = GridLayoutManager(this@ConsoleFragment.context, 3)
            this.adapter = this@ConsoleFragment.adapter
            addItemDecoration(GridSpacingDecoration(3, spacing.toInt()))
        }
    }
}
