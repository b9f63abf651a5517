package visitor

import model.VisitorDetailType
import session.ChatServer
import kotlin.concurrent.thread

/** The visitor's details: kept on the server, the name also in the chat preferences (visitor_name). */
class VisitorRepository

/**
 * Sends one detail of the visitor (PUT /{screenName}/visitors/{visitorId}/details) on a background
 * thread; once the server has it, a name is kept locally too.
 */
fun VisitorRepository.updateVisitorDetail(type: VisitorDetailType, value: String) {
    thread(name = "visitor-detail") {
        val visitorId = ChatServer.settings()?.getVisitorId()
        val reply = ChatServer.call("PUT", ChatServer.json("type" to type.name, "value" to value), "visitors", visitorId, "details")
        if (reply.isSuccess && type == VisitorDetailType.VisitorName) {
            ChatServer.preferences()?.edit()?.putString("visitor_name", value)?.apply()
        }
    }
}
