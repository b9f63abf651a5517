package com.zoho.livechat.android.modules.messages.ui.fragments

import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import androidx.lifecycle.lifecycleScope
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatPrefs
import base.BaseFragment
import listeners.AttachmentListener
import listeners.ChatActionListener
import listeners.ChatInputListener
import listeners.ConversationListener
import listeners.MessageActionListener
import listeners.VisitorListener
import messaging.MessageFactory
import objects.ObjectUtil
import session.ChatSession
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import visitor.VisitorRequest

// This excerpt holds the message-scroll helpers, the chat data collectors and the send paths of the fragment.
// It relies on these members declared in other parts of the class:
//   val chatViewModel: ChatViewModel
//   val firstVisiblePosition: Int
//   fun saveGdprConsent()
//   fun sendProactiveQuestion(chat: SalesIQChat)
//   fun startChat(chat: SalesIQChat?, text: String, message: Message.RespondedMessage?)
//   fun showConfirmDialog()
//   fun sendProactiveForm(flag: Boolean)
//   fun startChatWithConsent(chat: SalesIQChat?, message: Message?, flag: Boolean)
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, ChatActionListener, MessageActionListener,
    View.OnTouchListener, ChatInputListener, ConversationListener, VisitorListener, AttachmentListener {

    var chat: SalesIQChat? = null


    /**
     * The animation is created on first use only.
     */
    val animation: Lazy<Animation> = lazy { createAnimation() }

    class MessageScrollData(val message: Message, val position: Int)

    class MessageScrollHistory {
        /**
         * The list is created on first access, so an unused history allocates nothing.
         */
        val history: Lazy<MutableList<MessageScrollData>> = lazy { ArrayList<MessageScrollData>() }

        val items: MutableList<MessageScrollData>
            get() = history.value

        val maxSize = 3

        fun push(messageScrollData: MessageScrollData) {
            // Keeps at most maxSize (3) entries: a fourth push drops the oldest (index 0) before
            // adding, so the history holds only the latest scroll targets.
            if (items.size >= maxSize) {
                items.removeAt(0)
            }
            items.add(messageScrollData)
        }

        fun clear() {
            items.clear()
        }

        /**
         * Returns the most recently pushed entry and removes it; null when the history is empty.
         */
        fun pop(): MessageScrollData? {
            if (items.isNotEmpty()) {
                return items.removeAt(items.size - 1)
            }
            return null
        }
    }

    /**
     * Each flow gets its own coroutine because collectLatest suspends until the scope ends; with
     * collectLatest, a new value cancels handling of the previous one.
     */
    fun collectDataFromViewModel() {
        lifecycleScope.launch {
            chatViewModel
                .messagesStateFlow
                .collectLatest(messagesCollector(this@ChatFragment))
        }

        lifecycleScope.launch {
            chatViewModel.messagesSyncDataStateFlow
                .collectLatest(messagesSyncCollector(this@ChatFragment))
        }


        lifecycleScope.launch {
            chatViewModel.messageDataTransferProgressStateFlow
                .collectLatest(transferProgressCollector(this@ChatFragment))
        }

        collectEditOrReplyStates()
    }

    fun sendMessage(message: String, true_reply: Message.RespondedMessage?) {
        // While a form context is active with forms enabled, the text is not sent or stored; a
        // confirmation dialog is shown instead.
        if (LiveChatUtil.isFormEnabled() && (LiveChatUtil.isFormContextStarted() || LiveChatUtil.isProActiveFormContextStarted())) {
            showConfirmDialog()
        } else {
            if (!LiveChatUtil.isFormEnabled()) {
                // Status and sync are written before startChat so the stored conversation matches
                // the chat being started.
                chat?.status = 5
                com.zoho.livechat.android.provider.ConversationProvider.syncConversation(chat)
                startChat(chat, message, true_reply)
            } else { // Form enabled case
                if (ObjectUtil.isNotNull(chat)) {
                    if (LiveChatPrefs.isChatStartPending()) {
                        // The pending flag is cleared first, so a second send takes the other
                        // branch instead of starting the chat again.
                        LiveChatPrefs.setChatStartPending(false)
                        // Uses the first department returned; an empty result throws here before
                        // any chat field changes.
                        val department = DepartmentUtil.getDepartments(
                            true, null, chat?.convID
                        )[0] as Department
                        chat?.deptid = department.id
                        chat?.departmentName = department.name
                        chat?.question = message
                        chat?.status = 5
                        com.zoho.livechat.android.provider.ConversationProvider.syncConversation(
                            chat
                        )
                        val dt = ChatSession.currentTime()
                        var messageToSend = Message.create(
                            chat!!.convID,
                            chat?.visitorid,
                            chat!!.chid,
                            Message.MessageType.Question,
                            Message.MessageStatus.Sending,
                            dt,
                            "",
                            message,
                            dt,
                            dt,
                            LiveChatUtil.getAnnonID(),
                            LiveChatUtil.getVisitorName()
                        )
                        // The reply reference is attached by copy because create takes no
                        // responded message.
                        messageToSend = messageToSend.copy(responded_message = true_reply)
                        chatViewModel.addMessageAsync(
                            messageToSend,
                            firstVisiblePosition == 0
                        )
                        // The question is already listed as Sending before the chat is started
                        // with it.
                        startChatWithConsent(chat, messageToSend, false)
                    } else {
                        // No chat start is pending here, so the message is stored as Sent and the
                        // proactive form continues.
                        chat?.draft = ""
                        chat?.status = 5
                        chat?.question = message
                        com.zoho.livechat.android.provider.ConversationProvider.syncConversation(
                            chat
                        )

                        MessageFactory
                            .createMessage(
                                chat, message, ChatSession.currentTime(), LiveChatUtil.getAnnonID(),
                                LiveChatUtil.getVisitorName(), null, Message.MessageType.Question, Message.MessageStatus.Sent
                            )
                            ?.copy(
                                responded_message = true_reply
                            )
                            ?.let {
                                // Nothing is added when createMessage returns null.
                                chatViewModel.addMessageBlocking(it)
                            }
                        sendProactiveForm(true)
                    }
                }
            }
        }
    }


    fun collectEditOrReplyStates() {
        lifecycleScope.launch {
            chatViewModel.replyMessageUId.collectLatest(replyMessageCollector(this@ChatFragment))
        }
        lifecycleScope.launch {
            chatViewModel.currentEditMessage.collectLatest(currentEditCollector(this@ChatFragment))
        }
    }

    fun sendQuestion(message: String, referMessageId: Int?) {
        if (LiveChatUtil.isFormEnabled() && (LiveChatUtil.isFormContextStarted() || LiveChatUtil.isProActiveFormContextStarted())) {
            showConfirmDialog()
        } else {
            if (!LiveChatUtil.isFormEnabled()) {
                startChat(chat, message, null)
            } else { // Form enabled case
                // Built before the branch so both paths add the same message at the end.
                var msg: Message? = MessageFactory
                    .createMessageWithReference(
                        chat, message, ChatSession.currentTime(), LiveChatUtil.getAnnonID(),
                        LiveChatUtil.getVisitorName(), null, Message.MessageType.Question, Message.MessageStatus.Sent,
                        referMessageId
                    )

                if (LiveChatPrefs.isChatStartPending()) {
                    LiveChatPrefs.setChatStartPending(false)
                    val department = DepartmentUtil.getDepartments(
                        true, null, chat?.convID
                    )[0] as Department
                    chat?.deptid = department.id
                    chat?.departmentName = department.name
                    chat?.question = message
                    chat?.status = 5
                    com.zoho.livechat.android.provider.ConversationProvider.syncConversation(
                        chat
                    )
                    val currentChat = chat
                    // Null when chat or its chid is null; startChatWithConsent then gets no
                    // question.
                    val questionBlocking = currentChat?.chid?.let { chatViewModel.getQuestionBlocking(it) }
                    startChatWithConsent(currentChat, questionBlocking, false)
                    // Only a message that starts the chat is shown as Sending; otherwise it stays
                    // Sent.
                    msg = msg?.copy(sent_state = Message.MessageStatus.Sending)
                } else {
                    chat?.draft = ""
                    chat?.status = 5
                    chat?.question = message
                    com.zoho.livechat.android.provider.ConversationProvider.syncConversation(
                        chat
                    )
                    sendProactiveForm(true)
                }
                msg?.let {
                    chatViewModel.addMessageBlocking(it)
                }
            }
        }
    }

    fun reloadChat(chat: SalesIQChat) {
        // Consent is saved before the proactive question is sent.
        saveGdprConsent()
        sendProactiveQuestion(chat)
    }

    fun validateLastInput(
        input: String,
        isEhnter: Boolean,
        callback: (Boolean) -> Unit
    ) {
        (chatViewModel.messagesStateFlow.value as List<Message>?)?.lastOrNull()?.let { message ->
            var tempInput: String? = input
            val validationCard = message.meta?.displayCard?.validation

            var tempError: String? = null
            // Without a validation card the input counts as valid and no error is passed on.
            val isInputValid = if (validationCard != null && tempInput != null) {
                validationCard.validate(tempInput).apply {
                    tempError = validationCard.error
                }
            } else true

            lifecycleScope.launch {
                validateInputJob(
                    callback,
                    isInputValid,
                    this@ChatFragment,
                    isEhnter,
                    tempInput,
                    tempError
                )
            }
        }
    }

    override fun refreshVisitor() {
        VisitorRequest(chat?.visitorid, true).execute()
    }
}
