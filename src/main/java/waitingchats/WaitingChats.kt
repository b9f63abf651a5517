package waitingchats

import java.util.concurrent.ConcurrentHashMap

/** A chat waiting for a bot or operator to pick it up. */
data class WaitingChatDetails(val botId: String?, val botName: String?)

/** Waiting chats by acknowledgement key, held while the app runs. */
internal val waitingChats = ConcurrentHashMap<String, WaitingChatDetails>()

fun getWaitingChatDetails(acknowledgementKey: String?): WaitingChatDetails? =
    acknowledgementKey?.let { waitingChats[it] }
