package store

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ConversationProvider
import java.util.concurrent.ConcurrentHashMap

/** Conversations in which the visitor has sent a message while the app runs. */
object ConversationStore {

    private val conversationsWithSentMessage = ConcurrentHashMap.newKeySet<String>()

    fun markMessageSent(conversationId: String?) {
        conversationId?.let { conversationsWithSentMessage.add(it) }
    }

    /** Stores the chat in the conversations table. */
    fun syncConversation(chat: SalesIQChat?) = ConversationProvider.syncConversation(chat)
}
