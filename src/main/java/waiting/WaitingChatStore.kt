package waiting

import waitingchats.WaitingChatDetails
import waitingchats.waitingChats

/** Chats waiting for a triggered bot, by conversation id (the map the repository reads too). */
object WaitingChatStore {

    fun put(conversationId: String, details: WaitingChatDetails) {
        waitingChats[conversationId] = details
    }

    fun get(conversationId: String?): WaitingChatDetails? = conversationId?.let { waitingChats[it] }

    fun getWaitingChatDetails(conversationId: String?): WaitingChatDetails? = get(conversationId)

    fun remove(conversationId: String?) {
        conversationId?.let { waitingChats.remove(it) }
    }
}
