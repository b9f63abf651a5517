package app.messages

import android.app.Application
import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.toSalesIQResult
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toMessage
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toMessageList
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import domain.MessageRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import locks.MessageLocks
import mappers.toMessageEntity
import result.SalesIQResult
import time.currentServerTime
import utils.extractTextSegments
import utils.formatSenderName
import utils.formatTime
import utils.fromJsonSafe
import utils.normalizeContent

internal class MessagesRepository private constructor(
    private val application: Application
) : MessageRepository {

    /**
     * Returns false for every argument pair, so every mapping in this class receives a predicate
     * that never matches.
     */
    private val wmsPredicate: (addToFailureQueue: Boolean, chatId: String) -> Boolean = { _, _ -> false }

    enum class RetryType {
        GeneralRetry,
        WmsFailedRetry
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

    companion object {
        private var instance: MessagesRepository? = null
        private val lock = Any()

        fun getInstance(application: Application): MessagesRepository {
            // The first Application passed in is kept. Later calls return the same instance and
            // ignore their argument.
            return synchronized(lock) {
                instance ?: MessagesRepository(application).also { instance = it }
            }
        }
    }
}
