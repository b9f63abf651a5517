package app.messages

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.api.ChatApiImpl
import app.attachments.AttachmentDataSource
import app.preferences.PreferencesDataSource
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.SalesIQDatabase
import com.zoho.livechat.android.utils.LiveChatPrefs
import conversations.ConversationsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import local.MessagesLocalDataSource
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import stubs.ChatServerStub
import java.io.File

/**
 * Set-up shared by the repository tests: the chat server stand-in on a free loopback port, the
 * session preferences and the conversation row as the app keeps them, and a fresh repository.
 * The repository and its stores are singletons that keep the first Application, so they are
 * reset by reflection between tests (each test has its own Application and database).
 */
abstract class RepositoryTestBase {

    lateinit var app: Application
    lateinit var stub: ChatServerStub
    lateinit var conv: ChatServerStub.Conversation
    lateinit var repo: MessagesRepository

    private val properties = listOf(
        "chat.server.url", "force_fail_message_sending", "transcript_limit", "wms_message_waiting_threshold_duration",
        "is_mobilisten_reply_enabled", "feedback_cards_deletion_expiry_duration"
    )

    @Before
    fun startServer() {
        resetSingletons()
        stub = ChatServerStub.start(0)
        System.setProperty("chat.server.url", stub.url())
        app = RuntimeEnvironment.getApplication()
        conv = stub.openConversation(SCREEN, VISITOR, "Ann Lee")
        prefs { putString("screen_name", SCREEN).putString("visitor_id", VISITOR).putString("visitor_name", "Ann Lee") }
        storeConversation(conv)
        repo = MessagesRepository.getInstance(app)
    }

    @After
    fun stopServer() {
        val scope = MessagesRepository::class.java.getDeclaredField("chatSettings\$delegate")
            .apply { isAccessible = true }.get(repo) as Lazy<*>
        if (scope.isInitialized()) (scope.value as CoroutineScope).cancel()
        stub.stop()
        properties.forEach { System.clearProperty(it) }
        LiveChatPrefs.uploadJobs.clear()
        resetSingletons()
    }

    private fun resetSingletons() = listOf(
        MessagesRepository::class.java, PreferencesDataSource::class.java, ConversationsLocalDataSource::class.java,
        MessagesLocalDataSource::class.java, SalesIQDatabase::class.java, ConversationsRepository::class.java,
        ChatApiImpl::class.java, AttachmentDataSource::class.java
    ).forEach { type ->
        type.getDeclaredField("instance").apply {
            isAccessible = true
            (get(null) as? SQLiteOpenHelper)?.close()
            set(null, null)
        }
    }

    /** Writes the session values where PreferencesDataSource reads them. */
    fun prefs(block: SharedPreferences.Editor.() -> SharedPreferences.Editor) {
        app.getSharedPreferences(PreferencesDataSource.FILE_NAME, Context.MODE_PRIVATE).edit().block().commit()
    }

    fun storeConversation(c: ChatServerStub.Conversation, ack: String = ACK, endTime: Long = 0L) {
        SalesIQDatabase.getInstance(app).writableDatabase.insertWithOnConflict(
            SalesIQDatabase.CONVERSATIONS, null,
            ContentValues().apply {
                put("CHATID", c.chatId)
                put("CONVID", c.id)
                put("VISITORID", c.visitorId)
                put("ACKNOWLEDGEMENTKEY", ack)
                put("CHATENDTIME", endTime)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /** Sends one new message as the chat screen does: ack key, chat, conversation, message id, text. */
    suspend fun send(id: String, text: String?, attachment: Message.Attachment? = null, extras: Message.Extras? = null) =
        repo.sendMessage(ACK, conv.chatId, conv.id, id, null, text, Message.MessageType.Text, attachment, extras, null, null, null)

    fun message(
        id: String,
        type: Message.MessageType = Message.MessageType.Text,
        chatId: String = conv.chatId,
        status: Message.MessageStatus? = Message.MessageStatus.Sent,
        extras: Message.Extras? = null,
        attachment: Message.Attachment? = null,
        meta: Message.Meta? = null
    ) = Message(conv.id, ACK, chatId, type, status, id, "text $id", meta = meta, attachment = attachment, extras = extras)

    fun stored(chatId: String = conv.chatId): List<Message> = runBlocking { repo.getMessages(null, chatId).data!!.first() }

    fun storedMessage(id: String) = stored().single { it.id == id }

    fun progress(chatId: String = conv.chatId) = runBlocking { repo.getMessageProgress(chatId).data!!.first() }

    fun file(name: String, size: Int): File = File(app.cacheDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }

    /** Bottom sync from the stored position, as the chat screen runs it. */
    suspend fun syncBottom() =
        repo.syncMessages(ACK, conv.id, conv.chatId, null, null, null, null, false, sync.MessageSync.SyncType.Bottom, true, false)

    /** Waits (up to 5 s) until the condition holds; background work runs on the IO dispatcher. */
    fun eventually(condition: () -> Boolean) = runBlocking {
        withTimeout(5000) { while (!condition()) delay(20) }
    }

    companion object {
        const val SCREEN = "shop"
        const val VISITOR = "visitor1"
        const val ACK = "ack1"
    }
}
