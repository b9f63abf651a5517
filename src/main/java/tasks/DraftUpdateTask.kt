package tasks

import session.ChatServer
import kotlin.concurrent.thread

/** Sends the text being typed in the chat as its draft (PUT /{screenName}/chats/{chid}/draft). */
class DraftUpdateTask(
    private val visitorId: String?,
    private val text: String,
    private val sid: String?,
    private val chid: String?
) {

    fun execute() {
        thread(name = "draft-update") {
            ChatServer.call("PUT", ChatServer.json("visitorId" to visitorId, "sid" to sid, "draft" to text), "chats", chid, "draft")
        }
    }
}
