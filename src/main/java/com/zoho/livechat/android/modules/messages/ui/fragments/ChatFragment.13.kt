package com.zoho.livechat.android.modules.messages.ui.fragments

import actions.MessageActionType
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.result.ActivityResultLauncher
import async.CoroutineScopes
import base.BaseFragment
import chatview.ChatViewHolder
import chatview.QueueTimer
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.ContextUtil
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatPrefs
import com.zoho.livechat.android.utils.LiveChatUtil
import common.ObjectUtil
import core.ChatPreferences
import core.ChatSession
import dialogs.AlertDialogUtil
import factories.MessageFactory
import kotlinx.coroutines.launch
import listeners.ChatActionListener
import listeners.ChatInputListener
import listeners.ChatStateListener
import listeners.MessageActionListener
import listeners.MessageClickListener
import listeners.QueueTimerListener
import resources.R
import java.text.DecimalFormat

/*
 * Chat screen that sends text and question messages, shows the consent and waiting-time dialogs,
 * opens the file picker and keeps the queue layout and queue timer up to date.
 */
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessageClickListener, ChatActionListener,
    View.OnTouchListener, QueueTimerListener, MessageActionListener, ChatInputListener, ChatStateListener {

    private lateinit var chatViewHolder: ChatViewHolder
    private var chat: SalesIQChat? = null
    private var holdTimer: QueueTimer? = null
    private var isRecording = false

    companion object

    private var conversationId: String? = null
    private var isKeyboardVisible2 = false
    private var isChatClosed = false

    lateinit var permissionLauncher: ActivityResultLauncher<String>
    lateinit var layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    lateinit var attachmentLauncher: ActivityResultLauncher<Intent>

    /**
     * Runs refreshMessages on the main thread for every message it receives, whatever its what
     * code.
     */
    inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            refreshMessages()
        }
    }

    private fun sendTextMessage(text: String, messageActionType: Int?) {
        // While a form context is running with forms enabled, nothing is sent and only the confirm
        // dialog is shown.
        if (LiveChatUtil.isFormContextStarted() && LiveChatUtil.isFormEnabled()) {
            showConfirmDialog()
            return
        }
        val time = ChatSession.getCurrentTime()
        // The first message of a chat with no question becomes the question. Storing the text
        // below makes later sends plain Text messages.
        val isQuestion = chat?.question.isNullOrEmpty()
        if (isQuestion) {
            // The question time is saved only for that first message.
            ChatPreferences.getPreferences()?.edit()?.let { editor ->
                editor.putString("proactive_question_time", time.toString())
                editor.apply()
            }
            chat?.question = text
        }
        val message = MessageFactory.createMessage(
            chat,
            text,
            time,
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName(),
            "",
            if (isQuestion) Message.Type.Question else Message.Type.Text,
            Message.Status.Sent,
            messageActionType
        )
        if (LiveChatUtil.isFormEnabled()) {
            // A chat that already has a department skips the form when only department suggestions remain
            val hasDepartment = ObjectUtil.isNotNull(chat) && ObjectUtil.isNotNull(chat?.deptid) && LiveChatUtil.hasOnlyDepartmentsSuggestions(LiveChatPrefs.getCurrentSuggestions())
            if (!hasDepartment && !LiveChatUtil.hasOnlyDepartmentsSuggestions(LiveChatPrefs.getLastSuggestions())) {
                chat?.draft = ""
                // Status is 1 when the chat starts directly and 7 otherwise.
                chat?.status = if (LiveChatPrefs.shouldStartChatDirectly()) 1 else 7
                ChatProvider.syncConversation(chat)
                if (LiveChatPrefs.shouldStartChatDirectly()) {
                    chatViewHolder.getMessageInput().setText("")
                    message?.let { getChatViewModel().addMessageBlocking(it) }
                    // Clearing the flag makes this direct-start branch run only once.
                    LiveChatPrefs.setStartChatDirectly(false)
                    // Indexing [0] needs at least one department. An empty list throws
                    // IndexOutOfBoundsException.
                    val defaultDepartment = DepartmentUtil.getDepartments(false, null, chat?.convID)[0]
                    chat?.deptid = defaultDepartment.id
                    chat?.departmentName = defaultDepartment.name
                    ChatProvider.syncConversation(chat)
                    sendProactiveQuestion(chat)
                } else {
                    if (LiveChatUtil.isProActiveFormContextStarted() && ObjectUtil.isNotNull(text)) {
                        // The input is cleared only when validation passes, and no message is
                        // added on this path.
                        validateLastInput(text, true) {
                            if (it) {
                                chatViewHolder.getMessageInput().setText("")
                            }
                        }
                        return
                    }
                    chatViewHolder.getMessageInput().setText("")
                    message?.copy(status = Message.Status.Sent)?.let {
                        getChatViewModel().addMessageBlocking(it)
                    }
                    LiveChatUtil.setProActiveFormContextStarted()
                    sendProactiveForm(false)
                }
                // This return skips the plain send and consent check at the end.
                return
            }
        }
        chatViewHolder.getMessageInput().setText("")
        chat?.draft = ""
        chat?.status = 1
        message?.let { getChatViewModel().addMessageBlocking(it) }
        checkChatConsent(chat, LiveChatUtil.getChatConsentConfig())
    }

    private fun openFilePicker() {
        attachmentLauncher.launch(Intent(Intent.ACTION_GET_CONTENT).apply {
            // Any MIME type is accepted. CATEGORY_OPENABLE limits results to content that can be
            // opened as a stream.
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        })
    }

    private fun showMessageActions(message: Message) {
        chatViewHolder.getMessageInput().clearFocus()
        getChatInfoHolder().setChat(chat)
        getChatInfoHolder().setMessage(message)
        getChatInfoHolder().showActions(
            parentFragmentManager,
            "message_actions",
            isEditable = getChatViewModel().isActionEnabled(MessageActionType.Edit),
            isDeletable = getChatViewModel().isActionEnabled(MessageActionType.Delete),
            isReplyable = getChatViewModel().isActionEnabled(MessageActionType.Reply)
        )
    }

    private fun sendQuestionMessage(chat: SalesIQChat?, message: String, gdprConsent: Int, withoutWaiting: Boolean, respondedMessage: Message.RespondedMessage?) {
        val isGDPRConsentChecked = ChatPreferences.getPreferences()?.getBoolean("chat_gdpr_consent", false)
        val time = ChatSession.getCurrentTime()
        this.chat?.let { chatMessage ->
            val chatMessageObj = Message.create(
                chatMessage.convID, chatMessage.visitorid, chatMessage.chid, Message.Type.Question, Message.Status.Sending,
                time, "", message, time, time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), respondedMessage)
            // The consent dialog shows only when gdprConsent is 1 and the stored flag reads false.
            // If there are no preferences, the flag is null, which is not equal to false, so the
            // message is sent without the dialog.
            if (gdprConsent == 1 && isGDPRConsentChecked == false) {
                val chatPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()
                val spannableMessage = SpannableString(LiveChatUtil.getChatConsentContent().run {
                    ifEmpty { getString(R.string.chat_consent_content) }
                })
                val spannedMessage = getString(R.string.chat_consent_policy_link)
                val consentMessage: SpannableString = if (!TextUtils.isEmpty(chatPolicyUrl)) {
                    val completeErrorMessage = SpannableString("$spannableMessage $spannedMessage")
                    val clickableSpan = ConsentLinkSpan(chatPolicyUrl, this)
                    // The link span starts at length + 1 to skip the joining space. For example,
                    // with content "Agree" (5 chars) the span covers index 6 to the end, so only
                    // the link text is clickable.
                    completeErrorMessage.setSpan(clickableSpan, spannableMessage.length + 1, completeErrorMessage.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    completeErrorMessage.setSpan(
                        ForegroundColorSpan(ContextUtil.getAccentColor(activity)),
                        spannableMessage.length + 1, completeErrorMessage.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    completeErrorMessage
                } else {
                    spannableMessage
                }
                val positiveButtonLabel = LiveChatUtil.getChatConsentPositiveButtonContent().let {
                    if (TextUtils.isEmpty(it)) activity?.getString(R.string.chat_consent_accept) else it
                }
                val negativeButtonLabel = LiveChatUtil.getChatConsentNegativeButttonContent().let {
                    if (TextUtils.isEmpty(it)) activity?.getString(R.string.chat_consent_decline) else it
                }
                AlertDialogUtil.showAlertDialog(
                    context, getString(R.string.chat_consent_title), consentMessage, positiveButtonLabel,
                    { dialog, which -> onSendQuestionConfirmed(this@ChatFragment, chatMessageObj, chatMessage, chat, withoutWaiting, dialog, which) },
                    negativeButtonText = negativeButtonLabel,
                    negativeButtonListener = { dialog, which -> onEditTextRestore(this@ChatFragment, message, dialog, which) },
                    buttonColor = ContextUtil.getAttributeColor(context, R.attr.dialog_button_color),
                    onDismissListener = { onDialogDismissRestore(this@ChatFragment, message, it) })
            } else {
                getChatViewModel().addMessageBlocking(chatMessageObj)
                updateQueueLayout2()
                chat?.let {
                    // A positive waiting time leads to leaveMissedConversation unless
                    // withoutWaiting is set. Otherwise the chat starts at once.
                    if (!withoutWaiting && LiveChatUtil.getChatWaitingTime() > 0L) {
                        leaveMissedConversation(it.chid)
                    } else {
                        startChatWithConsent(chat, chatMessageObj, false)
                    }
                }
            }
        }
    }

    private fun readMessageInServerIfPossible() {
        CoroutineScopes.getBackgroundScope().launch {
            // This picks the first message in the list that is from someone else, unread, not from
            // a bot and has a uniqueID containing "_".
            val lastMessage = getChatViewModel().getMessagesStateFlow().value?.firstOrNull { message ->
                message?.sender != LiveChatUtil.getAnnonID() && message?.isRead != true && message != null && !message.isBot && ObjectUtil.isNotNull(message.uniqueID) && message.uniqueID.contains("_")
            }
            val shouldReadMessage =
                ObjectUtil.isNotNull(lastMessage) && ObjectUtil.isNotNull(chat) && chat?.status == 2 && ObjectUtil.isNotNull(chat?.visitorid) && ChatPreferences.isConnected()
            if (shouldReadMessage) {
                // The non-null assertions rely on the checks combined in shouldReadMessage.
                getChatViewModel().readMessage(
                    chat?.visitorid!!,
                    lastMessage!!.uniqueID
                )
            }
        }
    }

    private fun showWaitingTimeDialog(waitingTime: Int, onPositiveClick: DialogInterface.OnClickListener) {
        AlertDialogUtil.showAlertDialog(
            context,
            message = String.format(getString(R.string.chat_waiting_time_message), waitingTime),
            positiveButtonText = getString(R.string.chat_waiting_time_positive),
            positiveButtonListener = onPositiveClick,
            negativeButtonText = getString(R.string.chat_waiting_time_negative)
        )
    }

    private fun startQueueTimer(queueStartTime: Long, queueWaitingTime: Int) {
        val timeInSeconds: Long = LiveChatUtil.getTimeRemaining(queueStartTime, queueWaitingTime)
        // The previous timer is cancelled so only one countdown runs at a time.
        if (ObjectUtil.isNotNull(holdTimer)) {
            holdTimer?.cancel()
        }
        // An overdue queue reports finished at once, yet a timer is still started below.
        if (timeInSeconds < 0) {
            onQueueTimerFinished()
        }
        // Converts seconds to milliseconds, e.g. 90 s becomes 90000 ms.
        var timeRemaining = timeInSeconds * 1000
        // A negative remaining time keeps the timer running without end
        if (timeRemaining < 0) {
            timeRemaining = Long.MAX_VALUE
        }
        val interval = 1000L
        holdTimer = QueueTimer(timeRemaining, interval)
        holdTimer?.setListener(this@ChatFragment)
        holdTimer?.start()
    }

    private fun updateQueueLayout2() {
        if (ObjectUtil.isNotNull(chat) && chat?.canShowQueueLayout() == true) {
            // Whether the list is at the top is read before the layout becomes visible, so the
            // posted scroll can keep it there.
            val scrollAdapterToTop = getFirstVisiblePosition() == 0
            chatViewHolder.getQueueLayout().visibility = View.VISIBLE
            chatViewHolder.getQueueLayout().post { scrollIfNeeded(scrollAdapterToTop, this@ChatFragment) }
            // Pads to two digits: position 3 shows "03", and 12 stays "12".
            val format = DecimalFormat("00")
            val queue = format.format(LiveChatUtil.getLong(chat?.queuePosition))
            chatViewHolder.getQueuePositionView().text = queue
            // The timer needs a positive start time, end time and position. Otherwise the layout
            // shown above is hidden again.
            if (chat!!.queueStartTime > 0 && chat!!.queueEndTime > 0 && chat!!.queuePosition > 0) {
                val startTime = chat!!.queueStartTime
                // Total wait is position times per-position time, e.g. 3 × 60 = 180.
                val endTime: Int = LiveChatUtil.getInteger(chat!!.queuePosition * chat!!.queueEndTime)
                startQueueTimer(startTime, endTime)
            } else {
                chatViewHolder.getQueueLayout().visibility = View.GONE
                if (ObjectUtil.isNotNull(holdTimer)) {
                    holdTimer?.cancel()
                }
            }
        } else {
            chatViewHolder.getQueueLayout().visibility = View.GONE
            if (ObjectUtil.isNotNull(holdTimer)) {
                holdTimer?.cancel()
            }
        }
        // Rebuilds the options menu so it follows the queue layout state.
        activity?.invalidateOptionsMenu()
    }

    /**
     * A bounded stack holding at most the last three scroll positions.
     */
    class MessageScrollHistory {
        private val history by lazy { mutableListOf<MessageScrollData>() }

        fun push(item: MessageScrollData) {
            // When full, the oldest entry at index 0 is dropped before adding.
            if (history.size >= MAX_SIZE) {
                history.removeAt(0)
            }
            history.add(item)
        }

        /**
         * Returns the most recent entry, or null when empty.
         */
        fun pop(): MessageScrollData? {
            return if (history.isNotEmpty()) {
                history.removeAt(history.size - 1)
            } else {
                null
            }
        }

        fun clear() {
            history.clear()
        }

        companion object {
            private const val MAX_SIZE = 3
        }
    }

    class MessageScrollData(val message: Message, val position: Int)

}
