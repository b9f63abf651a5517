/*
 * Declares the messages repository contract, so callers depend on the methods here and not on one
 * storage or network class. Results come in four wrappers: SalesIQResult, Result, DataResult and
 * Resource. A caller must unwrap each method by its own type. Several reads return a Flow inside
 * the wrapper. A failure is reported once, when the stream is obtained, and later list changes
 * arrive only by collecting that Flow. Most methods are suspend functions, but some are plain
 * functions that can be called outside a coroutine.
 */
package domain

import app.action.MessageActionType
import app.messages.MessagesRepository.RetryType
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import kotlinx.coroutines.flow.Flow
import result.Resource
import result.Result
import results.DataResult
import sync.MessageSync.SyncType
import java.io.File

/**
 * The messages repository contract implemented by app.messages.MessagesRepository. The pieces
 * named it app.messages.domain.MessagesRepositoryContract, domain.MessageRepository,
 * app.repository.MessageRepository, repository.MessageRepository and
 * contracts.MessagesRepositoryContract.
 */
interface MessageRepository {

    /**
     * A success carries no value. It only tells the caller whether the message could be marked
     * read.
     */
    suspend fun readMessage(chatId: String, messageId: String): SalesIQResult<Unit>

    /**
     * Not a suspend function, unlike readMessage. The status is a raw nullable Int, not a
     * Message.MessageStatus.
     */
    fun setMessageStatus(chatId: String, messageId: String, status: Int?): SalesIQResult<Unit>

    /**
     * The success holds a Flow. The current and later message lists arrive only when a caller
     * collects it.
     */
    suspend fun getAllMessages(): SalesIQResult<Flow<List<Message>>>

    /**
     * A success may hold null, so callers must treat "no message" apart from a failure.
     */
    suspend fun getMessage(id: String, chatId: String, refer: Message.Position): SalesIQResult<Message?>

    /**
     * A plain function that hands back a Flow of the chat's progress entries, to be collected for
     * updates.
     */
    fun getMessageProgress(chatId: String): SalesIQResult<Flow<List<MessageProgress>>>

    /**
     * All three Boolean flags are required and have no defaults, so every caller states them. The
     * result is a DataResult, not the SalesIQResult most neighbours use.
     */
    suspend fun syncMessages(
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
    ): DataResult<MessageSyncData>

    suspend fun getLastMessagesList(): SalesIQResult<List<Message>>

    /**
     * conversationId may be null, but chatId is required.
     */
    fun getMessages(conversationId: String?, chatId: String): SalesIQResult<Flow<List<Message>>>

    /**
     * Both ids are nullable here, unlike the non-null pair that deleteMessage takes.
     */
    suspend fun deleteMessageFromRemote(chatId: String?, messageId: String?): SalesIQResult<Unit>

    suspend fun removeInlineFormButton(chatId: String?): SalesIQResult<Unit>

    suspend fun updateRespondedMessage(
        chatId: String?,
        messageId: String?,
        message: Message.RespondedMessage?
    ): SalesIQResult<Unit>

    suspend fun updateMessagesStatus(
        chatId: String?,
        type: Message.MessageType?,
        status: Message.MessageStatus?
    ): SalesIQResult<Unit>

    suspend fun deleteMessages(chatId: String?): SalesIQResult<Unit>

    suspend fun updateMessageReadStatus(
        chatId: String?,
        messageId: String?,
        isRead: Boolean?
    ): SalesIQResult<Unit>

    /**
     * Returns the result.Result wrapper, not SalesIQResult.
     */
    suspend fun refreshDateDifferenceContents(
        acknowledgementKey: String,
        chatId: String
    ): Result<Unit>

    /**
     * All the messages in the list travel in one call. A null retryType is accepted.
     */
    suspend fun sendAsSingleMessage(
        acknowledgementKey: String,
        chatId: String,
        screenName: String?,
        messages: List<Message>,
        retryType: RetryType?
    ): Result<Unit>

    /**
     * A success may hold null when there is no last message. isDepartmentChat may be null as well.
     */
    suspend fun getLastMessage(
        acknowledgementKey: String?,
        chatId: String?,
        isDepartmentChat: Boolean?
    ): Result<Message?>

    suspend fun updateMessageExtras(
        chatId: String,
        messageId: String,
        messageExtras: Message.Extras?
    ): Result<Unit>

    /**
     * The success is a non-null Boolean.
     */
    suspend fun isMessageExists(
        chatId: String?,
        messageType: Message.MessageType?
    ): Result<Boolean>

    /**
     * The success holds a predicate over a Boolean and a String. Callers obtain it once and invoke
     * it later.
     */
    suspend fun fetchReplyState(): SalesIQResult<(Boolean, String) -> Boolean>

    suspend fun uploadMessage(message: Message, flag: Boolean): SalesIQResult<Unit>

    /**
     * A plain function, callable without a coroutine.
     */
    fun isMessageActionEnabled(messageAction: MessageActionType): SalesIQResult<Boolean>

    suspend fun addMessages(messages: List<Message>, shouldMarkAsRead: Boolean?): SalesIQResult<Unit>

    /**
     * The success carries a Boolean, not Unit, so callers learn more than whether the call
     * completed.
     */
    suspend fun retrySendingMessage(chatId: String, messageId: String): SalesIQResult<Boolean>

    /**
     * A success may hold null when the visitor has no such id.
     */
    suspend fun getTempChatIdOrNull(visitorId: String): SalesIQResult<String?>

    suspend fun updateMessageType(id: String, messageType: Message.MessageType): SalesIQResult<Unit>

    // The implementation uses an expression body; Result<Unit> is the type of the
    // remoteApi.deleteMessages(String, List<String>) call it ends with.
    suspend fun deleteMessages(
        chatId: String,
        messageId: String,
    ): Result<Unit>

    // The implementation uses an expression body (remoteApi.updateMessageStatus(...)).
    suspend fun sendReply(
        chatId: String,
        messageId: String,
        mode: Message.MessageStatus,
    ): Result<Unit>

    suspend fun updateFeedbackMessage(
        message: Message,
    ): Result<kotlin.Unit>

    // The implementation returns remoteApi.fetchMessages() unmapped (message entities).
    suspend fun fetchMessages(): Result<Flow<List<MessageEntity>>>

    // The implementation uses an expression body (remoteApi.getMessagesFlow(...) mapped to messages).
    suspend fun fetchMessagesByType(
        chatId: String,
        messageId: String,
        messageType: Message.MessageType,
    ): Result<Flow<List<Message>>>

    /**
     * Gives the same MessageSyncData type that syncMessages returns, but inside result.Result.
     */
    suspend fun getTopAndBottomSyncCompletionData(chatId: String): Result<MessageSyncData>

    suspend fun deleteFeedbackCardsIfExpired(datetime: String, isMobileLoggedinEnabled: Boolean): Result<Unit>

    suspend fun updateMessageVisitor(
        chatId: String,
        visitorId: String,
        visitorName: String
    ): Result<Unit>

    suspend fun deleteMessage(
        chatId: String,
        messageId: String,
        isMobileLoggedinEnabled: Boolean
    ): Result<Unit>

    suspend fun cancelMessagesTransfer(
        chatId: String,
        messageId: String
    ): Result<Unit>

    // isEdit and isReply default to false: the retry path calls sendMessage with 12 arguments.
    suspend fun sendMessage(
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
        isEdit: Boolean = false,
        isReply: Boolean = false
    ): Resource<Unit>
}
