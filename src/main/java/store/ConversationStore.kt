package store

import java.util.concurrent.ConcurrentHashMap

/** Conversations in which the visitor has sent a message while the app runs. */
object ConversationStore {

    private val conversationsWithSentMessage = ConcurrentHashMap.newKeySet<String>()

    fun markMessageSent(conversationId: String?) {
        conversationId?.let { conversationsWithSentMessage.add(it) }
    }
}
