package requests

import session.ChatServer
import session.ChatSession
import kotlin.concurrent.thread

/**
 * Tells the server the visitor's waiting time ran out (POST /{screenName}/visitors/{visitorId}/waiting-time-ended):
 * the visitor's chats still waiting become missed. Runs on a background thread when [async], else in the caller's.
 */
class WaitingTimeEndedRequest(private val visitorId: String?, private val async: Boolean) {

    fun execute() {
        if (async) thread(name = "waiting-time-ended") { send() } else send()
    }

    private fun send() {
        val reply = ChatServer.call("POST", null, "visitors", visitorId, "waiting-time-ended")
        if (reply.isSuccess) {
            reply.data?.asJsonArray?.forEach { ChatSession.onChatClosed(it.asJsonObject.get("chid").asString) }
        }
    }
}
