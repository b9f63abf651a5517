package transcript

import session.ChatServer

/**
 * Asks the server to mail the chat's transcript to [emails] (POST /{screenName}/chats/{chid}/transcript).
 * The callback gets, on the main thread, the error message (null on success), the code (200 on
 * success, else the server's error code, e.g. the invalid-conversation code) and the answer.
 */
class EmailTranscriptTask(
    private val chid: String?,
    private val visitorId: String?,
    private val emails: ArrayList<String>,
    private val callback: (message: String?, code: Int, data: Any?) -> Unit
) : Thread("email-transcript") {

    override fun run() {
        val reply = ChatServer.call("POST", ChatServer.json("visitorId" to visitorId, "emails" to emails), "chats", chid, "transcript")
        ChatServer.onMain { callback(reply.message, reply.code, reply.data) }
    }
}
