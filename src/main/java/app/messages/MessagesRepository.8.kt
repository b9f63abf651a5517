package app.messages;

import android.app.Application;
import com.google.gson.Gson;
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse;
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;

import contracts.MessagesRepositoryContract;
import conversations.ConversationsRepository;
import entities.UploadFileType;
import errors.ConversationInvalidError;
import errors.ConversationUnavailableError;
import errors.MessagesOutOfSyncError;
import local.MessagesLocalDataSource;
import remote.MessagesRemoteDataSource;
import result.Resource;
import settings.Preferences;
import sync.SyncMessages;
import utils.CommonUtil;

import java.io.File;

class MessagesRepository private constructor(
    private val application: Application
) : MessagesRepositoryContract {
    companion object {
        private var instance: MessagesRepository? = null
        private val LOCK = Any()

        /**
         * The first call's application builds the single instance, and later calls return that
         * instance without using their argument. The lock stops two threads from each building
         * one.
         */
        fun getInstance(application: Application): MessagesRepository {
            synchronized(LOCK) {
                val localInstance = instance ?: MessagesRepository(application).also {
                    instance = it
                }

                return localInstance
            }
        }
    }

    enum class RetryType {
        GeneralRetry,
        WmsFailedRetry
    }

    val preferences: Preferences by lazy { Preferences.getInstance(application) }
    val conversationsLocalDataSource: ConversationsLocalDataSource by lazy { ConversationsLocalDataSource.getInstance(application) }
    val conversationsRepository: ConversationsRepository by lazy { ConversationsRepository.getInstance(application) }
    val gson: Gson by lazy { Gson() }
    val messagesLocalDataSource: MessagesLocalDataSource by lazy { MessagesLocalDataSource.getInstance(application) }
    val messagesRemoteDataSource: MessagesRemoteDataSource by lazy { MessagesRemoteDataSource.getInstance(application) }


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
            updateSyncTimeList2(chatId, serverTime)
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
        type: Message.g_2?,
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
        val currentScreenName = preferences.currentScreenName() ?: return com.zoho.livechat.android.modules.common.data.remote.responses.a_2.c(
            SalesIQResponse.b<Unit>(Throwable("screenName must not be null for sendMessage()"))
        )

        val onUploadProgress: (String, Int?) -> Unit = { messageId, progress ->
            updateUploadProgress(chatId, messageId, progress)
        }

        // Stores the outgoing message locally unless it is a retry or an edit
        if (retryType == null && !isEdit) {
            val status = if (CommonUtil.isNotNull(attachment) || !files.isNullOrEmpty()) {
                // The limit is 50 × 1024 × 1000 = 51,200,000 bytes. A file of that size or more is
                // stored as Failure instead of Uploading.
                if (CommonUtil.parseLong(extras?.localFileSize.toString()) >= 50L * 1024L * 1000L) {
                    Message.f_2.Failure
                } else {
                    Message.f_2.Uploading
                }
            } else {
                Message.f_2.Sending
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
            SalesIQResponse.b<Unit>(Throwable("Message sending failed for testing"))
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
            setMessageStatusLocal(displayMessage, chatId, message)
        }

        if (!response.isSuccess) {
            // A null error becomes code -1, so it still reaches the Failure branch below.
            val error = response.error ?: SalesIQResponse.Error(
                errorResponse = SalesIQResponse.Error.ErrorResponse(SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null"))
            )
            error.b()?.let {
                conversationsLocalDataSource.handleError(displayMessage, it)
            }
            val errorCode = error.b()
            // Out-of-sync and conversation errors trigger a resync instead. Only other codes mark
            // the message as Failure.
            if (errorCode == MessagesOutOfSyncError.code) {
                syncMessages(screenName, displayMessage, chatId, null, null, null, null, false, SyncMessages.Direction.Bottom, false, false)
            } else if (errorCode == ConversationUnavailableError.code || errorCode == ConversationInvalidError.code) {
                conversationsRepository.syncConversation(chatId, displayMessage)
            } else {
                messagesLocalDataSource.updateMessageStatus(chatId, message, Message.f_2.Failure)
            }
        }

        return com.zoho.livechat.android.modules.common.data.remote.responses.a_2.c(response)
    }
}
