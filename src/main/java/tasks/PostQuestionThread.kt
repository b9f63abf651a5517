package tasks

import session.ChatServer
import session.ChatSession

/**
 * Posts the visitor's question in an existing chat (POST /{screenName}/chats/{chid}/question): a
 * proactive chat's first answer, or the question that reopens an ended or missed chat.
 * [questionTime] is the local question message's time, its id on the server.
 */
class PostQuestionThread(
    private val question: String?,
    private val questionTime: String?,
    private val chid: String?,
    private val convID: String?
) : Thread("post-question") {

    override fun run() {
        val body = ChatServer.json("question" to question, "questionTime" to questionTime, "convId" to convID)
        ChatServer.call("POST", body, "chats", chid, "question").chat()?.let { ChatSession.onChat(it) }
    }
}
