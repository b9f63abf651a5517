package app.messages

import android.app.Application
import api.ChatApi
import chat.ChatDataSource
import com.google.gson.Gson
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toDomainMessage
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toDomainMessages
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import datasource.RemoteDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import mapper.MessageListEntityMapper
import mapper.toEntity
import payload.ChatPayload
import preferences.Preferences
import repository.MessageRepository
import result.Result
import util.isNotNull
import util.isNotNullOrEmpty
import util.isNull
import java.io.File

class MessagesRepository private constructor(
    private val application: Application,
    private val remoteDataSource: Lazy<RemoteDataSource>,
    private val localDataSource: Lazy<ConversationsLocalDataSource>,
    private val syncDataSource: Lazy<ChatApi>,
    private val chatSettings: Lazy<CoroutineScope>,
    private val attachmentDataSource: Lazy<ChatDataSource>,
    private val gsonProvider: Lazy<Gson>,
    private val preferences: Lazy<Preferences>,
    private val chatPredicate: (Boolean, String) -> Boolean,
) : MessageRepository {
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
        // Ids of the messages whose local file could not be deleted
        .mapNotNull { message ->
            message.extras?.localFilePath?.let { path ->
                if (File(path).delete()) null else message.id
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
        ).data?.firstOrNull()?.firstOrNull()?.toDomainMessage(application, gson, false, false, chatPredicate)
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
                appId!!,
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
    ) = remoteApi.getMessagesFlow(chatId, messageId, messageType)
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

    enum class RetryType {
        GeneralRetry,
        WmsFailedRetry,
    }

    companion object {
        private var instance: MessagesRepository? = null
        private val lock = Any()
    }
}
