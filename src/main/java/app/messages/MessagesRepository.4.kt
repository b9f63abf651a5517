package app.messages

import android.app.Application
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.c
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.messages.data.repository.mapper.g
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import coroutines.CoroutineProvider
import domain.MessageRepository
import eo.k0_2
import extensions.isGreaterThan
import extensions.isNotNull
import extensions.toFormattedTime
import extensions.toLongOrZero
import ho.p
import livechat.R
import prefs.PreferencesDataSource
import result.Result
import settings.SettingsDataSource
import waitingchats.getWaitingChatDetails
import java.io.File

internal class MessagesRepository private constructor(val application: Application) : MessageRepository {

    val conversationsDataSourceLazy: Lazy<ConversationsLocalDataSource>
    val settingsDataSourceLazy: Lazy<SettingsDataSource>
    val preferencesLazy: Lazy<PreferencesDataSource>
    val chatPredicate: (Boolean, String) -> Boolean

    override suspend fun refreshDateDifferenceContents(
        acknowledgementKey: String,
        chatId: String
    ): Result<Unit> {
        val chat = LiveChatUtil.getChat(chatId)
        val messages = remoteDataSource.fetchMessageList(acknowledgementKey, chatId).data?.p()
        if (messages != null) {
            messages.mapIndexed { index, entity ->
                entity.g(application, gson)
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

    val coroutineDispatcher: k0_2
        get() = CoroutineProvider.dispatcher()

    override suspend fun sendAsSingleMessage(
        acknowledgementKey: String,
        chatId: String,
        screenName: String?,
        messages: List<Message>,
        retryType: RetryType?
    ): Result<Unit> {
        val threadId = preferences.getScreenName()
        // Passed to sendMessages so status updates can be applied per message id and unique id.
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
                        !messages.attachment.isNotNull() && fileToBeUploaded.isEmpty() -> Message.f_2.Sending
                        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes, so a file of exactly
                        // that size already counts as failed.
                        messages.extras?.localFileSize.toString().toLongOrZero() >= (10 * 1024 * 1024) -> Message.f_2.Failure
                        else -> Message.f_2.Uploading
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
                    error = SalesIQResponse.Error.ErrorResponse(
                        SalesIQResponse.Error.ErrorResponse.Error_2(-1, "Error is null")
                    )
                )
                val uniqueMesageId = err.b()
                uniqueMesageId?.let {
                    conversationsDataSource.handleError(screenName, uniqueMesageId.toInt())
                }
                // One failed request marks every message in the batch as failed, not only the one
                // that errored.
                messages.forEach { message ->
                    remoteDataSource.updateStatus(chatId, message.id, Message.f_2.Failure)
                }
            }
            response.c()
        } else {
            // Without a stored screen name nothing is sent and a failure result is returned.
            SalesIQResponse.b<Unit>(
                Throwable("screenName must not be null for sendMessage()")
            ).c()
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
                it.g(application, gson, chatPredicate = chatPredicate)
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
            gson.t(messageExtras)
        } else {
            null
        }
        return remoteDataSource.updateMessageExtras(chatId, messageId, extras)
    }

    val conversationsDataSource: ConversationsLocalDataSource
        get() = conversationsDataSourceLazy.value

    override suspend fun isMessageExists(
        chatId: String?,
        messageType: Message.g_2?
    ): Result<Boolean> {
        val result = remoteDataSource.getMessageCount(chatId, messageType)
        return if (result.isSuccess) {
            // True only when at least one matching message is counted.
            result.withData((result.data as Number).toInt().isGreaterThan(0))
        } else {
            result as Result<Boolean>
        }
    }

    companion object {
        private var instance: MessagesRepository? = null
        private val lock = Any()

        /**
         * The whole check runs under the lock, so at most one instance is built; later calls
         * ignore their application argument.
         */
        fun getInstance(application: Application): MessagesRepository {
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

    enum class RetryType {
        GeneralRetry,
        WmsFailedRetry
    }

}
