package com.zoho.livechat.android.modules.messages.ui.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.action.MessageActionType
import app.messages.MessagesRepository
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.provider.ChatContract.Conversations
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.utils.LiveChatPrefs
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ZohoSalesIQ
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import logging.DebugInfo
import requests.StartChatRequest
import requests.WaitingTimeEndedRequest
import result.Result
import scopes.AppCoroutineScopes
import session.ChatSession
import session.ServerChat
import status.StatusMessages
import sync.MessageSync.SyncType
import java.net.HttpURLConnection
import java.util.Collections
import kotlin.coroutines.resume

/**
 * The chat screen's state, shared by the fragments of one activity: the current conversation's
 * messages (newest first), its sync state and upload progress, read from MessagesRepository; the
 * edit and reply state; and the message and conversation work the screen starts. Conversations are
 * read from and written to the conversations provider (ChatContract.Conversations).
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = MessagesRepository.getInstance(application)

    private val messages = MutableStateFlow<List<Message>?>(null)
    private val syncData = MutableStateFlow(MessageSyncData(true, false))
    private val progress = MutableStateFlow<Map<String, MessageProgress>>(emptyMap())

    val messagesStateFlow: StateFlow<List<Message>?> = messages
    val messagesSyncDataStateFlow: StateFlow<MessageSyncData> = syncData
    val messageDataTransferProgressStateFlow: StateFlow<Map<String, MessageProgress>> = progress

    /** The uniqueID of the message being replied to. */
    val replyMessageUId = MutableStateFlow<String?>(null)

    /** The message being edited; null when no edit is in progress. */
    val currentEditMessage = MutableStateFlow<Message?>(null)

    /** The text typed before the edit started, put back when the edit is dismissed. */
    val originalMessageContent = MutableStateFlow<String?>(null)

    /** Set when an edit or reply is sent: the next list update then clears the edit/reply state. */
    var dismissEditReplyLayoutInNextUpdate = false

    private var conversationId: String? = null
    private var chatId: String? = null
    private var conversationJob: Job? = null
    private val transcriptFetchedChats: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** True once a transcript fetch of the current chat has returned. */
    val isMessagesReceivedAfterFirstApi: Boolean?
        get() = chatId?.let { it in transcriptFetchedChats }

    @JvmName("messagesStateFlowOf")
    fun getMessagesStateFlow(): StateFlow<List<Message>?> = messagesStateFlow

    @JvmName("currentEditMessageOf")
    fun getCurrentEditMessage(): MutableStateFlow<Message?> = currentEditMessage

    /** Makes the chat current: its messages, sync state and upload progress are collected from now on. */
    fun setAndRefreshCurrentConversationData(conversationId: String?, chatId: String) {
        if (conversationJob?.isActive == true && this.conversationId == conversationId && this.chatId == chatId) return
        conversationJob?.cancel()
        if (this.chatId != chatId) messages.value = null
        this.conversationId = conversationId
        this.chatId = chatId
        conversationJob = viewModelScope.launch(Dispatchers.IO) {
            repository.getTopAndBottomSyncCompletionData(chatId).data?.let { syncData.value = it }
            launch {
                repository.getMessageProgress(chatId).data?.collect { list -> progress.value = list.associateBy { it.messageId } }
            }
            repository.getMessages(conversationId, chatId).data?.collect { messages.value = it.reversed() }
        }
    }

    fun resetMessageActionState() {
        currentEditMessage.value = null
        replyMessageUId.value = null
        originalMessageContent.value = null
    }

    // Adding messages

    suspend fun addMessage(message: Message) {
        withContext(Dispatchers.IO) { repository.addMessages(listOf(message), null) }
    }

    fun addMessageBlocking(message: Message) {
        runBlocking { addMessage(message) }
    }

    // The last message being stored: a send waits for it, so a quick failure is not overwritten by "sending".
    private var pendingAdd: Job? = null

    /** Stores the message, then runs [callback] on the main thread. */
    fun addMessageAsync(message: Message, isFirstMessage: Boolean, callback: (() -> Unit)? = null) {
        pendingAdd = viewModelScope.launch {
            addMessage(message)
            callback?.invoke()
        }
    }

    /** While an edit is in progress the text goes into the edited message instead of a new one. */
    fun addMessageAsync(message: Message, scrollIfNeeded: Boolean) =
        addMessageAsync(currentEditMessage.value?.copy(content = message.content) ?: message, isFirstMessage = scrollIfNeeded)

    /** Stores messages made on the device (a form's intro and the form itself) in one go. */
    fun syncMessagesAsync(messages: List<Message>, sequence: Long) {
        viewModelScope.launch(Dispatchers.IO) { repository.addMessages(messages, null) }
    }

    // Sending

    /**
     * Sends a message of the chat. While an edit or a reply is in progress it is sent as the edit of,
     * or the reply to, that message.
     */
    fun sendMessage(
        convId: String?,
        chid: String,
        visitorId: String,
        content: String?,
        type: Message.MessageType,
        id: String,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        respondedMessage: Message.RespondedMessage?
    ) {
        val editedMessage = currentEditMessage.value
        val repliedMessageUId = replyMessageUId.value
        if (editedMessage != null || repliedMessageUId != null) dismissEditReplyLayoutInNextUpdate = true
        val added = pendingAdd
        val job = viewModelScope.launch(Dispatchers.IO) {
            added?.join()
            repository.sendMessage(
                visitorId, chid, convId, id, editedMessage?.uniqueID ?: repliedMessageUId, content, type,
                attachment, extras, respondedMessage, null, null,
                isEdit = editedMessage != null,
                isReply = editedMessage == null && repliedMessageUId != null
            )
        }
        if (attachment != null || extras?.localFilePath != null) trackUpload(chid, id, job)
    }

    fun sendAllAsSingleMessage(convId: String?, chid: String, visitorId: String, messages: List<Message>) {
        val job = viewModelScope.launch(Dispatchers.IO) {
            repository.sendAsSingleMessage(visitorId, chid, convId, messages, null)
        }
        messages.forEach { trackUpload(chid, it.id, job) }
    }

    /**
     * Sends a failed message again. [onInvalid] runs when it cannot be retried (no chat, another
     * chat's message, or a file too large to send), [onFailure] when the retry fails.
     */
    suspend fun retrySendingMessage(message: Message, chat: SalesIQChat?, onInvalid: () -> Unit, onFailure: (Throwable) -> Unit) {
        if (chat == null || chat.chid != message.chatId) {
            onInvalid()
            return
        }
        val result = withContext(Dispatchers.IO) { repository.retrySendingMessage(message.chatId, message.id) }
        when {
            !result.isSuccess -> onFailure(result.error ?: Throwable("Retry of ${message.id} failed"))
            result.data == true -> onInvalid()
        }
    }

    /** Sends a failed message again; [callback] gets, on the main thread, whether its file is too large. */
    fun retrySendingMessage(message: Message, callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { repository.retrySendingMessage(message.chatId, message.id) }
            callback(result.data == true)
        }
    }

    fun cancelMessageTransfer(chatId: String, messageId: String) {
        LiveChatPrefs.uploadJobs.remove(uploadKey(chatId, messageId))?.cancel()
        viewModelScope.launch(Dispatchers.IO) { repository.cancelMessagesTransfer(chatId, messageId) }
    }

    private fun trackUpload(chatId: String, messageId: String, job: Job) {
        val key = uploadKey(chatId, messageId)
        LiveChatPrefs.uploadJobs[key] = job
        job.invokeOnCompletion { LiveChatPrefs.uploadJobs.remove(key, job) }
    }

    private fun uploadKey(chatId: String, messageId: String) = chatId + "_" + messageId

    // Updating and deleting messages

    fun updateMessageExtras(messageId: String, extras: Message.Extras?) {
        val chatId = messages.value?.firstOrNull { it.id == messageId }?.chatId ?: chatId ?: return
        viewModelScope.launch(Dispatchers.IO) { repository.updateMessageExtras(chatId, messageId, extras) }
    }

    fun updateMessageStatus(chid: String, messageId: String, status: Message.MessageStatus) {
        viewModelScope.launch(Dispatchers.IO) { repository.sendReply(chid, messageId, status) }
    }

    /** Deletes the chat's messages of one type. */
    fun deleteMessage(chid: String, type: Message.MessageType) {
        viewModelScope.launch(Dispatchers.IO) {
            chatMessages(null, chid).filter { it.messageType == type }.forEach { repository.deleteMessage(chid, it.id, false) }
        }
    }

    /** Deletes the chat's feedback cards once their validity has run out. */
    fun deleteFeedbackCardsIfExpired(chid: String) {
        viewModelScope.launch(Dispatchers.IO) { repository.deleteFeedbackCardsIfExpired(chid, true) }
    }

    /** Stores the feedback card with the rating the visitor gave. */
    fun updateFeedbackMessage(message: Message) {
        viewModelScope.launch(Dispatchers.IO) { repository.updateFeedbackMessage(message) }
    }

    // Reading messages

    private suspend fun chatMessages(conversationId: String?, chatId: String): List<Message> =
        repository.getMessages(conversationId, chatId).data?.first().orEmpty()

    suspend fun getQuestion(chid: String): Message? = withContext(Dispatchers.IO) {
        chatMessages(null, chid).lastOrNull { it.messageType == Message.MessageType.Question }
    }

    fun getQuestionBlocking(chid: String): Message? = runBlocking { getQuestion(chid) }

    suspend fun getFirstMessage(conversationId: String? = null, chid: String): Message? = withContext(Dispatchers.IO) {
        chatMessages(conversationId, chid).firstOrNull()
    }

    suspend fun getLastMessage(acknowledgementKey: String? = null, chid: String): Message? = withContext(Dispatchers.IO) {
        repository.getLastMessage(acknowledgementKey, chid, false).data
    }

    /** Gives [callback], on the main thread, the current chat's last message not sent by the visitor. */
    fun getLastOperatorMessage(callback: (Message?) -> Unit) {
        val conversationId = conversationId
        val chatId = chatId ?: return callback(null)
        viewModelScope.launch {
            val message = withContext(Dispatchers.IO) {
                val visitorId = repository.getPreferences().getVisitorId()
                chatMessages(conversationId, chatId).lastOrNull { it.sender != visitorId }
            }
            callback(message)
        }
    }

    fun getMessagePositionUID(uniqueId: String?): Int =
        if (uniqueId == null) -1 else messages.value?.indexOfFirst { it.uniqueID == uniqueId } ?: -1

    fun getMessagePositionById(id: String): Int = messages.value?.indexOfFirst { it.id == id } ?: -1

    fun isActionEnabled(type: MessageActionType): Boolean = repository.isMessageActionEnabled(type).data == true

    /** Sends the read receipt of the current chat's message [uniqueId]. */
    suspend fun readMessage(visitorId: String, uniqueId: String?) {
        val chatId = chatId ?: return
        uniqueId ?: return
        val messageId = messages.value?.firstOrNull { it.uniqueID == uniqueId }?.id ?: uniqueId
        withContext(Dispatchers.IO) { repository.readMessage(chatId, messageId) }
    }

    // Transcript

    /**
     * Fetches the chat's transcript from the server into the store: [scrollType] says which part
     * (the newest messages by default); a proactive chat is fetched by its zldt; [fromStart] ignores
     * the stored sync time. [onResult] gets, on the main thread, whether the fetch succeeded.
     */
    fun syncMessagesTranscript(
        convId: String?,
        visitorId: String?,
        chid: String,
        rchatId: String?,
        fromTime: Long? = null,
        isProactiveChat: Boolean = false,
        fromStart: Boolean = false,
        isInitialSync: Boolean = false,
        showLoader: Boolean = false,
        messageUID: String? = null,
        scrollType: SyncType? = null,
        onResult: ((Boolean) -> Unit)? = null
    ) {
        viewModelScope.launch {
            val result = syncTranscript(convId, visitorId, chid, rchatId, messageUID, fromTime, isProactiveChat, scrollType ?: SyncType.Bottom, !fromStart)
            onResult?.invoke(result.isSuccess)
        }
    }

    fun syncMessagesTranscript(convId: String?, visitorId: String?, chid: String, rchatId: String?, fromTime: Long?, status: Boolean, type: SyncType) =
        syncMessagesTranscript(convId, visitorId, chid, rchatId, fromTime, isProactiveChat = status, scrollType = type)

    fun syncMessagesTranscript(
        convId: String?,
        visitorId: String?,
        chid: String,
        rchatId: String?,
        fromTime: Long?,
        isProactiveChat: Boolean,
        showLoader: Boolean,
        direction: SyncType
    ) = syncMessagesTranscript(convId, visitorId, chid, rchatId, fromTime, isProactiveChat, showLoader = showLoader, scrollType = direction)

    private suspend fun syncTranscript(
        convId: String?,
        visitorId: String?,
        chid: String,
        rchatId: String?,
        messageId: String?,
        fromTime: Long?,
        isZldtSync: Boolean,
        type: SyncType,
        useStoredSyncTime: Boolean
    ): Result<MessageSyncData> {
        val result = withContext(Dispatchers.IO) {
            // A Top sync fetches the messages before fromTime, which the repository takes as toTime.
            val toTime = if (type == SyncType.Top) fromTime else null
            repository.syncMessages(visitorId, convId, chid, rchatId, messageId, fromTime, toTime, isZldtSync, type, useStoredSyncTime, false)
        }
        transcriptFetchedChats.add(chid)
        if (chid == chatId) result.data?.let { syncData.value = it }
        return result
    }

    // Conversation

    /** Rejoins an open chat after a reconnection: opens the session and fetches what came meanwhile. */
    fun join(chid: String, visitorId: String) {
        ChatSession.connect()
        viewModelScope.launch {
            val chat = withContext(Dispatchers.IO) { storedChat(Conversations.CHATID, chid) }
            syncTranscript(chat?.convID, visitorId, chid, chat?.rchatid, null, null, false, SyncType.Reconnection, true)
        }
    }

    /** Starts the stored chat of [convId] on the server in the department [deptId]; [onStarted] gets the started chat. */
    fun startNewConversation(
        convId: String?, deptId: String, status: Int, attenderEmail: String?, attenderId: String?, isBotAttender: Boolean,
        onStarted: (ServerChat) -> Unit = {}
    ) {
        viewModelScope.launch {
            val chat = withContext(Dispatchers.IO) { convId?.let { storedChat(Conversations.CONVID, it) } } ?: return@launch
            chat.deptid = deptId
            chat.status = status
            chat.attenderEmail = attenderEmail
            chat.attenderid = attenderId
            chat.isBotAttender = isBotAttender
            val result = startChat(chat, chat.question.orEmpty())
            if (!result.isSuccess) LiveChatUtil.log("Conversation $convId not started: ${result.error?.message}")
            result.data?.let(onStarted)
        }
    }

    /**
     * Leaves the question as a missed conversation, as when no operator of the department is
     * available: the chat is started on the server and its wait ended at once; [onLeft] gets the chat left so.
     */
    fun leaveAsMissedConversation(
        chid: String, convId: String?, deptId: String, question: String?, activityInfo: ZohoSalesIQ.ActivityInfo,
        onLeft: (ServerChat) -> Unit = {}
    ) {
        viewModelScope.launch {
            val chat = withContext(Dispatchers.IO) { storedChat(Conversations.CHATID, chid) } ?: return@launch
            chat.deptid = deptId
            val started = startChat(chat, question ?: chat.question.orEmpty()).data ?: return@launch
            withContext(Dispatchers.IO) {
                WaitingTimeEndedRequest(chat.visitorid ?: started.visitorId, false).execute()
                if (ChatSession.getCurrentChatId() != chat.chid) {
                    chat.status = 3
                    ConversationProvider.syncConversation(chat)
                }
            }
            onLeft(started)
        }
    }

    /** Starts the triggered chat [chatId] on the server. */
    suspend fun initiateTriggerApi(chatId: String, isWidgetInteraction: Boolean): SalesIQResult<*> {
        val chat = withContext(Dispatchers.IO) { storedChat(Conversations.CHATID, chatId) }
            ?: return Result.failure<Unit>(Result.Error("No stored chat $chatId"))
        return startChat(chat, chat.question.orEmpty())
    }

    /** Sends StartChatRequest for the chat, then stores the chat as the server started it. */
    private suspend fun startChat(chat: SalesIQChat, question: String): Result<ServerChat> {
        val (code, response) = suspendCancellableCoroutine<Pair<Int, Any?>> { continuation ->
            StartChatRequest(question, chat.visitorid, chat.departmentName.orEmpty(), chat.chid) { _, resultCode, response ->
                continuation.resume(resultCode to response)
            }.send()
        }
        val started = response as? ServerChat
        if (code != HttpURLConnection.HTTP_OK || started == null) {
            return Result.failure(Result.Error(response?.toString().orEmpty()))
        }
        withContext(Dispatchers.IO) {
            val localChatId = chat.chid
            chat.question = question
            started.storeStateIn(chat)
            started.convID?.let { chat.convID = it }
            started.visitorId?.let { chat.visitorid = it }
            // What was stored under the placeholder goes: the started chat's transcript comes from the server.
            if (started.chid != null && started.chid != localChatId) {
                ConversationProvider.delete(
                    getApplication<Application>().contentResolver, Conversations.CONTENT_URI, "${Conversations.CHATID}=?", arrayOf(localChatId)
                )
                repository.deleteMessages(localChatId)
                chat.chid = started.chid
            }
            // The server's id of the chat, which a widget's file upload needs.
            chat.rchatid = started.chid
            ConversationProvider.syncConversation(chat)
        }
        return Result.success(started)
    }

    /** Stores the current chat's draft text; the visitor leaving the screen does not cancel it. */
    fun saveDraft(draft: String?) {
        val chatId = chatId ?: return
        AppCoroutineScopes.backgroundScope.launch {
            val chat = storedChat(Conversations.CHATID, chatId) ?: return@launch
            chat.draft = draft.orEmpty()
            ConversationProvider.syncConversation(chat)
        }
    }

    /**
     * Moves the messages stored under the visitor's temporary chat id (the question and form typed
     * before the chat had an id) into the current conversation.
     */
    fun loadDraftIntoConversation() {
        val conversationId = conversationId
        val chatId = chatId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            val visitorId = repository.getPreferences().getVisitorId() ?: return@launch
            val tempChatId = repository.getTempChatIdOrNull(visitorId).data ?: return@launch
            if (tempChatId == chatId) return@launch
            val drafts = chatMessages(null, tempChatId)
            repository.addMessages(drafts.map { it.copy(chatId = chatId, conversationId = conversationId) }, null)
            repository.deleteMessages(tempChatId)
        }
    }

    /** Whether another chat of the visitor is waiting or open, so that no second one may be (re)opened. */
    fun isMultipleChatRestrictedAsync(callback: (Boolean) -> Unit) {
        val chatId = chatId.orEmpty()
        viewModelScope.launch {
            val restricted = withContext(Dispatchers.IO) {
                getApplication<Application>().contentResolver.query(
                    Conversations.CONTENT_URI,
                    arrayOf(Conversations.CHATID),
                    "${Conversations.STATUS} IN (?, ?, ?, ?) AND ${Conversations.CHATID} != ?",
                    arrayOf("1", "2", "5", "6", chatId),
                    null
                )?.use { it.count > 0 } == true
            }
            callback(restricted)
        }
    }

    fun getStatusMessage(chid: String?, type: StatusMessages.Type): String? {
        storedChat(Conversations.CHATID, chid ?: return null) ?: return null
        return when (type) {
            StatusMessages.Type.WaitingMessage -> getApplication<Application>().getString(R.string.chat_queue_message)
        }
    }

    fun logDebugInfo(info: DebugInfo) {
        LiveChatUtil.log(info.toString())
    }

    private fun storedChat(column: String, value: String): SalesIQChat? =
        getApplication<Application>().contentResolver
            .query(Conversations.CONTENT_URI, null, "$column=?", arrayOf(value), null)
            ?.use { if (it.moveToFirst()) Conversations.toChat(it) else null }
}
