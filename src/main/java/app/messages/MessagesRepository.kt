package app.messages

import android.app.Application

import app.attachments.AttachmentDataSource
import app.chat.ChatData
import app.messages.domain.MessagesRepositoryContract
import app.preferences.PreferencesDataSource
import app.preferences.keys.PreferenceKey
import app.preferences.mapping.keyOf
import app.time.TimeProvider
import app.util.ObjectUtil

import com.zoho.livechat.android.modules.common.data.remote.responses.toResultOrNull
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.common.result.toSalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toMessage
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.utils.LiveChatUtil

import kotlinx.coroutines.flow.Flow

import java.io.File

class MessagesRepository private constructor(private val application: Application) : MessagesRepositoryContract {

    enum class RetryMode {
        GeneralRetry,
        WmsFailedRetry
    }

    private val remoteDataSource by lazy(RemoteDataSourceInitializer)

    private val localDataSource by lazy(LocalDataSourceInitializer)

    private val syncDataSource by lazy(SyncDataSourceInitializer)

    private val attachmentDataSource: AttachmentDataSource by lazy {
        AttachmentDataSource.getInstance(application)
    }

    private val chatSettings by lazy(ChatSettingsInitializer)

    private val clock by lazy(ClockInitializer)

    private val preferences by lazy {
        PreferencesDataSource.getInstance(application)
    }

    // True when the chat ended longer ago than the feedback validity duration.
    private val chatPredicate: (Boolean, String) -> Boolean = { ifConversationLoaded, chatId ->
        LiveChatUtil.log("FeedbackTest")
        var result: Boolean
        val validityEnv = System.getProperty("feedback_cards_deletion_expiry_duration", null)?.toLongOrNull()
        val feedbackValidityDuration: Long = validityEnv ?: run {
            // The preference value is treated as minutes and scaled to milliseconds, so 1440 gives
            // 1440 * 60 * 1000 = 86,400,000 ms. A value set by the system property is used as-is,
            // without this scaling.
            val ff = getPreferences().getLong(keyOf(PreferenceKey.FeedbackValidityDuration), 24 * 60 * 60L)
            val minutes = ff.data as Long? ?: 24 * 60 * 60L
            minutes * 60 * 1000
        }
        val currentTime = TimeProvider.currentTime()
        if (ifConversationLoaded && getPreferences().getBoolean(keyOf(PreferenceKey.ShowFeedbackAfterSkip)).data == true) {
            // When the conversation is loaded and ShowFeedbackAfterSkip is true, the card never
            // counts as expired.
            result = false
        } else {
            val chat = getConversationsDataSource().getChat(chatId)
            // A missing chat, or one whose end time is not above zero, never counts as expired.
            result = chat?.let {
                ObjectUtil.isGreaterThan(it.chatEndTime, 0) && currentTime > it.chatEndTime + feedbackValidityDuration
            } ?: false

        }
        result
    }

    override suspend fun readMessage(chatId: String, messageId: String): SalesIQResult<Unit> {
        val currentScreenName = getPreferences().getScreenName()
        val isReadReceiptsEnabled = getPreferences().isReadReceiptsEnabled()
        if (currentScreenName != null) {
            if (isReadReceiptsEnabled) {
                val remote = getChatApi().readMessage(currentScreenName, chatId, messageId)
                // The local read status is set to true even when the remote call fails.
                getRemoteApi().updateReadStatus(null, chatId, messageId, true)
                // If the remote response gives no result, this falls through to the
                // read-receipts-disabled failure.
                remote.toResultOrNull()?.let { return it }
            }
        } else {
            // A null screen name is also reported to chat data listeners before the failure is
            // returned.
            val failureData = ChatData.Error("Screen name must not be null")
            sendChatData(failureData)
            return SalesIQResult.failure(Throwable("Screen Name must not be Null for readMessage()"))
        }
        return SalesIQResult.failure(Throwable("Message (ID - $messageId) cannot be read as the Read receipts feature was disabled"))
    }

    override fun setMessageStatus(chatId: String, messageId: String, status: Int?): SalesIQResult<Unit> {
        // Exceptions from the local write come back as a failure result instead of being thrown.
        return runCatching {
            setMessageStatusLocal(chatId, messageId, status)
            Unit
        }.toSalesIQResult()
    }

    override suspend fun getAllMessages(): SalesIQResult<Flow<List<Message>>> {
        val remote = getRemoteApi().getMessages()
        return remote.map { local -> MessagesMapper(local, this) }
    }

    override suspend fun getMessage(
        id: String,
        chatId: String,
        refer: Message.Position
    ): SalesIQResult<Message?> {
        val remote = getRemoteApi().getMessage(id, chatId, refer == Message.Position.Top)
        return remote.map { message ->
            message?.let { it.toMessage(application, getGson(), _chatPredicate = chatPredicate) }
        }
    }

    override fun getMessageProgress(chatId: String): SalesIQResult<Flow<List<MessageProgress>>> {
        return runCatching {
            MessageProgressSource(getProgressMap(), chatId)
        }.toSalesIQResult()
    }


    companion object {
        private var instance: MessagesRepository? = null
        private var lock = Any()

        /**
         * The lock ensures only one instance is created. The first caller's application is kept,
         * and later arguments are ignored.
         */
        fun getInstance(application: Application): MessagesRepository {
            return synchronized(lock) {
                var _instance = instance
                if (_instance == null) {
                    _instance = MessagesRepository(application)
                    instance = _instance
                }
                _instance
            }
        }

        internal fun deleteLocalFile(message: Message) {
            // Does nothing when there are no extras or no local path. The result of the delete is
            // ignored.
            message.extras?.localFilePath?.let {
                File(it).delete()
            }
        }
    }


}
