package tasks

import com.zoho.livechat.android.models.SalesIQChat
import listeners.TaskResultListener
import session.ChatServer
import session.ChatSession
import java.util.Hashtable

/**
 * Sends the visitor's answer in the chat (POST /{screenName}/chats/{chid}/actions): a text, a
 * form skip (params type "skip"), or a department's name, which the server takes as a transfer.
 * [messageId] is the local message's id. The listener gets the code and the chat as the server
 * answers it (a session.ServerChat), or the error message, on the main thread.
 */
class ChatActionTask(
    private val chat: SalesIQChat?,
    private val avuid: String?,
    private val text: String?,
    private val messageId: String
) : Thread("chat-action") {

    private var listener: TaskResultListener? = null
    private var params: Hashtable<String, String?>? = null

    fun setListener(listener: TaskResultListener?) {
        this.listener = listener
    }

    fun setParams(params: Hashtable<String, String?>) {
        this.params = params
    }

    override fun run() {
        val body = ChatServer.json(
            "text" to text,
            "messageId" to messageId,
            "avuid" to avuid,
            "visitorId" to chat?.visitorid,
            "params" to params
        )
        val reply = ChatServer.call("POST", body, "chats", chat?.chid, "actions")
        val answered = reply.chat()?.also { ChatSession.onChat(it) }
        ChatServer.onMain { listener?.onTaskResult(reply.code, answered ?: reply.message) }
    }
}
