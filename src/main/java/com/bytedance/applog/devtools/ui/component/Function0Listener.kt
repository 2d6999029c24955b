/*
 * Adapts a Kotlin lambda to ClickListener by calling it on each click.
 */
package com.bytedance.applog.devtools.ui.component

import widget.ClickListener

internal class Function0Listener(val block: () -> Unit) : ClickListener {
    override fun onClick() {
        block()
    }

}
