package messages

import session.ChatServer
import session.ChatSession
import state.ChatState
import kotlin.concurrent.thread

/** Chat-level requests that need no answer on screen. */
object ChatManager {

    /**
     * Ends the chat (POST /{screenName}/chats/{chid}/end) on a background thread. Once the request
     * is done, an end can be requested again (ChatState.isEndChatRequested).
     */
    fun endChat(chid: String?) {
        thread(name = "end-chat") {
            if (ChatServer.call("POST", null, "chats", chid, "end").isSuccess) {
                ChatSession.onChatClosed(chid)
            }
            ChatState.isEndChatRequested = false
        }
    }

    /** Sends the visitor's rating and feedback for the chat (POST /{screenName}/chats/{chid}/feedback). */
    fun sendFeedback(chid: String?, rating: Int?, feedback: String?) {
        thread(name = "chat-feedback") {
            ChatServer.call("POST", ChatServer.json("rating" to rating, "feedback" to feedback), "chats", chid, "feedback")
        }
    }
}
