package app.messages

import android.app.Application
import app.action.MessageActionType
import app.api.ChatApi
import app.api.ChatApiImpl
import app.datasource.LocalDataSource
import app.datasource.RemoteDataSource
import app.datasource.RemoteDataSourceImpl
import app.gson.GsonProvider
import app.mapper.toMessageEntities
import app.mapper.toMessageEntity
import app.preferences.Preferences
import app.repository.MessageRepository
import app.user.UserInfo
import app.util.Clock
import app.util.FileUtil
import com.google.gson.Gson
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.common.result.toSalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toDomainMessage
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toDomainMessages
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.utils.LiveChatPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlin.coroutines.coroutineContext

internal class MessagesRepository private constructor(
    private val application: Application
) : MessageRepository {

    /**
     * Nothing here is built until its getter is first called, and each is built once per instance.
     */
    private val remoteDataSource: Lazy<MutableStateFlow<HashMap<String, List<MessageProgress>>>> =
        lazy {
            MutableStateFlow(hashMapOf())
        }
    private val chatApi = lazy {
        ChatApiImpl(application)
    }
    private val localDataSource = lazy {
        LocalDataSource(application)
    }
    private val attachmentDataSource = lazy {
        UserInfo(application)
    }

    private val remoteApi = lazy {
        RemoteDataSourceImpl(application, chatApi.value, localDataSource.value)
    }

    private val clock = lazy {
        Clock()
    }
    private val preferences = lazy {
        Preferences(application)
    }
    /**
     * Always returns false; getReplyState, fetchReplyState and retrySendingMessage all hand out
     * this same function.
     */
    private val chatPredicate: (Boolean, String) -> Boolean = { _, _ -> false }

    fun getPreferences(): Preferences {
        return preferences.value
    }


    fun getUserInfo(): UserInfo {
        return attachmentDataSource.value
    }

    fun getGson(): Gson {
        return GsonProvider.getGson()
    }

    fun getRemoteApi(): RemoteDataSource {
        return remoteApi.value
    }

    fun getChatApi(): ChatApi {
        return chatApi.value
    }
    fun getProgressMap(): MutableStateFlow<HashMap<String, List<MessageProgress>>> {
        return remoteDataSource.value
    }

    fun getReplyState(): (Boolean, String) -> Boolean = chatPredicate

    override suspend fun fetchReplyState(): SalesIQResult<(Boolean, String) -> Boolean> {
        return runCatching { chatPredicate }.toSalesIQResult()
    }

    override suspend fun uploadMessage(message: Message, flag: Boolean): SalesIQResult<Unit> {
        return getRemoteApi().updateMessage(
            message.toMessageEntity(getGson(), getPreferences().getVisitorId() ?: ""),
            flag
        )
    }

    override fun isMessageActionEnabled(messageAction: MessageActionType): SalesIQResult<Boolean> {
        return SalesIQResult.success(
            when (messageAction) {
                MessageActionType.Read -> getPreferences().isMessageReadEnabled()
                MessageActionType.Edit -> getPreferences().isMessageEditEnabled()
                // Reply is enabled unless the system property is set to a value other than "true".
                MessageActionType.Reply -> System.getProperty("is_mobilisten_reply_enabled", "true") == "true"
                // Action types not listed here are always reported as enabled.
                MessageActionType.Delete -> getPreferences().isMessageDeleteEnabled()
                else -> true
            }
        )
    }

    override suspend fun addMessages(messages: List<Message>, shouldMarkAsRead: Boolean?): SalesIQResult<Unit> {
        // A missing visitor id is mapped as an empty string.
        messages.toMessageEntities(getGson(), getPreferences().getVisitorId() ?: "").forEach { messageEntity ->
            var entity = messageEntity
            // Any client time already stored is looked up under this entity's chatId.
            val existingEntity = getRemoteApi().getMessageEntity(entity.chatId).data
            // Keep the client time already stored, unless it is unset (-1)
            val existingTime = existingEntity?.time
            if (existingTime != null && existingTime.clientTime != -1L) {
                entity = entity.copy(time = entity.time.copy(clientTime = existingTime.clientTime))
            }
            // Null leaves the unread flag as mapped; true stores the message as read, false as
            // unread.
            if (shouldMarkAsRead != null) {
                entity = entity.copy(isUnread = !shouldMarkAsRead)
            }
            getRemoteApi().insertMessageEntity(entity, true)
        }
        // Success is returned once every entity is inserted; exceptions from the data source are
        // not caught here.
        return SalesIQResult.success(Unit)
    }

    fun joinNonEmptyKeys(list: List<Pair<Any?, String?>>): String {
        val result = StringBuilder()
        val keys = list.filter { FileUtil.isNotEmpty(it.second) || it.second.toString().isEmpty() }
            .joinToString(", ") { it.first.toString() }
        // The result always ends with '.', so when no pair passes the filter it is just ".".
        result.append(keys)
        result.append('.')
        return result.toString()
    }

    override suspend fun retrySendingMessage(chatId: String, messageId: String): SalesIQResult<Boolean> {
        var isLargeFile = false
        var sendResult: SalesIQResult<Unit>? = null
        val messageResult = getRemoteApi().getMessage(null, chatId, null, messageId = messageId)
        if (messageResult.isSuccess) {
            val message = messageResult.data?.toDomainMessage(
                application,
                getGson(),
                chatPredicate = chatPredicate
            )
            // Messages without chainedMessageIds are retried on their own; otherwise the whole
            // chain is re-sent as one message.
            if (!FileUtil.isNotNull(message?.extras?.chainedMessageIds)) {
                val hasExtras = FileUtil.isNotNull(message?.extras)
                // Read before sendReply below changes the stored status, so the retry type still
                // reflects the status the message failed with.
                val previousStatus = message?.status
                sendReply(
                    chatId,
                    messageId,
                    if (hasExtras) Message.MessageStatus.Uploading else Message.MessageStatus.Sending
                )
                if (hasExtras) {
                    // Stores the current coroutine's job under "chatId_messageId" (for example
                    // "c1_m9"), so the upload is tied to the retry running here.
                    LiveChatPrefs.uploadJobs[chatId + "_" + messageId] = coroutineContext.job
                }
                // Without a message or conversation id nothing is sent, sendResult stays null, and
                // the fetch result is returned.
                if (FileUtil.isNotNull(message) && FileUtil.isNotNull(message?.conversationId)) {
                    val retryMessage = message!!
                    // Files of 51200000 bytes or more are reported as large
                    if (FileUtil.orZero(retryMessage.extras?.localFileSize) >= 51200000L) {
                        isLargeFile = true
                    }
                    sendResult = sendMessage(
                        retryMessage.acknowledgementKey,
                        chatId,
                        retryMessage.conversationId!!,
                        messageId,
                        retryMessage.replyTo?.uniqueID,
                        retryMessage.content,
                        retryMessage.messageType,
                        retryMessage.attachment,
                        retryMessage.extras,
                        retryMessage.respondedMessage,
                        null,
                        if (previousStatus == Message.MessageStatus.WmsFailure) RetryType.WmsFailedRetry else RetryType.GeneralRetry
                    )
                }
            } else {
                val chainedMessages = getRemoteApi()
                    .getMessagesByIds(message?.extras?.chainedMessageIds!!)
                    .toDomainMessages(application, getGson())
                var hasWmsFailure = false
                chainedMessages.forEach { chainedMessage ->
                    if (!hasWmsFailure) {
                        hasWmsFailure = chainedMessage.status == Message.MessageStatus.WmsFailure
                    }
                    // Each chained message is marked Uploading if it has a local file path,
                    // otherwise Sending.
                    getRemoteApi().updateMessageStatus(
                        chainedMessage.chatId,
                        chainedMessage.id,
                        if (FileUtil.isNotNullOrEmpty(chainedMessage.extras?.localFilePath)) Message.MessageStatus.Uploading else Message.MessageStatus.Sending
                    )
                }
                sendResult = sendAsSingleMessage(
                    message!!.acknowledgementKey,
                    message.chatId,
                    message.conversationId!!,
                    chainedMessages,
                    if (hasWmsFailure) RetryType.WmsFailedRetry else RetryType.GeneralRetry
                )
            }
        }
        val mappedResult = messageResult.map { isLargeFile }
        // A send outcome takes precedence; otherwise success or failure comes from the message
        // fetch. Both carry isLargeFile as their value.
        return sendResult?.map { isLargeFile } ?: mappedResult.map { isLargeFile }
    }

    /**
     * Returns the chat id of the first stored message with a temporary chat id, else null.
     * Failures are returned as a failed result.
     */
    override suspend fun getTempChatIdOrNull(visitorId: String): SalesIQResult<String?> {
       return runCatching {
            // Returns the first match in the order getAllMessages yields, so only one temporary
            // chat id is reported.
            getRemoteApi().getAllMessages(visitorId).firstOrNull {
                it.chatId in listOf(
                    "temp_chid",
                    "trigger_temp_chid",
                    "proactive_chid"
                )
            }?.chatId
        }.toSalesIQResult()
    }

    override suspend fun updateMessageType(id: String, messageType: Message.MessageType): SalesIQResult<Unit> {
        return getRemoteApi().updateMessageType(id, messageType)
    }

    enum class RetryType {
        GeneralRetry,
        WmsFailedRetry
    }

    companion object {
        private var instance: MessagesRepository? = null
        private var lock = Any()

        fun getInstance(application: Application): MessagesRepository {
            // Creation is done under the lock so concurrent callers share one instance; after the
            // first call the application argument is ignored.
            synchronized(lock) {
                var repository = instance
                if (repository == null) {
                    repository = MessagesRepository(application)
                    instance = repository
                }
                return repository
            }
        }
    }

}
