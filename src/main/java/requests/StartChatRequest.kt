package requests

import session.ChatServer
import session.ChatSession
import kotlin.concurrent.thread

/**
 * Starts a chat with the visitor's question in the department named [deptName] (POST
 * /{screenName}/chats); [chid] is the local chat's id ("temp_chid" for one the server does not hold).
 * A chat with no visitor id yet is started for the session's visitor.
 * The callback gets, on the main thread, the question, the code (200 on success, else the server's
 * error code) and the started chat (a session.ServerChat: chid, convID, visitorId, status, department,
 * queue position) or the error message. The caller stores the chat.
 */
class StartChatRequest(
    private val question: String,
    private val visitorId: String?,
    private val deptName: String,
    private val chid: String?,
    private val callback: (question: String?, resultCode: Int, response: Any?) -> Unit
) {

    fun send() {
        thread(name = "start-chat") {
            val body = ChatServer.json("question" to question, "visitorId" to (visitorId ?: ChatServer.settings()?.getVisitorId()), "department" to deptName, "chid" to chid)
            val reply = ChatServer.call("POST", body, "chats")
            val chat = reply.chat()?.also { ChatSession.onChat(it) }
            ChatServer.onMain { callback(chat?.question ?: question, reply.code, chat ?: reply.message) }
        }
    }
}
