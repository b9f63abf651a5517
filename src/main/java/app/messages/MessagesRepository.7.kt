package app.messages

import android.app.Application
import attachments.AttachmentDataSource
import com.zoho.livechat.android.modules.messages.data.repository.mapper.mapEntitiesToMessages
import com.zoho.livechat.android.modules.messages.data.repository.mapper.mapEntityToMessage
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import datasource.MessagesDataSource
import keys.preferenceKeyOf
import kotlinx.coroutines.flow.firstOrNull
import preferences.PreferencesDataSource
import repository.MessageRepository
import result.Result
import result.toResult
import settings.PreferenceKey
import sync.SyncTime
import time.Clock
import utils.checkRating
import utils.isNotNullOrEmpty

// Members used below that are declared with the rest of the class:
//   fun getConversationsDataSource(): ConversationsLocalDataSource
//   fun getGson(): Gson
//   fun getRemoteApi(): MessagesDataSource
//   fun getPreferences(): PreferencesDataSource
//   suspend fun cancelAndUpdateStatus(chatId: String, messageId: String)
//   fun deleteLocalFile(message: Message)
internal class MessagesRepository private constructor(
    private val application: Application,
) : MessageRepository {

    companion object {
        private val lock = Any()
        private var instance: MessagesRepository? = null
        internal fun getInstance(application: Application): MessagesRepository {
            // The first caller's Application is kept. Later calls get the same instance whatever
            // they pass in.
            synchronized(lock) {
                var localInstance = instance
                if (localInstance == null) {
                    localInstance = MessagesRepository(application)
                    instance = localInstance
                }
                return localInstance
            }
        }
    }

    enum class RetryType {
        GeneralRetry,
        WmsFailedRetry
    }

    private val remoteDataSource by lazy { MessagesDataSource(application) }
    private val localDataSource by lazy { CommLocalDatasourceImpl(application) }
    private val syncDataSource by lazy { CommSyncDatasourceImpl(application) }
    private val chatSettings by lazy { ChatSettingsDataSourceImpl() }
    private val attachmentDataSource by lazy { AttachmentDataSource(application, localDataSource) }
    private val clock by lazy { Clock() }
    private val preferences by lazy { PreferencesDataSource(application) }
    /**
     * The Boolean argument is ignored, so the answer depends only on the chat id passed to
     * defaultChatPredicate.
     */
    private val chatPredicate: (Boolean, String) -> Boolean = { _, chatId -> defaultChatPredicate(localDataSource, syncDataSource, chatId) }

    override suspend fun getTopAndBottomSyncCompletionData(chatId: String): Result<MessageSyncData> {
        return runCatching {
            val topSyncTime = getConversationsDataSource().getSyncTime(chatId, SyncTime.Type.Top).data
            // Bottom sync is always reported as complete. Top sync counts as complete only when
            // the stored top sync time is exactly -2L; null or any other value gives false.
            MessageSyncData(true, topSyncTime == -2L)
        }.toResult()
    }

    suspend fun updateMessageStatusByIds(
        chatId: String,
        messageIds: List<String>,
        status: Message.MessageStatus
    ): Result<Unit> {
        return getRemoteApi().updateMessageStatuses(chatId, messageIds, status)
    }

    override suspend fun deleteFeedbackCardsIfExpired(datetime: String, isMobileLoggedinEnabled: Boolean): Result<Unit> {
        // Returns a failure rather than success when this preference blocks deletion. A missing
        // preference value counts as not set.
        if (isMobileLoggedinEnabled && getPreferences().getBoolean(preferenceKeyOf(PreferenceKey.ShowFeedbackAfterSkip)).data == true) {
            return Result.failure(Result.Error("ShowFeedbackAfterSkip is enabled"))
        }

        val feedbackMessages = getRemoteApi().readMessage2(sid = null, chatId = datetime, type = Message.MessageType.Feedback).data
            ?: return Result.success(Unit)

        // Only the first element of the result is mapped and checked; any later elements are not
        // examined.
        feedbackMessages.firstOrNull()
            ?.mapEntitiesToMessages(application = application, gson = getGson(), chatPredicate = chatPredicate)
            ?.filter { message ->
                checkRating(message.attachment?.rating)
            }?.forEach {
                // This uses the same chat-id-only check, so isMobileLoggedinEnabled has no effect
                // on it.
                if (chatPredicate(isMobileLoggedinEnabled, it.chatId)) {
                    getRemoteApi().deleteMessagesByType(it.chatId, Message.MessageType.Feedback)
                }
            }
        return Result.success(Unit)
    }

    suspend fun updateSyncTime(chatId: String, type: SyncTime.Type, syncTime: Long?) {
        getConversationsDataSource().updateSyncTime(chatId, type, syncTime)
    }

    override  suspend fun updateMessageVisitor(
        chatId: String,
        visitorId: String,
        visitorName: String
    ): Result<Unit> {
        return getRemoteApi().updateVisitor(chatId, null, null, visitorId, visitorName)
    }

    suspend fun updateSyncTimeList(id: String, syncTime: Long) {
        getConversationsDataSource().updateSyncTimeList(id, syncTime)
    }

    override suspend fun deleteMessage(
        chatId: String,
        messageId: String,
        isMobileLoggedinEnabled: Boolean
    ): Result<Unit> {
        val apiResult = getRemoteApi()
        val messageEntity = apiResult.getMessage(sid = null, chatId = chatId, messageToPayload = null, messageId = messageId).data
        messageEntity?.mapEntityToMessage(application = application, gson = getGson(), chatPredicate = chatPredicate)?.let { message ->
            if (isMobileLoggedinEnabled && message.isChainedMessage()) {

                val chainedMessageEntities = apiResult.getMessagesByIds(message.extras?.chainedMessageIds!!)

                val chainedMessages = chainedMessageEntities.mapEntitiesToMessages(
                    application = application,
                    gson = getGson(),
                    chatPredicate = chatPredicate
                )
                chainedMessages.forEach {
                    deleteLocalFile(it)
                }
                // The whole chain is deleted under the chat id of its first message, not the
                // chatId argument. An empty chain skips the bulk delete.
                chainedMessages.firstOrNull()?.let {
                    apiResult.deleteMessages(it.chatId, chainedMessages.map { chainedMessage -> chainedMessage.id })
                }
            } else {
                deleteLocalFile(message)
            }
        }
        // The requested message is deleted remotely in every case, including when the lookup found
        // nothing or the message was chained.
        return apiResult.deleteMessage(chatId, messageId)
    }

    suspend fun updateVisitorDisplayNames(
        chatId: String,
        visitorName: String
    ): Result<Unit> {
        // A missing visitor WmsId becomes a failed Result rather than an exception.
        val visitorPartID = getPreferences().getVisitorWmsId()
            ?: return Result.fromThrowable(Throwable("Visitor WmsId must not be null"))

        return getRemoteApi().updateVisitorDisplayName(chatId, visitorPartID, visitorName)
    }

    override suspend fun cancelMessagesTransfer(
        chatId: String,
        messageId: String
    ): Result<Unit> {
        // Exceptions here, including one from the !! below, come back as a failed Result instead
        // of propagating.
        return runCatching {
            val apiResult = getRemoteApi()
            val transferMessage = apiResult.getMessage(
                sid = null,
                chatId = chatId,
                messageToPayload = null,
                messageId = messageId
            ).data

            val originalMessage = transferMessage?.mapEntityToMessage(
                application = application,
                gson = getGson(),
                chatPredicate = chatPredicate
            ) ?: return@runCatching

            // With no chained ids, whether null or empty, only the given message is cancelled.
            if (!isNotNullOrEmpty(originalMessage.extras?.chainedMessageIds))  {
                cancelAndUpdateStatus(chatId, messageId)
            } else {
                val messageList = apiResult.getMessagesByIds(
                    originalMessage.extras?.chainedMessageIds!!
                ).takeIf { it.isNotEmpty() } ?: return@runCatching

                val chainedMessages = messageList.mapEntitiesToMessages(
                    application = application,
                    gson = getGson(),
                    chatPredicate = chatPredicate
                )

                val firstChatId = chainedMessages.firstOrNull()?.chatId

                if (firstChatId != null) {
                    // All chained messages are first marked Failure in one call, and the returned
                    // Result is not checked. Each message is then cancelled individually using the
                    // chatId argument.
                    updateMessageStatusByIds(
                        firstChatId,
                        chainedMessages.map { it.id },
                        Message.MessageStatus.Failure
                    )
                }

                chainedMessages.forEach {
                    cancelAndUpdateStatus(chatId, it.id)
                }
            }
        }.toResult()
    }
}
