package session

import android.app.Application
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.messages.MessagesRepository
import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import connection.ConnectionManager
import kotlinx.coroutines.runBlocking
import sync.MessageSync.SyncType
import kotlin.concurrent.thread

/**
 * The session's live feed: while the session is connected, a thread reads the events the chat server
 * makes for it (GET /{screenName}/sessions/{sessionId}/events/{after}, a long poll), stores what each
 * says where the app reads it, and tells the chat screen with the broadcast it sends itself.
 */
internal object ChatEvents {

    @Volatile
    private var reader: Thread? = null

    /** Reads the events of [sessionId] until the session is no longer connected or a new one started reading. */
    fun start(sessionId: String) {
        thread(start = false, isDaemon = true, name = "chat-events") {
            var after = 0
            while (reading()) {
                val events = ChatServer.call("GET", null, "sessions", sessionId, "events", after.toString())
                    .data?.takeIf { it.isJsonArray }?.asJsonArray
                // The server out of reach is asked again a second later.
                if (events == null) Thread.sleep(1000)
                events?.forEach {
                    after++
                    if (reading()) store(it.asJsonObject)
                }
            }
        }.also { reader = it }.start()
    }

    private fun reading() =
        reader == Thread.currentThread() && ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED

    /** Stores what [event] says of its chat, if the app keeps that chat, then has the chat's screen refresh. */
    private fun store(event: JsonObject) {
        val chat = ChatServer.gson.fromJson(event.get("chat"), ServerChat::class.java)
        val app = MobilistenInitProvider.applicationContext() as? Application ?: return
        val stored = LiveChatUtil.getChat(chat.chid) ?: return
        val repository = MessagesRepository.getInstance(app)
        when (event.get("type").asString) {
            // The visitor's message is on the server: the delivery check finds it sent.
            "sent" -> runBlocking { repository.sendReply(stored.chid, event.get("clientMessageId").asString, Message.MessageStatus.Sent) }
            "message" -> runBlocking {
                repository.syncMessages(stored.visitorid, stored.convID, stored.chid, stored.rchatid, null, null, null, false, SyncType.Bottom, true, false)
            }
            // The chat was accepted, queued, transferred, closed, ended or missed.
            else -> {
                chat.storeStateIn(stored)
                stored.attenderid = chat.attenderId
                stored.attenderName = chat.attenderName
                ConversationProvider.syncConversation(stored)
                if (chat.status > 2) ChatSession.onChatClosed(chat.chid) else ChatSession.onChat(chat)
            }
        }
        LocalBroadcastManager.getInstance(app)
            .sendBroadcast(Intent("receivelivechat").putExtra("message", "refreshchat").putExtra("chid", stored.chid))
    }
}
