package j8

/** What a dialog's root view tells its owner: Back pressed (true if taken), attached, dismissed. */
interface BackListener {
    fun onBackPressed(): Boolean

    fun onAttach()

    fun onDismiss()
}
