package session

object ChatSessionHelper {

    /** Whether the server, when the session was opened, had a department available for chats. */
    fun isChatAvailable(): Boolean = ChatSession.chatAvailable
}
