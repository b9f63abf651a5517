package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.result.ActivityResultLauncher
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ConversationStore
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatPrefs
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import base.BaseFragment
import holders.ChatViewHolder
import core.ChatSession
import core.SdkState
import config.ChatConfig
import dialogs.AlertDialogUtil
import common.FileSizeUtil
import common.ObjectUtil
import common.ThemeUtil
import listeners.ChatActionListener
import listeners.ChatEventListener
import listeners.ChatInputListener
import listeners.ChatMessageListener
import listeners.ChatStateListener
import listeners.ChatViewListener
import usecases.SyncMessagesTranscriptUseCase
import java.text.DecimalFormat
import java.util.UUID

/**
 * Handles all the operations involved in a conversation
 */
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, ChatActionListener, ChatMessageListener,
    View.OnTouchListener, ChatInputListener, ChatEventListener, ChatViewListener, ChatStateListener {

    var chat: SalesIQChat? = null

    lateinit var chatViewHolder: ChatViewHolder

    var handler: Handler? = null

    var chatId: String? = null
    var departmentId: String? = null
    var departmentName: String? = null

    var conversationId: String? = null
    var scrollListener: MessageScrollListener? = null

    val permissionLauncher: ActivityResultLauncher<String>

    val layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    class MessageScrollData(
        private val message: Message,
        private val position: Int
    ) {
        fun getMessage(): Message = message
        fun getPosition(): Int = position
    }

    /**
     * Keeps at most the three most recent scroll positions. Pushing a fourth drops the oldest, and
     * pop returns the newest or null when empty.
     */
    class MessageScrollHistory {
        val maxSize: Int
            get() = 3
        val history: MutableList<MessageScrollData> by lazy { mutableListOf() }

        fun push(messageScrollData: MessageScrollData) {
            if (history.size >= maxSize) {
                history.removeAt(0)
            }
            history.add(messageScrollData)
        }

        fun pop(): MessageScrollData? {
            return if (history.isNotEmpty()) {
                history.removeAt(history.size - 1)
            } else null
        }

        fun clear() {
            history.clear()
        }
    }

    /**
     * Every message, whatever its what or arg, runs onHandlerMessage on the main thread.
     */
    inner class MainThreadHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onHandlerMessage()
        }
    }

    /**
     * Builds the wait text from milliseconds. With hours present, seconds are dropped: 3,725,000
     * ms gives "01:02" with the hour label. 65,000 ms gives "01:05" with the minute label. Below
     * 1000 ms the text is empty and nothing is shown.
     */
    override fun updateElapsedTime(duration: Long) {
        if (!ChatConfig.isWaitingTimerHidden()) {
            val countString = StringBuilder()
            val df = DecimalFormat("00")
            val hour = duration / (60 * 60 * 1000)
            val min = duration / (60 * 1000) % 60
            val sec = duration / 1000 % 60
            if(hour != 0L) {
                countString.append(df.format(hour))
            }
            if (min != 0L) {
                if(hour != 0L) {
                    countString.append(":")
                }
                countString.append(df.format(min))
            }
            // Seconds appear only when there is no hour part, so the hour format is always hh or
            // hh:mm.
            if (sec != 0L && hour == 0L) {
                if(min != 0L) {
                    countString.append(":")
                }
                countString.append(df.format(sec))
            }
            val mCurrentInstance = ZohoLiveChat.getApplicationManager()?.getContext()?.applicationContext
            // The label follows the largest non-zero unit, matching the field count built above.
            when {
                hour != 0L -> countString.append(" ").append(mCurrentInstance?.getString(R.string.livechat_waiting_timer_hour_min_sec))/* hour min sec*/
                min != 0L -> countString.append(" ").append(mCurrentInstance?.getString(R.string.livechat_waiting_timer_min_sec))/*min sec*/
                sec != 0L -> countString.append(" ").append(mCurrentInstance?.getString(R.string.livechat_waiting_timer_sec))/*sec*/
            }
            val time = countString.toString()
            val ssb = SpannableStringBuilder()
            if (time.isNotEmpty()) {
                val waitingMessage = mCurrentInstance?.resources?.getString(
                    R.string.livechat_chat_attender_waiting,
                    time
                )
                waitingMessage?.let { message ->
                    ssb.append(message)
                    // The bold span starts at the first place the time text appears in the
                    // formatted message.
                    val startBoldIndex = ssb.toString().indexOf(time)
                    ssb.setSpan(
                        StyleSpan(Typeface.BOLD),
                        startBoldIndex,
                        startBoldIndex + time.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    val textColor = ThemeUtil.getColorFromAttribute(
                        chatViewHolder.waitingView().context,
                        R.color.livechat_question
                    )
                    val colorSpan = ForegroundColorSpan(textColor)
                    // The colour span covers the last time.length characters of the message.
                    ssb.setSpan(
                        colorSpan,
                        ssb.length - time.length,
                        ssb.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    chatViewHolder.waitingTextView().text = ssb
                    chatViewHolder.waitingTextView()
                        .setTextColor(
                            ResourceUtil.getColorAttribute(
                                chatViewHolder.waitingTextView().context,
                                R.color.livechat_question
                            )
                        )
                }
            }
        }
    }

    /**
     * Input is always off while a message is being edited. Statuses 3, 4, 6 and 7 also turn it off
     * unless input is set to be always enabled.
     */
    fun isInputEnabled(): Boolean {
        var inputEnabled = false
        if (SdkState.isEnabled() && getChatViewModel().getCurrentEditMessage().value == null) {
            var enabled = if (!LiveChatPrefs.isInputAlwaysEnabled()) {
                ObjectUtil.isNotNull(chat) && chat?.status != 7 && chat?.status != 6 && chat?.status != 3 && chat?.status != 4
            } else true
            if (enabled) {
                enabled = !shouldDisableInput()
            }
            // With a visitor id and a started form context, input is off. Otherwise it is off only
            // for a chat still on the "temp_chid" placeholder id.
            if (enabled) {
                if (!ObjectUtil.isNotNullAndNotEmpty(chat?.visitorid) || !LiveChatUtil.isFormContextStarted()) {
                    if (ObjectUtil.isNotNull(chat) && "temp_chid".equals(chat?.chid, ignoreCase = true)) {
                        enabled = false
                    }
                } else {
                    enabled = false
                }
                if (ObjectUtil.isNotNull(chat)) {
                    // Input stays disabled while the last message is a typing indicator
                    val lastMessage = getChatViewModel().getMessagesStateFlow().value?.lastOrNull()
                    if (lastMessage != null && lastMessage.isTyping == true) {
                        return false
                    }
                }
            }
            inputEnabled = enabled
        }
        return inputEnabled
    }

    /**
     * 10485760 bytes is 10 × 1024 × 1024 for images. Other files use 50000000 bytes. This only
     * shows the message and checks no size itself.
     */
    fun showAttachmentSizeDialog(isImageAttachment: Boolean, ackListener: DialogInterface.OnClickListener) {
        val activity = activity
        if (activity != null) {
            AlertDialogUtil.showAlertDialog(
                activity,
                null,
                if (isImageAttachment) getString(R.string.livechat_chat_exceedsize_image, FileSizeUtil.formatFileSize(10485760L))
                else getString(R.string.livechat_chat_exceedsize, FileSizeUtil.formatFileSize(50000000L)),
                getString(R.string.livechat_chat_okay),
                ackListener,
                null,
                getString(R.string.livechat_chat_cancel)
            )
        }
    }

    override fun afterTextChanged(s: Editable) {
    }

    fun isSendAllowed(): Boolean {
        return isInputEnabled()
    }

    override fun onSendQuestionMessage(chatId: String, message: String, questionId: String) {
        sendQuestionMessage(message, questionId)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    fun hasPendingEdit(): Boolean {
        val canSend = if (SdkState.isEnabled()) {
            if (ObjectUtil.isNotNull(chat)) {
                // Text that is present still counts only if input is not disabled.
                var hasText = chatViewHolder.messageInput().text.toString().trim().isNotEmpty() && !shouldDisableInput()
                if (!hasText) {
                    if (chat?.status == 1) {
                        hasText = ObjectUtil.isNotNull(getCachedTitle()) && chatViewHolder.messageInput()
                            .text.toString().trim { it <= ' ' }.isNotEmpty()
                    }
                } else {
                    // If the last message is a typing indicator, or comes from the cached title's
                    // sender while a form context runs outside status 2, sending needs a
                    // conversation context. That message's client time must also be more than 30
                    // seconds old.
                    getChatViewModel().getMessagesStateFlow().value
                        ?.lastOrNull()?.let { lastOperatorMessage ->
                            if ((LiveChatUtil.isFormContextStarted()
                                        && chat?.status != 2
                                        && ObjectUtil.isNotNull(getCachedTitle())
                                        && getCachedTitle().equals(
                                    lastOperatorMessage.sender,
                                    ignoreCase = true
                                ))
                                || lastOperatorMessage.isTyping == true
                            ) {
                                hasText = ObjectUtil.isNotNull(getCachedTitle())
                                        && getCachedTitle().equals(
                                    lastOperatorMessage.sender,
                                    ignoreCase = true
                                )
                                        && ObjectUtil.isNotNull(LiveChatPrefs.getConversationContext())
                                        && lastOperatorMessage.clientTime + (30 * 1000) < ChatSession.currentTime()
                            }
                        }
                }
                hasText
            } else (ObjectUtil.isNotNull(getCachedTitle())
                    && chatViewHolder.messageInput().text.toString().trim { it <= ' ' }.isNotEmpty())
        } else false
        // Input equal to the edited message's content or comment means nothing changed, so sending
        // is refused. With no edit, both sides are null and this check passes.
        return canSend
                && getChatViewModel().getCurrentEditMessage().value?.content != chatViewHolder.messageInput().text.toString()
                && getChatViewModel().getCurrentEditMessage().value?.comment != chatViewHolder.messageInput().text.toString()
    }

    fun createQuestionChat(question: String?, reaction: Int?) {
        // The conversation id is made once and reused by later calls. Without a chat id the
        // placeholder "temp_chid" is used, which keeps input disabled.
        conversationId = conversationId ?: UUID.randomUUID().toString()
        val chatId = this.chatId ?: "temp_chid"

        getChatViewModel().setAndRefreshCurrentConversationData(conversationId!!, chatId)
        val chat = SalesIQChat(
            conversationId,
            chatId,
            null,
            ChatSession.currentTime(),
            1
        )
        chat.deptid = departmentId
        chat.departmentName = departmentName
        chat.topSyncCompleted = true
        chat.question = question
        val contextId = LiveChatPrefs.getConversationContext()
        val departmentConfig = LiveChatPrefs.getDepartmentConfig()
        val attenderName = when {
            ObjectUtil.isNotNull(contextId) -> contextId?.name?.takeIf { it.trim { c -> c <= ' ' }.isNotEmpty() } ?: getString(R.string.livechat_chat_department)
            ObjectUtil.isNotNull(departmentConfig) -> departmentConfig?.name?.takeIf { it.trim { c -> c <= ' ' }.isNotEmpty() } ?: getString(R.string.livechat_chat_department)
            else -> null
        }
        chat.lastmsgtime = ChatSession.currentTime()
        // The conversation is stored before the question message is built from its ids and time.
        ConversationStore.syncConversation(chat)
        this.chat = chat
        val questionMessage = Message.createMessage(chat.convID, chat.visitorid, chat.chid, Message.MessageType.Question, Message.MessageStatus.Sending, chat.time, "", question, chat.time, chat.time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), reaction)

        // With the chatbot enabled, or only department suggestions and one department or none
        // chosen, the chat starts at once. Otherwise the question is stored as Sent and the
        // proactive form is shown.
        if(LiveChatPrefs.isChatbotEnabled() || (LiveChatUtil.hasOnlyDepartmentsSuggestions(LiveChatPrefs.getSuggestions()) && (LiveChatUtil.hasOnlySingleDepartment(chat.convID, contextId) || LiveChatUtil.hasOnlySingleDepartment(chat.convID, departmentConfig) || ObjectUtil.isNull(chat.deptid)))) {
            getChatViewModel().addMessageAsync(questionMessage, (getFirstVisiblePosition() == 0))
            LiveChatPrefs.setOpenDepartmentList(false)
            // Takes the first department returned for this conversation.
            val departmentOption = DepartmentUtil.getDepartments(false, null, chat.convID)[0]
            chat.deptid = departmentOption.id
            chat.departmentName = departmentOption.name
            // The attender name from the context or department config applies only to bot chats. A
            // blank name falls back to the department label.
            if(LiveChatPrefs.isChatbotEnabled()) chat.attenderName = attenderName
            chat.lastmsgtime = ChatSession.currentTime()
            ConversationStore.syncConversation(chat)
            // The stored copy becomes this.chat. The local instance is still what is passed to
            // startChatWithConsent.
            this.chat = LiveChatUtil.getChat(chatId)
            startChatWithConsent(chat, getChatViewModel().getQuestionBlocking(chat.chid), false)
        } else {
            getChatViewModel().addMessageBlocking(questionMessage.copy(status = Message.MessageStatus.Sent))
            sendProactiveForm(false)
        }
    }

    fun showConfirmDialog() {
        AlertDialogUtil.showAlertDialog(
            a(), null, getString(R.string.livechat_chat_onbackpress_msg),
            getString(R.string.livechat_chat_lv_agent_shutdown_ok), { _, _ -> onBackConfirmed() }
        )
    }

    /**
     * A chat in progress, or one that can take feedback, shows the feedback view instead of
     * leaving.
     */
    private fun onBackConfirmed() {
        if (chat != null) {
            if (canSendFeedback || (isChatInProgress())) showFeedbackView(false)
            else handleBackPress()
        } else {
            handleBackPress()
        }
    }

    /**
     * Either condition implies chat is non-null, so chat!! holds. Older messages load from this
     * message's server time. Status 7 is passed as the status flag.
     */
    override fun loadMoreMessages(message: Message) {
        if (ObjectUtil.isNotNull(chat?.visitorid) || chat?.status == 7) {
            getChatViewModel().syncMessagesTranscript(
                chat?.convID,
                chat?.visitorid,
                chat!!.chid,
                chat?.rchatid,
                message.serverTime,
                status = chat?.status == 7,
                type = SyncMessagesTranscriptUseCase.SyncType.LoadMore
            )
        }
    }

    /**
     * In progress means attachments are enabled, the attender is not a bot and the status is 2.
     */
    fun isChatInProgress() =  (isAttachmentEnabled() && chat?.isBotAttender != true && (chat?.status == 2))
}
