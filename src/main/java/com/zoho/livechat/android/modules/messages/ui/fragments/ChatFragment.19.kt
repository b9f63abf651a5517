package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.Intent
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import base.BaseFragment
import chatview.ChatViewHolder
import chatview.WaitingCountdownTimer
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.salesiqembed.android.tracking.UTSUtil
import extensions.isNull
import extensions.isValid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.ChatInputListener
import listeners.SalesIQActionObserver
import listeners.SalesIQCannedResponseObserver
import listeners.SalesIQChatObserver
import listeners.SalesIQInputHandler
import listeners.WaitingCountdownListener
import logging.DebugInfo
import requests.WaitingTimeEndedRequest
import res.Strings
import state.ChatScreenState
import waiting.WaitingChatStore

internal class ChatFragment() : BaseFragment(), View.OnClickListener, TextWatcher, SalesIQChatObserver, SalesIQActionObserver, View.OnTouchListener, SalesIQCannedResponseObserver, SalesIQInputHandler, ChatInputListener, WaitingCountdownListener {
    companion object {
        const val TEMP_CHAT_ID: String = "temp_chid"
    }
    private lateinit var chatViewHolder: ChatViewHolder

    private val permissionLauncher: ActivityResultLauncher<String>
    private var attachmentLauncher2: ActivityResultLauncher<Intent>

    var countdownTimer: WaitingCountdownTimer? = null
    var layoutManager: androidx.recyclerview.widget.LinearLayoutManager? = null

    private var conversationHandler: Job? = null
    private var conversationId: String? = null

    private var chat: SalesIQChat? = null
    var isTyping = false
    var isKeyboardVisible = false
    private val onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener

    fun doOnResume() {
        lifecycleScope.launch {
            updateQueueLayout()
            refreshMessages()

            ChatScreenState.setConversationOnScreen(true)
            ChatScreenState.setChatListOnScreen(false)
            ChatScreenState.getScreenListener()?.onVisibilityChanged(true)
            if (chat?.status != 4) {
                // Precedence groups this as chid when the chat is valid, otherwise pendingText,
                // falling back to TEMP_CHAT_ID.
                val temp = if (chat.isValid()) chat?.chid else pendingText ?: TEMP_CHAT_ID
                ChatScreenState.setChatOnScreen(true, temp)
            }


            // Without a chat, the unread reset, timers, draft restore and reload are all skipped.
            chat ?: return@launch
            refreshChatInBackground()
            if (chat?.status != 4) {
                withContext(Dispatchers.IO) {
                    LiveChatUtil.clearUnreadCount(chat?.chid)
                }
            }

            if (chat?.status == 2) {
                forwardSizeChange(chat!!.timerStartTime, chat!!.timerEndTime)
            }
            if (chat?.status == 1 || chat?.status == 5 || chat?.status == 2) {
                if (chat!!.canShowQueue()) {
                    val startTime = chat!!.queueStartTime

                    val logicalQueuePosition = chat!!.queuePosition

                    val queueEstimate = chat!!.queueEndTime

                    // Queue position times the per-position estimate. For example, position 3 with
                    // an estimate of 60 gives 180.
                    val finalEndTime = LiveChatUtil.getInteger(logicalQueuePosition * queueEstimate)

                    forwardTimeUpdate(startTime, finalEndTime)
                } else if (chat?.status != 2) {
                    if (chat!!.waitingTimerStartTime > 0 && LiveChatUtil.getChatWaitingTime() > 0) {
                        startWaitingTimer(chat!!.waitingTimerStartTime, LiveChatUtil.getChatWaitingTime())
                    }
                }
                
            }

            if (chat?.draft.isValid() && chat!!.draft.isNotEmpty()) {
                // The draft is restored only when no reply or edit is in progress, so it never
                // overwrites that text.
                if (getChatViewModel().replyMessageUId.value.isNullOrEmpty() && getChatViewModel().currentEditMessage.value?.uniqueID.isNullOrEmpty()) {
                    val text = chatViewHolder.msgEditText
                    applyText(text, chat?.draft)
                }
            }
            reloadMessages()
        }
    }

    fun persistDraft() {
        // Drafts are not saved for status 4 chats or while GDPR consent is still required.
        if (chat.isValid() && chat?.status != 4 && !LiveChatUtil.requireChatGDPRConsent()) {
            chat?.draft = chatViewHolder.msgEditText.text.toString()
            getChatViewModel().saveDraft(chat?.draft)
        }
    }

    fun startWaitingTimer(startTime: Long, totalDuration: Long) {
        val timeRemaining = LiveChatUtil.getTimeRemaining(startTime, LiveChatUtil.getInteger(totalDuration))

        // Any running timer is cancelled first so two countdowns never tick together.
        if (countdownTimer.isValid()) {
            countdownTimer?.cancel()
        }
        if (timeRemaining > 0) {
            // The remaining time is scaled by 1000 with a 1000 tick. For example, 45 becomes
            // 45000.
            countdownTimer = WaitingCountdownTimer(chat?.chid, (timeRemaining * 1000).toLong(), 1000)
            countdownTimer?.addObserver(this)
            countdownTimer?.start()
        } else {
            if (chat.isValid()) {
                // An expired wait sends no request when the chat has status 2.
                if (chat?.status == 2) return
                WaitingTimeEndedRequest(chat?.visitorid, true).execute()
            }
        }
    }

    override fun hideTypingView() {
        chatViewHolder.typingView.visibility = View.GONE
    }

    fun scrollToLatest() {
        layoutManager?.I1(0)
        isTyping = true
    }

    suspend fun waitForTriggerIfNeeded() {
        val dataFromWaitingChat = WaitingChatStore.get(conversationId)

        // Restore Trigger State
        if (dataFromWaitingChat != null) {
            // Only one waiting job runs at a time, so repeated calls do not stack delays.
            if (conversationHandler == null || conversationHandler?.isActive == false) {
                conversationHandler = lifecycleScope.launch {
                    kotlinx.coroutines.delay(10000L)
                    getChatViewModel().logDebugInfo(DebugInfo.Details(mapOf("type" to "bot_trigger_waiting_timed_out", "bot_id" to dataFromWaitingChat.botId, "bot_name" to dataFromWaitingChat.botName)))
                    dataFromWaitingChat.botId?.let { UTSUtil.updateBotTriggeredActionsList(it, UTSUtil.ActionState.Delayed, UTSUtil.getCustomActions(it)) }
                    chatViewHolder.msgEditText?.isEnabled = true
                    chatViewHolder.inputLayout.alpha = 1f
                }
            }

            // A null cause means the 10-second wait ran to completion without being cancelled, so
            // the delay toast shows only then. The store entry is removed on every outcome.
            conversationHandler?.invokeOnCompletion {
                if (it == null) {
                    // The store is read again here because the entry may have changed while the
                    // job waited.
                    val dataFromWaitingChat = WaitingChatStore.get(conversationId)
                    dataFromWaitingChat?.botId?.let { MobilistenUtil.showToast(Strings.botTriggerDelayedMessage, 0) }
                }
                WaitingChatStore.remove(conversationId)
                // With no chat yet, the screen resets to the temporary id and an empty message
                // list.
                if (chat.isNull()) {
                    pendingText = TEMP_CHAT_ID
                    conversationId = null
                    onMessagesLoaded(emptyList())
                }
            }
            if (chat.isNull()) {
                updateMessages(listOf())
            }
        } else if (arguments?.getBoolean("is_triggered_chat") == true || arguments?.getString("bot_id") != null) {
            isKeyboardVisible = true
            loadTriggeredChat(conversationId)
        }
    }

    override fun openAttachmentPicker(message: Message) {
        val inputMeta = message.meta ?: return
        val card = inputMeta.inputCard ?: return
        val extensions = card.allowedFileExtensions ?: return

        val mimeTypes = getMimeTypes(extensions)

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)

        // Multiple selection is offered only when the card allows more than one file.
        if (message.meta.inputCard.maximumLimit > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        // The broad type is paired with EXTRA_MIME_TYPES, which narrows the choices to the allowed
        // extensions.
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        attachmentLauncher2.launch(intent)
    }

    fun initChatView() {
        lifecycleScope.launch {
            if (pendingText == null) {
                throw Exception("Chat id is empty")
            }

            // The chat is looked up again if either value is missing. conversationId is taken only
            // from a valid chat.
            if (conversationId.isNull() || chat.isNull()) {
                chat = withContext(Dispatchers.IO) { LiveChatUtil.getChat(pendingText) }

                if (chat.isValid()) {
                    conversationId = chat?.convID
                }
            }
            // Id preference order is pendingText, then the chat's chid, then TEMP_CHAT_ID.
            getChatViewModel().setAndRefreshCurrentConversationData(conversationId, pendingText ?: chat?.chid ?: TEMP_CHAT_ID)
            callLeftRight()

            onChatViewReady()
        }
    }

    fun ensureMessagesLoaded() {
        if (getFirstVisiblePosition() == 0) applyWindowInsets()
    }

    class MessageScrollHistory {
        val items: MutableList<MessageScrollData> by lazy { mutableListOf() }

        fun push(messageScrollData: MessageScrollData) {
            // The history keeps at most 3 entries, and the oldest is dropped to make room.
            if (items.size >= maxSize) {
                items.removeAt(0)
            }
            items.add(messageScrollData)
        }

        fun pop(): MessageScrollData? {
            return if (items.isNotEmpty()) {
                // Entries come back newest first. An empty history returns null.
                items.removeAt(items.size - 1)
            } else null
        }

        val maxSize = 3

        fun clear2() {
            items.clear()
        }
    }

    class MessageScrollData(val message: Message, val position: Int)
}
