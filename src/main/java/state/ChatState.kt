package state

/** Chat-wide flags that outlive one chat screen. */
object ChatState {
    /** Set when the visitor asks to end the chat, so that the request is not sent twice. */
    @Volatile
    var isEndChatRequested: Boolean = false
}
