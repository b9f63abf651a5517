package state

/** Registered by the host app to learn when the chat screen is shown or hidden. */
interface ScreenListener {
    fun onVisibilityChanged(visible: Boolean)
}
