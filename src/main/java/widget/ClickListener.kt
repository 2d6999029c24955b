/*
 * Callback with no arguments for a click handled by its owner.
 */
package widget

interface ClickListener {
    fun onClick()
}
