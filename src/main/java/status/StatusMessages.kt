package status

object StatusMessages {

    /** The kinds of status line shown for a chat. */
    enum class Type {
        WaitingMessage
    }
}
