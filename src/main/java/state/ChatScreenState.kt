package state

/** What the app shows now: the conversation screen, the chat list, and the chat on screen. */
object ChatScreenState {

    @Volatile
    var isConversationOnScreen: Boolean = false
        private set

    @Volatile
    var isChatListOnScreen: Boolean = false
        private set

    /** Id of the chat shown, null when none is. */
    @Volatile
    var chatOnScreen: String? = null
        private set

    @Volatile
    private var screenListener: ScreenListener? = null

    fun setConversationOnScreen(onScreen: Boolean) {
        isConversationOnScreen = onScreen
    }

    fun setChatListOnScreen(onScreen: Boolean) {
        isChatListOnScreen = onScreen
    }

    fun setChatOnScreen(onScreen: Boolean, chatId: String?) {
        chatOnScreen = if (onScreen) chatId else null
    }

    /** Registered by the host app. */
    fun setScreenListener(listener: ScreenListener?) {
        screenListener = listener
    }

    fun getScreenListener(): ScreenListener? = screenListener

    /** The chat screen has closed. */
    fun reset() {
        isConversationOnScreen = false
        chatOnScreen = null
    }
}
