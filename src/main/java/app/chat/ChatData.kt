package app.chat

import payload.ChatPayload

/** Chat data sent to the chat server's listeners. */
sealed class ChatData : ChatPayload {
    data class Error(val message: String) : ChatData()
}
