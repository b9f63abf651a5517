package visitor

import model.VisitorDetailType
import session.ChatServer
import kotlin.concurrent.thread

/**
 * Fetches the visitor's record again (GET /{screenName}/visitors/{visitorId}) and keeps its name in
 * the chat preferences (visitor_name). Runs on a background thread when [async], else in the caller's.
 */
class VisitorRequest(private val visitorId: String?, private val async: Boolean) {

    fun execute() {
        if (async) thread(name = "visitor") { send() } else send()
    }

    private fun send() {
        val reply = ChatServer.call("GET", null, "visitors", visitorId)
        val name = reply.data?.takeIf { reply.isSuccess && it.isJsonObject }?.asJsonObject?.get(VisitorDetailType.VisitorName.name)
        if (name != null && !name.isJsonNull) {
            ChatServer.preferences()?.edit()?.putString("visitor_name", name.asString)?.apply()
        }
    }
}
