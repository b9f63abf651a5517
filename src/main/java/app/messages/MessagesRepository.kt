package app.messages

import android.app.Application

import app.action.MessageActionType
import app.api.ChatApi
import app.api.ChatApiImpl
import app.attachments.AttachmentDataSource
import app.chat.ChatData
import app.datasource.RemoteDataSource
import app.datasource.RemoteDataSourceImpl
import app.gson.GsonProvider
import app.mapper.toMessageEntities
import app.mapper.toMessageEntity
import app.preferences.Preferences
import app.preferences.PreferencesDataSource
import app.preferences.keys.PreferenceKey
import app.preferences.mapping.keyOf
import app.time.TimeProvider
import app.user.UserInfo
import app.util.Clock
import app.util.FileUtil
import app.util.ObjectUtil

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.toResultOrNull
import com.zoho.livechat.android.modules.common.data.remote.responses.toSalesIQResult
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.common.result.toSalesIQResult
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.data.repository.mapper.mapEntitiesToMessages
import com.zoho.livechat.android.modules.messages.data.repository.mapper.mapEntityToMessage
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toDomainMessage
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toDomainMessages
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toMessage
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toMessageList
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.modules.messages.ui.fragments.copy
import com.zoho.livechat.android.utils.LiveChatPrefs
import com.zoho.livechat.android.utils.LiveChatUtil

import conversations.ConversationsRepository;
import coroutines.CoroutineProvider
import datasource.MessagesDataSource
import domain.MessageRepository
import entities.UploadFileType;
import kotlinx.coroutines.CoroutineDispatcher
import errors.ConversationInvalidError;
import errors.ConversationUnavailableError;
import errors.MessagesOutOfSyncError;
import errors.RequestFailure
import extensions.isGreaterThan
import extensions.toFormattedTime
import extensions.toLongOrZero
import keys.preferenceKeyOf
import livechat.R
import local.MessagesLocalDataSource;
import locks.MessageLocks
import mapper.MessageListEntityMapper
import mapper.toEntity
import mappers.MessageResponseMapper
import mappers.toMessageEntity
import payload.ChatPayload
import remote.MessagesRemoteDataSource;
import result.Resource;
import result.Result
import result.toResult
import results.DataResult
import settings.SettingsDataSource
import sync.MessageSync.SyncType
import sync.SyncMessages;
import sync.SyncTime
import time.currentServerTime
import util.isNotNull
import util.isNotNullOrEmpty
import util.isNull
import utils.CommonUtil;
import utils.checkRating
import utils.extractTextSegments
import utils.formatSenderName
import utils.formatTime
import utils.fromJsonSafe
import utils.isNotNullOrEmpty
import utils.normalizeContent
import waitingchats.getWaitingChatDetails

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

import java.io.File

typealias RetryMode = MessagesRepository.RetryType

class MessagesRepository private constructor(
    private val application: Application
) : MessageRepository {

    enum class RetryType {
        GeneralRetry,
        WmsFailedRetry
    }

    private val remoteDataSource by lazy { MessagesDataSource(application) }
    private val localDataSource by lazy { CommLocalDatasourceImpl(application) }
    private val syncDataSource by lazy { CommSyncDatasourceImpl(application) }
    private val chatSettings by lazy { ChatSettingsDataSourceImpl() }
    private val clock = lazy {
        Clock()
    }

    private val attachmentDataSource: AttachmentDataSource by lazy {
        AttachmentDataSource.getInstance(application)
    }

    private val gsonProvider: Lazy<Gson> = lazy { GsonProvider.getGson() }

    // True when the chat ended longer ago than the feedback validity duration.
    private val chatPredicate: (Boolean, String) -> Boolean = { ifConversationLoaded, chatId ->
        LiveChatUtil.log("FeedbackTest")
        var result: Boolean
        val validityEnv = System.getProperty("feedback_cards_deletion_expiry_duration", null)?.toLongOrNull()
        val feedbackValidityDuration: Long = validityEnv ?: run {
            // The preference value is treated as minutes and scaled to milliseconds, so 1440 gives
            // 1440 * 60 * 1000 = 86,400,000 ms. A value set by the system property is used as-is,
            // without this scaling.
            val storedValidity = getPreferences().getLong(keyOf(PreferenceKey.FeedbackValidityDuration), 24 * 60L)
            val minutes = storedValidity.data as Long? ?: 24 * 60 * 60L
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

    /**
     * Returns false for every argument pair, so every mapping in this class receives a predicate
     * that never matches.
     */
    private val wmsPredicate: (addToFailureQueue: Boolean, chatId: String) -> Boolean = { _, _ -> false }

    val conversationsDataSourceLazy: Lazy<ConversationsLocalDataSource>
    val settingsDataSourceLazy: Lazy<SettingsDataSource>
    val preferencesLazy: Lazy<PreferencesDataSource>

    init {
        // Opened at once: LiveChatUtil.getChat reads the conversations through the same store.
        conversationsDataSourceLazy = lazyOf(ConversationsLocalDataSource.getInstance(application))
        settingsDataSourceLazy = lazy { preferences }
        preferencesLazy = lazy {
            PreferencesDataSource.getInstance(application)
        }
    }

    private val messageProgressCache: MutableStateFlow<HashMap<String, List<MessageProgress>>> =
        MutableStateFlow(hashMapOf())

    /**
     * Nothing here is built until its getter is first called, and each is built once per instance.
     */
    private val chatApi by lazy {
        ChatApiImpl(application)
    }

    private val remoteApi by lazy {
        RemoteDataSourceImpl(application)
    }

    val conversationsLocalDataSource: ConversationsLocalDataSource by lazy { ConversationsLocalDataSource.getInstance(application) }
    val conversationsRepository: ConversationsRepository by lazy { ConversationsRepository.getInstance(application) }
    val gson: Gson by lazy { Gson() }
    val messagesLocalDataSource: MessagesLocalDataSource by lazy { MessagesLocalDataSource.getInstance(application) }
    val messagesRemoteDataSource: MessagesRemoteDataSource by lazy { MessagesRemoteDataSource.getInstance(application) }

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

    override suspend fun syncMessages(
        acknowledgementKey: String?,
        conversationId: String?,
        chatId: String?,
        referenceId: String?,
        messageId: String?,
        fromTime: Long?,
        toTime: Long?,
        isZldtSync: Boolean,
        syncType: SyncType?,
        useStoredSyncTime: Boolean,
        isFollowUpSync: Boolean
    ): DataResult<MessageSyncData> {
        var type = syncType
        // Reconnection is handled exactly like a Bottom sync in every later step.
        if (syncType == SyncType.Reconnection) {
            type = SyncType.Bottom
        }
        // Page size from the "transcript_limit" property, kept within 20..99
        val limit = ObjectUtil.toInteger(System.getProperty("transcript_limit", "50"))
            .coerceAtLeast(20)
            .coerceAtMost(99)
        val screenName = getCommonPreferences().getScreenName()
        // A stored sync time is read only for non-zldt syncs that ask for it; otherwise it stays
        // null and Bottom/Top paging starts fresh.
        val syncTime: Long? = if (!isZldtSync && useStoredSyncTime) {
            getConversationsDataSource().getSyncTime(chatId, type).data
        } else {
            null
        }

        // A stored sync time of -2 means the top of the conversation has already been reached
        if (type == SyncType.Top && syncTime == -2L) {
            // The request is skipped and only the stored completion data is returned.
            return DataResult.success(getSyncCompletionData(chatId).data!!)
        }

        // Missing inputs produce a failed response instead of throwing, so execution still reaches
        // the completion data returned at the end.
        val response: SalesIQResponse<List<MessageResponse>> = if (!screenName.isNullOrEmpty()) {
            if (isZldtSync) {
                val zldt = getCommonPreferences().getZldt()
                (if (zldt != null) getMessagesRemoteDataSource().getMessagesByZldt(screenName, zldt) else null)
                    ?: run {
                        val message = "The following variable(s) must not be null for /messages (GET): " +
                            joinNullVariableNames(buildList<Pair<String?, String>> { add(Pair(null, "zldt")) })
                        reportFailure(RequestFailure.MissingSession(message))
                        SalesIQResponse.failure(Throwable(message))
                    }
            } else {
                (
                    if (conversationId != null) {
                        // Start time is null for Top or ScrollToMessage, or whenever messageId is
                        // given. LoadMore pages from fromTime and Bottom from the stored sync
                        // time. Direction is "bottom" unless the sync is Top or a non-Bottom sync
                        // has a stored time.
                        // LoadMore always pages upwards, to older messages.
                        getMessagesRemoteDataSource().getMessages(
                            screenName,
                            conversationId,
                            limit,
                            if ((type != SyncType.Bottom && type != SyncType.LoadMore) || messageId != null) {
                                null
                            } else if (type == SyncType.LoadMore) {
                                fromTime
                            } else {
                                syncTime
                            },
                            if (type == SyncType.Top && messageId == null) toTime else null,
                            if (type == SyncType.Top || type == SyncType.LoadMore || (syncTime != null && type != SyncType.Bottom)) null else "bottom",
                            messageId
                        )
                    } else {
                        null
                    }
                    ) ?: run {
                    val message = "The following variable(s) must not be null for /messages (GET): " +
                        joinNullVariableNames(buildList<Pair<String?, String>> { add(Pair(null, "conversationId")) })
                    reportFailure(RequestFailure.MissingParameters(message))
                    SalesIQResponse.failure(Throwable(message))
                }
            }
        } else {
            val message = "The following variable(s) must not be null for /messages (GET): " +
                joinNullVariableNames(
                    buildList<Pair<String?, String>> {
                        // zldt is listed only for a zldt sync whose zldt is missing, while
                        // screenName is always listed.
                        if (isZldtSync && ObjectUtil.isNull(getCommonPreferences().getZldt())) {
                            add(Pair(null, "zldt"))
                        }
                        add(Pair(screenName, "screenName"))
                    }
                )
            reportFailure(RequestFailure.MissingParameters(message))
            SalesIQResponse.failure(Throwable(message))
        }

        if (response.isSuccess) {
            val responses = response.data
            if (responses != null) {
                val chat = getConversationsDataSource().getChat(chatId)
                val messages = MessageResponseMapper.toMessageEntities(
                    responses,
                    application,
                    chat ?: getConversationsDataSource().getChatFromAcknowledgementKey(acknowledgementKey),
                    acknowledgementKey,
                    conversationId,
                    chatId,
                    referenceId,
                    getCommonPreferences().getVisitorId(),
                    getMessageParser()
                )
                if (messages != null) {
                    if (type != SyncType.ScrollToMessage && type != SyncType.LoadMore) {
                        // Bottom syncs that resume from a positive stored time insert their
                        // messages further down, together with the unsynced-time list. A lone
                        // message here is checked as a boundary, and if that check returns false
                        // its server time is dropped from the unsynced list.
                        if (type == SyncType.Bottom && ObjectUtil.isNotNull(syncTime) && syncTime!! > 0L) {
                            val lastResponse = responses.lastOrNull()
                            if (lastResponse != null && messages.size == 1) {
                                if (processBoundaryMessage(lastResponse, chatId) == false) {
                                    getConversationsDataSource().removeUnSyncTimeList(chatId, lastResponse.serverTime)
                                }
                            }
                        } else {
                            getMessagesLocalDataSource().insertMessages(messages)
                        }
                        // Keep loading newer pages while the server reports more data
                        if (!isFollowUpSync && type == SyncType.Bottom && response.moreDataAvailable && fromTime != null) {
                            // The follow-up call passes isFollowUpSync = true and fromTime = null,
                            // so it never recurses again, and its result is ignored.
                            syncMessages(
                                acknowledgementKey,
                                conversationId,
                                chatId,
                                referenceId,
                                null,
                                null,
                                null,
                                isZldtSync,
                                SyncType.Bottom,
                                false,
                                true
                            )
                        }
                        // Modified messages are fetched only when the header time is newer than
                        // the stored one. The fetch starts at the latest local server time, or the
                        // last mapped message's time if nothing is stored, and uses the maximum
                        // page size of 99.
                        val lastModifiedTime = response.headers?.get("message_last_modified_time")?.toLongOrNull()
                        if (lastModifiedTime != null) {
                            val lastMessageTime = messages.lastOrNull()?.time
                            val storedLastModifiedTime =
                                getConversationsDataSource().getMessageLastModifiedTime(chatId).data
                            var startTime = getMessagesLocalDataSource().getLatestServerTime(chatId).data
                            if (storedLastModifiedTime == null || storedLastModifiedTime < lastModifiedTime) {
                                if (startTime == null) {
                                    startTime = lastMessageTime?.serverTime
                                }
                                if (startTime != null && conversationId != null) {
                                    syncModifiedMessages(
                                        acknowledgementKey,
                                        conversationId,
                                        chatId,
                                        referenceId,
                                        startTime,
                                        lastModifiedTime,
                                        99
                                    )
                                }
                            }
                        }
                    } else {
                        // The first response is treated as a boundary unless it has sequence 1 or
                        // is the only one. The last is always treated as one, so a single response
                        // is processed once.
                        responses.firstOrNull()
                            ?.takeIf { !(it.sequenceId == 1L || responses.size <= 1) }
                            ?.let { processBoundaryMessage(it, chatId) }
                        responses.lastOrNull()?.let { processBoundaryMessage(it, chatId) }
                    }

                    if (!isZldtSync) {
                        if (type == SyncType.Top) {
                            if (!response.moreDataAvailable) {
                                // Storing -2 makes later Top syncs for this chat return early
                                // above.
                                updateSyncTime(chatId, type, -2L)
                            }
                        } else {
                            if (type == SyncType.Bottom && ObjectUtil.isNull(syncTime) && !response.moreDataAvailable) {
                                // A first Bottom sync that received everything has also reached
                                // the top, so Top is marked complete.
                                updateSyncTime(chatId, SyncType.Top, -2L)
                            }
                            // An empty page keeps the stored position.
                            if (responses.isNotEmpty()) {
                                updateSyncTime(chatId, type, responses.lastOrNull()?.serverTime)
                            }
                        }
                    }

                    if (type == SyncType.ScrollToMessage ||
                        (type == SyncType.Bottom && ObjectUtil.isNotNull(syncTime) && syncTime!! > 0L)
                    ) {
                        val localDataSource = getMessagesLocalDataSource()
                        val unSyncedTimes = getConversationsDataSource().getUnSyncedTimeList(chatId).data
                        localDataSource.insertMessagesWithUnSyncedTimes(chatId, messages, unSyncedTimes)
                    } else {
                        val serverTimes = messages.map { it.time.serverTime }.toMutableList()
                        if (type == SyncType.LoadMore) {
                            // Only the server-time list is reversed for LoadMore; the messages are
                            // inserted in their received order.
                            serverTimes.reverse()
                            getMessagesLocalDataSource().insertMessages(messages)
                        }
                        updateUnSyncedTimeList(chatId, serverTimes)
                    }
                    refreshDateDifferenceContents(acknowledgementKey, chatId)
                }
            }
        }

        val syncData = getSyncCompletionData(chatId).data!!
        @Suppress("UNCHECKED_CAST")
        val syncResponse = response as SalesIQResponse<MessageSyncData>
        // moreDataAvailable is reported only for Bottom syncs; every other type reports false.
        return (
            syncResponse.copy(
                syncData.copy(if (type == SyncType.Bottom) response.moreDataAvailable else false)
            )
        ).toSalesIQResult()
    }

    override suspend fun getLastMessagesList(): SalesIQResult<List<Message>> {
        return getRemoteApi().getLastMessages().map {
            it.toMessageList(
                application,
                gson = getGson(),
                wmsPredicate = wmsPredicate
            )
        }
    }

    override fun getMessages(conversationId: String?, chatId: String): SalesIQResult<Flow<List<Message>>> {
        return getRemoteApi().getMessages(conversationId, chatId).map { messagesFlow ->
            messagesFlow.map { entities ->
                entities.toMessageList(application, gson = getGson(), wmsPredicate = wmsPredicate)
            }
        }
    }

    override suspend fun deleteMessageFromRemote(chatId: String?, messageId: String?): SalesIQResult<Unit> {
        val screenName = preferences.getScreenName()

        // A null or empty screen name fails without calling the API, and the error names the
        // missing variable.
        val response = if (screenName.isNullOrEmpty()) {
            val params = mutableListOf<Pair<Any?, String>>().apply {
                add(Pair(screenName, "screenName"))
            }
            SalesIQResponse.failure(
                Throwable("The following variable must not be null for delete message (DELETE): " + getInvalidVariableNames(params))
            )
        } else
            getChatApi().deleteMessage(screenName, chatId, messageId)

        return response.toSalesIQResult()
    }

    // Turns the latest inline form message back into a plain text message.
    override suspend fun removeInlineFormButton(chatId: String?): SalesIQResult<Unit> {
        var message: Message? = null
        val response = getRemoteApi().getMessagesOfType(null, chatId, Message.MessageType.InlineForm)
        if (response.isSuccess()) {
            val messageEntities = response.data().firstOrNull()
            val meta = if (messageEntities != null) {
                val currentMeta = if (messageEntities.isNotEmpty()) {
                    message =
                        messageEntities.firstOrNull()?.toMessage(application, gson = getGson(), wmsPredicate = wmsPredicate)
                    // The JSON round trip builds a separate Meta, so the copy below does not share
                    // it with the original message.
                    getGson().fromJsonSafe(getGson().toJson(message?.meta), Message.Meta::class.java)
                } else {
                    null
                }
                // A null or empty result leaves meta null and message null, so no update is
                // written.
                currentMeta?.copy(isRead = false)
            } else {
                null
            }

            val currentMessage = message
            if (currentMessage != null) {
                val updatedMessage = currentMessage.copy(type = Message.MessageType.Text, meta = meta)
                val messageEntity =
                    toMessageEntity(
                        updatedMessage,
                        getGson(),
                        preferences.getVisitorId().orEmpty()
                    )
                getRemoteApi().updateMessage(messageEntity)
            }
        }
        // The result reflects only the fetch. The outcome of updateMessage is not passed back.
        return response.map { Unit }
    }

    override suspend fun updateRespondedMessage(
        chatId: String?,
        messageId: String?,
        message: Message.RespondedMessage?
    ): SalesIQResult<Unit> {
        return getRemoteApi().updateRespondedMessage(
            chatId,
            messageId,
            getGson().toJson(message)
        )
    }

    override suspend fun updateMessagesStatus(
        chatId: String?,
        type: Message.MessageType?,
        status: Message.MessageStatus?
    ): SalesIQResult<Unit> {
        return getRemoteApi().updateMessagesStatus(chatId, type, status)
    }

    override suspend fun deleteMessages(chatId: String?): SalesIQResult<Unit> {
        return getRemoteApi().deleteMessages(chatId)
    }

    private suspend fun saveMessageLocally(
        conversationId: String?,
        chatId: String?,
        uniqueId: String?,
        clientMessageId: String,
        text: String?,
        messageType: Message.MessageType,
        status: Message.MessageStatus,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        respondedMessage: Message.RespondedMessage?,
        retryMessageEntity: MessageEntity?
    ) {
        // Text is stored wrapped as {"text": ...}. Null text leaves content, formattedContent and
        // textSegments null.
        val content = if (text != null) {
            JsonObject().apply { addProperty("text", text) }.toString()
        } else {
            null
        }
        val dataSource = getRemoteApi()
        val stringValue = messageType.stringValue
        val formattedContent = content?.let { normalizeContent(it) }
        val statusOrdinal = status.ordinal
        val visitorId = preferences.getVisitorId()
        val senderDetails = getGson().toJson(
            Message.SenderDetails(preferences.getVisitorName(), formatSenderName(preferences.getVisitorName()))
        )
        val attachmentJson = attachment?.let { getGson().toJson(it) }
        val textSegmentsJson = text?.let { extractTextSegments(it) }?.let { getGson().toJson(it) }
        val respondedMessageJson = respondedMessage?.let { getGson().toJson(it) }
        val extrasJson = extras?.let { getGson().toJson(it) }
        // A numeric clientMessageId doubles as the client time: "123" gives clientTime 123. A
        // non-numeric id falls back to currentServerTime().
        val time = MessageEntity.Time(
            clientTime = clientMessageId.toLongOrNull() ?: currentServerTime(),
            formattedClientTime = formatTime(clientMessageId.toLongOrNull() ?: currentServerTime())
        )
        // A null retryMessageEntity is stored as the JSON text "null", not as a null column.
        val retryMessageJson = getGson().toJson(retryMessageEntity)
        // The row is inserted as pending with an empty messageId, so clientMessageId is the only
        // identifier set here.
        dataSource.insertMessage(
            MessageEntity(
                conversationId,
                uniqueId,
                chatId,
                messageType = stringValue,
                status = statusOrdinal,
                clientMessageId = clientMessageId,
                messageId = "",
                content = content,
                formattedContent = formattedContent,
                textSegments = textSegmentsJson,
                senderId = visitorId,
                senderDetails = senderDetails,
                attachment = attachmentJson,
                respondedMessage = respondedMessageJson,
                retryMessage = retryMessageJson,
                isPending = true,
                extras = extrasJson,
                time = time
            ),
            true
        )
    }

    // Marks the message as a WMS failure when it is still not sent after the waiting threshold.
    fun assertWmsMessageDelivery(conversationId: String?, chatId: String?, messageId: String?) {
        getCoroutineScope().launch {
            LiveChatUtil.log("WmsDelay, onMessageSent Success")
            // The property default is 10000 ms, so the wait is normally ten seconds. A value that
            // does not parse as a Long skips the delay and checks at once.
            System.getProperty("wms_message_waiting_threshold_duration", "10000")
                ?.toLongOrNull()
                ?.let { delay(it) }
            LiveChatUtil.log("WmsDelay, onMessageSent released")
            // The status check and the update run under the shared mutex, so no other holder of
            // MessageLocks.Shared can change the message between the read and the write.
            MessageLocks.Shared.getMutex().withLock {
                LiveChatUtil.log("WmsDelay, onMessageSent inside Lock")
                val messageEntity = getRemoteApi().getMessage(conversationId, chatId, null, null, messageId).data()
                // A message that cannot be found has a null status, so it is also marked
                // WmsFailure. Only a stored status of Sent avoids the update.
                if (messageEntity?.status != Message.MessageStatus.Sent.ordinal) {
                    LiveChatUtil.log("WmsDelay, onMessageSent Status updated to WmsFailure")
                    getRemoteApi().updateMessageStatus(chatId, messageId, Message.MessageStatus.WmsFailure)
                }
            }
        }
    }

    override suspend fun updateMessageReadStatus(
        chatId: String?,
        messageId: String?,
        isRead: Boolean?
    ): SalesIQResult<Unit> {
        return getRemoteApi().updateMessageReadStatus(chatId, messageId, isRead)
    }

    private suspend fun cancelAndUpdateStatus(chatId: String, messageId: String) {
        // The status is set to Failure before the sync status is cleared.
        updateMessageStatus(chatId, messageId, Message.MessageStatus.Failure)
        updateSyncStatus(chatId, messageId, null)
    }

    override suspend fun refreshDateDifferenceContents(
        acknowledgementKey: String,
        chatId: String
    ): Result<Unit> {
        val chat = LiveChatUtil.getChat(chatId)
        val messages = remoteDataSource.fetchMessageList(acknowledgementKey, chatId).data?.firstOrNull()
        if (messages != null) {
            messages.mapIndexed { index, entity ->
                entity.toMessage(application, gson)
                    .let { message ->
                        entity.copy(
                            time = entity.time.copy(
                                formattedClientTime = entity.time.clientTime.toFormattedTime()
                            ),
                            automated = isAutomatedMessage(message)
                        )
                    }
                    .let { updated ->
                        val dateDiff = LiveChatUtil.getDateDifference(
                            application,
                            updated.time.clientTime
                        )
                        var msgtime: String? = updated.time.formattedClientTime
                        if (dateDiff != application.getString(R.string.today)) {
                            // With date difference D and time T, the label becomes "D, T"; today's
                            // messages keep the bare time.
                            msgtime = "$dateDiff, $msgtime"
                        }
                        // With no chat and no bot id for the waiting chat, the entity keeps
                        // whatever formattedTime it already had.
                        if (chat == null && getWaitingChatDetails(acknowledgementKey)?.botId == null) {
                            updated
                        } else {
                            // Today and yesterday are shown without the time.
                            if (dateDiff == application.getString(R.string.today) ||
                                dateDiff == application.getString(R.string.yesterday)
                            ) {
                                msgtime = dateDiff
                            }
                            // With previousMessageTime -1, only the last element keeps a time
                            // label; every other element gets null.
                            if (updated.time.previousMessageTime == -1L &&
                                index != (messages.size - 1).coerceAtLeast(0)
                            ) {
                                updated.copy(formattedTime = null)
                            } else {
                                // The label is dropped when the previous message falls in the same
                                // date difference, compared ignoring case. A previousMessageTime
                                // of -2 always keeps it.
                                if (LiveChatUtil.getDateDifference(
                                        application, updated.time.previousMessageTime
                                    ).equals(dateDiff, ignoreCase = true) &&
                                    updated.time.previousMessageTime != -2L
                                ) {
                                    msgtime = null
                                }
                                updated.copy(formattedTime = msgtime)
                            }
                        }
                    }
            }.let {
                // The whole mapped list is written in one insert.
                remoteDataSource.insert(it)
            }
        }
        // Success is returned even when the fetch gave no messages and nothing was written.
        return Result.success(Unit)
    }

    val coroutineDispatcher: CoroutineDispatcher
        get() = CoroutineProvider.dispatcher()

    override suspend fun sendAsSingleMessage(
        acknowledgementKey: String,
        chatId: String,
        screenName: String?,
        messages: List<Message>,
        retryType: RetryType?
    ): Result<Unit> {
        val threadId = preferences.getScreenName()
        // Passed to sendMessages so the upload progress of each message id is recorded.
        val onMessageId: (String, Int?) -> Unit = { messageId, uniqueId ->
            updateMessageStatus(chatId, messageId, uniqueId)
        }

        return if (threadId != null) {
            // Holds exactly one entry per message, with null where there is no local file, so
            // positions line up with the ids, file names and types lists passed to sendMessages.
            val fileToBeUploaded = mutableListOf<java.io.File?>()
            messages.forEach { msgs ->
                msgs.extras?.localFilePath.let {
                    if (it != null) {
                        fileToBeUploaded.add(File(it))
                    } else {
                        fileToBeUploaded.add(null)
                    }
                }
            }

            // Rows are inserted only on a first send; a retry reuses the rows that already exist.
            if (retryType == null) {
                messages.forEach { messages ->
                    // Files of 10 MB or more are marked as failed instead of being uploaded.
                    val status = when {
                        !messages.attachment.isNotNull() && messages.extras?.localFilePath == null -> Message.MessageStatus.Sending
                        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes, so a file of exactly
                        // that size already counts as failed.
                        messages.extras?.localFileSize.toString().toLongOrZero() >= (10 * 1024 * 1024) -> Message.MessageStatus.Failure
                        else -> Message.MessageStatus.Uploading
                    }

                    insertMessageEntity(
                        acknowledgementKey,
                        chatId,
                        screenName,
                        messages.id,
                        messages.content,
                        messages.messageType,
                        status,
                        messages.attachment,
                        messages.extras,
                        messages.respondedMessage,
                        null
                    )
                }
            }

            // Status 0 is set before the request and cleared to null only after a successful send.
            messages.forEach { message ->
                setMessageStatusLocal(chatId, message.id, 0)
            }
            val response = chatApi.sendMessages(
                threadId,
                screenName,
                messages.map { it.id },
                preferences.getChid(),
                preferences.getCursor(),
                fileToBeUploaded,
                messages.map { it.attachment?.fileName.orEmpty() },
                messages.map { it.attachment?.type.orEmpty() },
                onMessageId
            )
            if (response.isSuccess) {
                messages.forEach { message ->
                    setMessageStatusLocal(chatId, message.id, null)
                    assertWmsMessageDelivery(screenName, chatId, message.id)
                }
            }
            if (!response.isSuccess) {
                // With no error in the response, a placeholder error with code -1 is used so the
                // failure handling below still runs.
                val err = response.error ?: SalesIQResponse.Error(
                    errorResponse = SalesIQResponse.Error.ErrorResponse(
                        SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null")
                    )
                )
                val uniqueMesageId = err.code
                uniqueMesageId?.let {
                    conversationsDataSource.handleError(screenName, uniqueMesageId.toInt())
                }
                // One failed request marks every message in the batch as failed, not only the one
                // that errored.
                messages.forEach { message ->
                    remoteDataSource.updateStatus(chatId, message.id, Message.MessageStatus.Failure)
                }
            }
            response.toSalesIQResult()
        } else {
            // Without a stored screen name nothing is sent and a failure result is returned.
            SalesIQResponse.failure<Unit>(
                Throwable("screenName must not be null for sendMessage()")
            ).toSalesIQResult()
        }
    }

    val preferences: PreferencesDataSource
        get() = preferencesLazy.value

    override suspend fun getLastMessage(
        acknowledgementKey: String?,
        chatId: String?,
        isDepartmentChat: Boolean?
    ): Result<Message?> {
        // The acknowledgement key takes precedence over the chat id, and a null isDepartmentChat
        // is treated as false.
        val result = when {
            acknowledgementKey != null -> {
                if (isDepartmentChat == true) {
                    remoteDataSource.getLastDepartmentMessageByAcknowledgementKey(acknowledgementKey)
                } else {
                    remoteDataSource.getLastMessageByAcknowledgementKey(acknowledgementKey)
                }
            }
            chatId != null -> {
                if (isDepartmentChat == true) {
                    remoteDataSource.getLastDepartmentMessageByChatId(chatId)
                } else {
                    remoteDataSource.lastMessageList(chatId)
                }
            }
            else -> return Result.failure(
                Throwable(
                    "Both acknowledgement key and chat Id cannot be null for getLastMessage()"
                )
            )
        }

        return if (result.isSuccess) {
            // A successful result with no data stays successful with a null message.
            result.data?.let {
                it.toMessage(application, gson, wmsPredicate = chatPredicate)
            }.let {
                result.withData(it)
            }
        } else {
            result as Result<Message?>
        }
    }

    val settingsDataSource: SettingsDataSource
        get() = settingsDataSourceLazy.value

    override suspend fun updateMessageExtras(
        chatId: String,
        messageId: String,
        messageExtras: Message.Extras?
    ): Result<Unit> {
        val extras = if (messageExtras != null) {
            gson.toJson(messageExtras)
        } else {
            null
        }
        return remoteDataSource.updateMessageExtras(chatId, messageId, extras)
    }

    val conversationsDataSource: ConversationsLocalDataSource
        get() = conversationsDataSourceLazy.value

    override suspend fun isMessageExists(
        chatId: String?,
        messageType: Message.MessageType?
    ): Result<Boolean> {
        val result = remoteDataSource.getMessageCount(chatId, messageType)
        return if (result.isSuccess) {
            // True only when at least one matching message is counted.
            result.withData((result.data as Number).toInt().isGreaterThan(0))
        } else {
            result as Result<Boolean>
        }
    }

    @JvmName("preferencesDataSource")
    fun getPreferences(): Preferences {
        return preferences
    }


    fun getUserInfo(): UserInfo {
        return attachmentDataSource
    }

    @JvmName("gsonInstance")
    fun getGson(): Gson {
        return GsonProvider.getGson()
    }

    @JvmName("remoteApiDataSource")
    fun getRemoteApi(): RemoteDataSource {
        return remoteApi
    }

    @JvmName("chatApiInstance")
    fun getChatApi(): ChatApi {
        return chatApi
    }
    fun getProgressMap(): MutableStateFlow<HashMap<String, List<MessageProgress>>> {
        return messageProgressCache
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
            // The row already stored for this message, looked up by its chat and client message id.
            val existingEntity = getRemoteApi().getMessageEntity(null, entity.chatId, null, null, entity.clientMessageId).data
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
            .joinToString(", ") { it.second.toString() }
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

    /** Whether the message is a question, or comes from a `$` sender without an operation user outside trigger mode. */
    fun Message.isAutomatedMessage(): Boolean = when {
        messageType == Message.MessageType.Question -> true
        sender?.startsWith("$") == true -> {
            if (meta?.operationUser.isNull() &&
                (mode.isNull() || mode != Message.Mode.Trigger)
            ) {
                true
            } else {
                false
            }
        }

        else -> false
    }

    override suspend fun deleteMessages(
        chatId: String,
        messageId: String,
    ) = remoteApi.getMessagesByTypes(
        chatId,
        messageId,
        listOf(
            Message.MessageType.Video,
            Message.MessageType.Audio,
            Message.MessageType.File,
            Message.MessageType.Image,
        ),
    )
        .toDomainMessages(application, gson, false, chatPredicate)
        .filter {
            (it.extras?.localFileSize ?: 0L) > 0L
        }
        // Ids of the messages whose local file was deleted
        .mapNotNull { message ->
            message.extras?.localFilePath?.let { path ->
                if (File(path).delete()) message.id else null
            }
        }
        .let {
            remoteApi.deleteMessages(chatId, it)
        }

    suspend fun sendChatData(
        pushPayload: ChatPayload?,
    ) {
        if (getPreferences().getAppId().isNotNull()) {
            getRemoteDataSource().sendPayload(getPreferences().getAppId()!!, pushPayload)
        }
    }

    override suspend fun sendReply(
        chatId: String,
        messageId: String,
        mode: Message.MessageStatus,
    ) = remoteApi.updateMessageStatus(chatId, messageId, mode)

    suspend fun markMessagesSeenRemote(
        chatId: String,
        chatMessageTimes: List<Long>?,
        markAsSeen: Boolean,
    ) {
        chatMessageTimes?.let {
            conversationsDataSource.syncTimeList(chatId, it)
        }
        if (markAsSeen) {
            remoteApi.syncMessageTimes(chatId, conversationsDataSource.getUnSyncedTimeList(chatId).data)
        }
    }

    override suspend fun updateFeedbackMessage(
        message: Message,
    ): Result<kotlin.Unit> {
        val localMsg = remoteApi.getMessagesFlow(
            message.acknowledgementKey,
            message.chatId,
            Message.MessageType.Feedback,
        ).data?.firstOrNull()?.firstOrNull()?.toDomainMessage(application, gson, false, chatPredicate)
        val mergeMessage = if (localMsg == null) {
            message
        } else {
            localMsg.copy(
                attachment = message.attachment,
            )
        }

        return remoteApi.insertMessage(mergeMessage.toEntity(gson, getPreferences().getUserId() ?: ""), true)
    }

    override suspend fun fetchMessages() = remoteApi.fetchMessages()

    suspend fun storeMessage(
        lastMessageId: String,
        triggerId: String,
        chatId: String?,
        visitorID: String?,
        lastOperationTime: Long,
        lastModifiedTime: Long,
        limit: Int,
    ) {
        val appId = getPreferences().getAppId()
        if (appId.isNotNullOrEmpty()) {
            val response = chatApi.getMessages(
                getPreferences().getScreenName() ?: return,
                triggerId,
                limit,
                null,
                null,
                null,
                lastMessageTime = lastOperationTime,
            )
            if (!response.isSuccess) {
                return
            }
            // With more data pending, only the last modified time is stored
            if (response.moreDataAvailable) {
                conversationsDataSource.updateMessageLastModifiedTime(chatId, lastModifiedTime)
                return
            }
            response.data?.let {
                MessageListEntityMapper.toMessageEntities(
                    it,
                    application,
                    conversationsDataSource.getChat(chatId),
                    lastMessageId,
                    triggerId,
                    chatId,
                    visitorID,
                    getPreferences().getUserId(),
                    gson,
                )
            }?.let {
                remoteApi.insertMessages(it)
            }
            conversationsDataSource.updateMessageLastModifiedTime(chatId, lastModifiedTime)
        }
    }

    override suspend fun fetchMessagesByType(
        chatId: String,
        messageId: String,
        messageType: Message.MessageType,
    ) = remoteApi.getMessagesFlow(null, chatId, messageType, messageId)
        .map { messageBaseEntities ->
            messageBaseEntities.map { it.toDomainMessages(application, gson, false, chatPredicate) }
        }

    fun setMessageStatusLocal(
        chatId: String,
        messageId: String,
        progress: Int?,
    ) {
        chatSdkConfig.launch {
            val progressMap = messageProgressCache.first().toMutableMap()
            (
                progressMap[chatId]
                    ?.toMutableList()
                    ?.apply {
                        var progressItem: MessageProgress? = null

                        indexOfFirst {
                            it.messageId == messageId
                        }
                            .takeIf {
                                it > -1
                            }
                            ?.let {
                                val extractItem = removeAt(it)
                                progressItem = progress?.let {
                                    extractItem.copy(progress = it)
                                }
                            }

                        if (progressItem == null && progress != null) {
                            progressItem = MessageProgress(messageId, progress)
                        }
                        val progressObj = progressItem

                        progressObj?.let {
                            add(it)
                        }
                    }
                    ?: if (progress.isNotNull()) mutableListOf(MessageProgress(messageId, progress!!)) else null
                )
                .apply {
                    // An empty or missing list drops the chat's entry
                    if (isNullOrEmpty()) {
                        progressMap.remove(chatId)
                    } else {
                        progressMap[chatId] = this!!
                    }
                }

            messageProgressCache.value = progressMap as HashMap<String, List<MessageProgress>>
        }
    }

    // Members used below that are declared with the rest of the class:
    //   fun getConversationsDataSource(): ConversationsLocalDataSource
    //   fun getGson(): Gson
    //   fun getRemoteApi(): MessagesDataSource
    //   fun getPreferences(): PreferencesDataSource
    //   suspend fun cancelAndUpdateStatus(chatId: String, messageId: String)
    //   fun deleteLocalFile(message: Message)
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

        val feedbackMessages = getRemoteApi().getMessagesOfType(null, datetime, Message.MessageType.Feedback).data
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

    /**
     * Returns null when the response has no message id, and false when the lookup gives no data.
     * The sync time is updated only when the message is not already stored locally, and then it
     * returns true.
     */
    private suspend fun validateAndUpdateAsNonSyncTimeIfNeeded(response: MessageResponse, chatId: String): Boolean? {
        val messageId = response.messageId ?: return null
        val isRecalled = messagesLocalDataSource.isMessageExists(chatId, messageId).data ?: return false
        if (!isRecalled) {
            val serverTime = response.serverTime
            updateSyncTimeList(chatId, serverTime)
        }
        return !isRecalled

    }

    override suspend fun sendMessage(
        screenName: String?,
        chatId: String?,
        displayMessage: String?,
        message: String?,
        uniqueId: String?,
        priority: String?,
        type: Message.MessageType?,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        repliedMessage: Message.RespondedMessage?,
        files: List<File>?,
        retryType: RetryType?,
        isEdit: Boolean,
        isReply: Boolean
    ): Resource<Unit> {

        // Uses the stored current screen name, not the screenName argument. Without it, the call
        // fails before anything is stored or sent.
        val currentScreenName = preferences.currentScreenName() ?: return (
            SalesIQResponse.failure<Unit>(Throwable("screenName must not be null for sendMessage()"))
        ).toSalesIQResult()

        val onUploadProgress: (String, Int?) -> Unit = { messageId, progress ->
            updateUploadProgress(chatId, messageId, progress)
        }

        // Stores the outgoing message locally unless it is a retry or an edit
        if (retryType == null && !isEdit) {
            val status = if (CommonUtil.isNotNull(attachment) || !files.isNullOrEmpty()) {
                // The limit is 50 × 1024 × 1000 = 51,200,000 bytes. A file of that size or more is
                // stored as Failure instead of Uploading.
                if (CommonUtil.parseLong(extras?.localFileSize.toString()) >= 50L * 1024L * 1000L) {
                    Message.MessageStatus.Failure
                } else {
                    Message.MessageStatus.Uploading
                }
            } else {
                Message.MessageStatus.Sending
            }
            val messageEntity = messagesLocalDataSource.getMessageEntity(displayMessage, chatId, null, uniqueId, null).data
            insertMessage(screenName, chatId, displayMessage, message, priority, type, status, attachment, extras, repliedMessage, messageEntity)
        }

        // This check runs after the local insert, so a reply with no unique id has already been
        // stored when this failure returns.
        if (isEdit || isReply) {
            if (uniqueId == null) {
                return Resource.failure(
                    Throwable("Message unique Id must be a non null value to ${if (isEdit) "edit " else "reply to "} a message")
                )
            }
        }

        // Test hook that makes every send fail
        val response = if (System.getProperty("force_fail_message_sending", "false") == "true") {
            SalesIQResponse.failure<Unit>(Throwable("Message sending failed for testing"))
        } else {
            // Without files, the single file at extras.localFilePath is sent. Voice notes always
            // go out with a fixed file name. The last argument is true only for WmsFailedRetry and
            // null otherwise.
            messagesRemoteDataSource.sendMessage(
                currentScreenName,
                displayMessage,
                message,
                preferences.getVisitorId(),
                preferences.getSessionId(),
                uniqueId,
                priority,
                repliedMessage?.let { gson.toJson(it) },
                files ?: extras?.localFilePath?.let { listOf(File(it)) },
                if (extras?.uploadFileType == UploadFileType.VoiceNote) "Voice note.mp3" else attachment?.fileName,
                extras?.uploadFileType ?: UploadFileType.Text,
                attachment?.type,
                onUploadProgress,
                isEdit,
                isReply,
                if (retryType == RetryType.WmsFailedRetry) true else null
            )
        }

        if (response.isSuccess) {
            val data = response.data
            if ((attachment ?: files ?: extras?.localFilePath) != null) {
                updateMessageStatusLocal(chatId, message, null)
            }
            assertWmsMessageDelivery(displayMessage, chatId, message)
        }

        if (!response.isSuccess) {
            // A null error becomes code -1, so it still reaches the Failure branch below.
            val error = response.error ?: SalesIQResponse.Error(
                errorResponse = SalesIQResponse.Error.ErrorResponse(SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null"))
            )
            error.code?.let {
                conversationsLocalDataSource.handleError(displayMessage, it)
            }
            val errorCode = error.code
            // Out-of-sync and conversation errors trigger a resync instead. Only other codes mark
            // the message as Failure.
            if (errorCode == MessagesOutOfSyncError.code) {
                syncMessages(screenName, displayMessage, chatId, null, null, null, null, false, SyncMessages.Direction.Bottom, false, false)
            } else if (errorCode == ConversationUnavailableError.code || errorCode == ConversationInvalidError.code) {
                conversationsRepository.syncConversation(chatId, displayMessage)
            } else {
                messagesLocalDataSource.updateMessageStatus(chatId, message, Message.MessageStatus.Failure)
            }
        }

        return response.toSalesIQResult()
    }

    // Names the pieces call for members declared above, and the two flows of getAllMessages and
    // getMessageProgress.

    @JvmName("conversationsDataSourceOf")
    private fun getConversationsDataSource() = conversationsDataSource

    private fun getCommonPreferences() = preferences

    @JvmName("messagesLocalDataSourceOf")
    private fun getMessagesLocalDataSource() = messagesLocalDataSource

    @JvmName("messagesRemoteDataSourceOf")
    private fun getMessagesRemoteDataSource() = messagesRemoteDataSource

    private fun getRemoteDataSource() = messagesRemoteDataSource

    private fun getMessageParser() = gson

    private fun getCoroutineScope() = chatSettings

    // Progress updates run one at a time and in order, so that none overwrites another.
    private val chatSdkConfig by lazy {
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + coroutineDispatcher.limitedParallelism(1))
    }

    @JvmName("isAutomated")
    private fun isAutomatedMessage(message: Message) = message.isAutomatedMessage()

    private suspend fun getSyncCompletionData(chatId: String?) = getTopAndBottomSyncCompletionData(chatId.orEmpty())

    private suspend fun processBoundaryMessage(response: MessageResponse, chatId: String?) =
        chatId?.let { validateAndUpdateAsNonSyncTimeIfNeeded(response, it) }

    // syncMessages passes its chat id and sync type as they came, possibly null.
    @JvmName("updateSyncTimeOfSync")
    private suspend fun updateSyncTime(chatId: String?, type: SyncType?, syncTime: Long?) =
        getConversationsDataSource().updateSyncTime(chatId, type, syncTime)

    private fun updateUnSyncedTimeList(chatId: String?, serverTimes: List<Long>) =
        getConversationsDataSource().syncTimeList(chatId, serverTimes)

    @JvmName("refreshDateDifferenceContentsOfChat")
    private suspend fun refreshDateDifferenceContents(acknowledgementKey: String?, chatId: String?) =
        refreshDateDifferenceContents(acknowledgementKey.orEmpty(), chatId.orEmpty())

    private suspend fun syncModifiedMessages(
        acknowledgementKey: String?,
        conversationId: String,
        chatId: String?,
        referenceId: String?,
        startTime: Long,
        lastModifiedTime: Long,
        limit: Int
    ) = storeMessage(acknowledgementKey.orEmpty(), conversationId, chatId, referenceId, startTime, lastModifiedTime, limit)

    private fun joinNullVariableNames(list: List<Pair<Any?, String?>>) = joinNonEmptyKeys(list)

    private fun getInvalidVariableNames(list: List<Pair<Any?, String?>>) = joinNonEmptyKeys(list)

    private fun reportFailure(failure: RequestFailure) = LiveChatUtil.log(failure.message)

    private suspend fun insertMessageEntity(
        acknowledgementKey: String,
        chatId: String,
        conversationId: String?,
        messageId: String,
        text: String?,
        messageType: Message.MessageType,
        status: Message.MessageStatus,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        respondedMessage: Message.RespondedMessage?,
        retryMessageEntity: MessageEntity?
    ) = saveMessageLocally(
        acknowledgementKey, chatId, conversationId, messageId, text, messageType, status, attachment, extras,
        respondedMessage, retryMessageEntity
    )

    private suspend fun insertMessage(
        acknowledgementKey: String?,
        chatId: String?,
        conversationId: String?,
        messageId: String?,
        text: String?,
        messageType: Message.MessageType?,
        status: Message.MessageStatus,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        respondedMessage: Message.RespondedMessage?,
        retryMessageEntity: MessageEntity?
    ) = saveMessageLocally(
        acknowledgementKey, chatId, conversationId, messageId!!, text, messageType!!, status, attachment, extras,
        respondedMessage, retryMessageEntity
    )

    private suspend fun updateMessageStatus(chatId: String, messageId: String, status: Message.MessageStatus) =
        sendReply(chatId, messageId, status)

    private fun updateSyncStatus(chatId: String, messageId: String, progress: Int?) =
        setMessageStatusLocal(chatId, messageId, progress)

    // The upload progress of a message (the progress callback of sendMessages).
    private fun updateMessageStatus(chatId: String, messageId: String, progress: Int?) =
        setMessageStatusLocal(chatId, messageId, progress)

    private fun updateUploadProgress(chatId: String?, messageId: String?, progress: Int?) {
        if (chatId != null && messageId != null) {
            setMessageStatusLocal(chatId, messageId, progress)
        }
    }

    private fun updateMessageStatusLocal(chatId: String?, messageId: String?, progress: Int?) =
        updateUploadProgress(chatId, messageId, progress)

    private fun MessagesMapper(entities: Flow<List<MessageEntity>>, repository: MessagesRepository): Flow<List<Message>> =
        entities.map { it.toMessageList(application, repository.getGson(), wmsPredicate = repository.getReplyState()) }

    private fun MessageProgressSource(
        progressMap: MutableStateFlow<HashMap<String, List<MessageProgress>>>,
        chatId: String
    ): Flow<List<MessageProgress>> = progressMap.map { it[chatId].orEmpty() }

    companion object {
        private var instance: MessagesRepository? = null
        private val lock = Any()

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
