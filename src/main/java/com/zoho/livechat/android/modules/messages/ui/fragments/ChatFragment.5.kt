package com.zoho.livechat.android.modules.messages.ui.fragments

import adapters.ChatAdapter
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ColorUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ZohoSalesIQ
import common.DateUtil
import common.NameUtil
import common.ObjectUtil
import formatting.MessageFormatter
import fragments.BaseFragment
import kotlinx.coroutines.Job
import listeners.ChatActionListener
import listeners.ChatFormListener
import listeners.ChatInputListener
import listeners.ChatMediaListener
import listeners.ChatMessageListener
import listeners.ChatScrollListener
import resources.R
import session.ChatClock
import session.ChatSession
import status.StatusMessages
import store.WaitingChatStore
import viewholders.ChatViewHolder

internal class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    ChatMessageListener, ChatActionListener, View.OnTouchListener, ChatFormListener, ChatMediaListener, ChatScrollListener, ChatInputListener {

    private var chat: SalesIQChat? = null
    private var chatId: String? = null
    private var conversationId: String? = null
    private var actionBar: k.a_2? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: ChatAdapter? = null
    private lateinit var chatViewHolder: ChatViewHolder
    private var attachIconState: Boolean? = null
    private var isPendingReset: Boolean? = null
    private lateinit var chatBroadcastReceiver: BroadcastReceiver
    private var conversationHandler: Job? = null

    private lateinit var permissionLauncher: h.c_2<String>
    private lateinit var layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    /**
     * With LazyThreadSafetyMode.NONE the history is created on first access without locking, so it
     * must only be touched from one thread.
     */
    private val emptyStateLazy: Lazy<MessageScrollHistory> = lazy(LazyThreadSafetyMode.NONE) { MessageScrollHistory() }
    private val emptyState: MessageScrollHistory
        get() = emptyStateLazy.value

    @SuppressLint("NotifyDataSetChanged")
    internal fun updateMessages(messagesListUnsent: MutableList<Message>) {
        if (adapter != null) {
            if (adapter?.chat == null || chat?.chid != adapter?.chat?.chid) {
                if (ObjectUtil.isNotNull(chat)) {
                    adapter?.setChat(chat)
                }
            }
            var wasScrolledtoTop = false
            if (ObjectUtil.isNotNull(layoutManager)) {
                wasScrolledtoTop = layoutManager?.k2() == 0
            }
            val messagesTobeShown = messagesListUnsent.toMutableList<Message?>()
            val conversationStatus = chat?.status
            if (ObjectUtil.isNotNull(conversationStatus) && (chat?.status == 1 || chat?.status == 6 || chat?.status == 5)) {
                if(messagesListUnsent.isNotEmpty() && !getChatViewModel().messagesSyncDataStateFlow.value.isAllMessagesReceivedFromTop){
                    // Sorting by descending sequenceId and taking the last entry yields the lowest
                    // sequenceId loaded. For ids 5, 7 and 9 that is 5, which is not 1, so a null
                    // entry is appended.
                    val lastMessage = messagesListUnsent.sortedByDescending {
                        it.sequenceId
                    }.lastOrNull()
                    if (lastMessage?.sequenceId != 1L) {
                        // The null entry stands in for older history not yet loaded. It is added
                        // only while the sync state says the top has not been fully received.
                        messagesTobeShown.add(null)
                    }

                }
                // With nothing loaded but more data available at the bottom, the null entry goes
                // at index 0, the opposite end from the one added for older history.
                if (messagesListUnsent.isEmpty() && getChatViewModel().messagesSyncDataStateFlow.value.hasMoreDataAvailableAtBottom) {
                    messagesTobeShown.add(0, null)
                }

            } else {
                if (ObjectUtil.isNotEmpty(conversationId) && WaitingChatStore.getWaitingChatDetails(conversationId) != null) {
                    val details = WaitingChatStore.getWaitingChatDetails(conversationId)
                    val currentTime = ChatClock.currentTime()
                    val botName = details?.botName
                    // When the waiting chat details have no bot id, "bot" is used.
                    val botId = details?.botId ?: "bot"
                    val sender = Message.Sender(botName, NameUtil.getInitials(botName))
                    val formattedTime = DateUtil.getFormattedTime(currentTime)
                    val canShowOperatorImageInChat = LiveChatUtil.canShowOperatorImageInChat()
                    // A temporary typing message from the bot is put at index 0. The copy
                    // overrides the sender to "bot" and sets isBot and isTyping.
                    messagesTobeShown.add(
                        0,
                        Message(
                            conversationId,
                            null,
                            "temp_chid",
                            Message.MessageType.Text,
                            Message.MessageStatus.Sending,
                            currentTime.toString(),
                            "",
                            null,
                            null,
                            null,
                            currentTime,
                            currentTime,
                            botId,
                            botName,
                            sender,
                            isTemporaryMessage = true,
                            isRead = false,
                            canShowOperatorImage = canShowOperatorImageInChat,
                            isLastMessage = true,
                            formattedClientTime = formattedTime
                        ).copy(sender = "bot", isBot = true, isTyping = true)
                    )
                }

            }

            // The flag is cleared before the reset, so the reset runs for just one update.
            if (getChatViewModel().dismissEditReplyLayoutInNextUpdate) {
                getChatViewModel().dismissEditReplyLayoutInNextUpdate = false
                getChatViewModel().resetMessageActionState()
            }

            val recyclerView = chatViewHolder.messagesRecyclerView
            // The state and first position are read before the list is replaced, because
            // submitting changes the positions.
            val oldState = recyclerView.layoutManager?.onSaveInstanceState()
            val isScrolledtoTopBeforeUpdate = getFirstVisiblePosition() == 0

            // An adapter that already holds messages gets the list submitted. An empty one gets
            // the full list, a full refresh and a scroll to the latest message.
            if (hasMessages()) {
                adapter?.submitMessages(messagesTobeShown)
            } else {
                adapter?.setMessages(messagesTobeShown)
                adapter?.notifyDataSetChanged()
                scrollToLatest()
            }

            if (isScrolledtoTopBeforeUpdate) {
                scrollToLatest()
            }
            // This runs after scrollToLatest, so when k2() read 0 earlier, the saved layout state
            // wins over that scroll.
            if (wasScrolledtoTop) {
                recyclerView.layoutManager?.onRestoreInstanceState(oldState)
            }

            // The early return keeps the loading view visible while refreshMessages fetches
            // messages for an empty adapter. Both paths still refresh and update the hand-off
            // banner.
            if ("temp_chid" != this.chatId && A0()?.getBoolean("is_from_start_chat") != true && adapter?.itemCount == 0) {
                chatViewHolder.loadingView.visibility = View.VISIBLE
                refreshMessages()
                updateHandOffBanner(messagesListUnsent)
                return

            }
            chatViewHolder.loadingView.visibility = View.GONE
        }
        refreshMessages()
        updateHandOffBanner(messagesListUnsent)
    }

    fun updateSendButtonState(isSoftRemoval: Boolean) {
        // This is true only until isPendingReset is first assigned, so the first call never takes
        // the early returns below.
        val isEditTextEmpty = isPendingReset == null
        val pendingEdit = hasPendingEdit()
        val sendAllowed = isSendAllowed()
        val formEligible = isFormEligible()
        if (formEligible) {
            isPendingReset = false
            // attachIconState keeps the form icon and its tint from being reapplied on every call
            // while the form stays eligible.
            if (attachIconState != true) {
                chatViewHolder.sendIcon.setImageResource(R.drawable.ic_form_send)
                if (ObjectUtil.isNotNull(a())) {
                    val color = if (sendAllowed) R.attr.send_icon_enabled_color else R.attr.send_icon_disabled_color
                    chatViewHolder.sendIcon.drawable.colorFilter =
                        PorterDuffColorFilter(ColorUtil.getAttributeColor(a(), color), PorterDuff.Mode.SRC_ATOP)
                }
                attachIconState = true
            }

        } else {
            attachIconState = false
            // The send icon is redrawn only when leaving the form state or on the first call.
            if (isPendingReset != true && a() != null) {
                chatViewHolder.sendIcon.setImageDrawable(
                    LiveChatUtil.changeDrawableColor(
                        a(),
                        R.drawable.ic_chat_send,
                        ColorUtil.getAttributeColor(a(), R.attr.send_icon_color)
                    )
                )
            }
            isPendingReset = true
        }
        val alpha: Float
        // A soft removal always disables the button. Otherwise sending is enabled for an eligible,
        // allowed form or a pending edit.
        if ((formEligible && sendAllowed && !isSoftRemoval) || (pendingEdit && !isSoftRemoval)) {
            // Listeners already attached means the button is already enabled, so the work is
            // skipped.
            if (chatViewHolder.sendButtonLayout.hasOnClickListeners() && !isEditTextEmpty) {
                return
            }

            chatViewHolder.sendButtonLayout.setOnClickListener(this)
            chatViewHolder.sendButtonLayout.setOnTouchListener(this)
            alpha = 1f
            LiveChatUtil.applySelectableItemBackground(chatViewHolder.sendButtonLayout)
        } else {
            // No listeners means the button is already disabled.
            if (!(chatViewHolder.sendButtonLayout).hasOnClickListeners() && !isEditTextEmpty) {
                return
            }

            chatViewHolder.sendButtonLayout.setOnClickListener(null)
            chatViewHolder.sendButtonLayout.setOnTouchListener(null)
            chatViewHolder.sendButtonLayout.setBackgroundResource(0)
            alpha = 0.52f
        }

        chatViewHolder.sendIcon.alpha = alpha
    }

    internal fun getScrollHistory(): MessageScrollHistory = emptyState

    internal fun getChatId(): String? {
        // The returned value comes from the "question" argument, falling back to
        // ZohoLiveChat.Chat.getQuestion(). Any non-null value is also written into the message
        // field.
        var chatId = A0()?.getString("question", null)
        if (chatId == null) {
            chatId = ZohoLiveChat.Chat.getQuestion()
        }
        if (ObjectUtil.isNotNull(chatId)) {
            setTextAndMoveCursor(chatViewHolder.msgEditText, chatId)
        }

        return chatId
    }

    fun updateSubtitle() {
        // The checks run in order, and the first match sets the subtitle and returns. If none
        // match, updateTitle runs.
        if (chatViewHolder.chatStatusLayout.visibility == View.VISIBLE && (chat?.status == 3 || chat?.status == 4)) {
            val waitingChat = MessageFormatter.getInstance()
                .format(LiveChatUtil.unescapeHtml(chat?.question))

            // A non-empty visitid prefixes the question. With visitid "12" and question "Hi" the
            // subtitle is "#12 | Hi".
            val s = if (ObjectUtil.isNotNull(chat?.visitid)) {
                if (chat?.visitid?.isNotEmpty() == true) {
                    "#${chat?.visitid} | $waitingChat"
                } else {
                    "$waitingChat"
                }
            } else {
                "$waitingChat"
            }

            actionBar?.B(s)

            return
        } else if (LiveChatUtil.isFormContextStarted() && ObjectUtil.isNotNull(chat) && ((chat?.status == 5 || chat?.status == 1) && (chat?.chid == "temp_chid" || chat?.isTriggeredChat == true || (chat?.chid.equals(ChatSession.getPreferences()?.getString("proactive_chid", ""), true)) && LiveChatUtil.isProActiveFormContextStarted()))) {
            actionBar?.A(R.string.form_context_status)

            return
        } else if ((ObjectUtil.isNotNull(chat) && (chat?.status == 1 || chat?.status == 5)) && ((chat?.attenderEmail == null || (ObjectUtil.isNotNull(chat?.attenderEmail) && chat?.attenderEmail?.isEmpty() == true)) && chat?.chid != "temp_chid" && chat?.isTriggeredChat != true)) {
            actionBar?.B(getChatViewModel().getStatusMessage(chat?.chid ?: null, StatusMessages.Type.WaitingMessage))
            return
        } else if (ZohoSalesIQ.Chat.getTitle().isNullOrEmpty() && ObjectUtil.isNotNull(
                chat
            ) && (chat?.attenderName != null && chat?.attenderName?.isNotEmpty() == true)
        ) {
            val s = MessageFormatter.getInstance().format(chat?.attenderName?.let { ObjectUtil.sanitize(it) })
            actionBar?.B(s)
            return
        }

        updateTitle()
    }

    /**
     * This is a stack capped at maxSize entries. Pushing a, b, c, d leaves b, c, d, and pop
     * returns d first, then null once empty.
     */
    internal class MessageScrollHistory {
        private val history: MutableList<MessageScrollData> by lazy { mutableListOf() }
        fun push(messageScrollData: MessageScrollData) {
            if (items.size >= maxSize) {
                items.removeAt(0)
            }
            items.add(messageScrollData)
        }

        internal fun clear() {
            items.clear()
        }

        internal val items: MutableList<MessageScrollData>
            get() = history

        internal fun pop(): MessageScrollData? {
            return if (items.isNotEmpty()) {
                items.removeAt(items.size - 1)
            } else null
        }

        internal val maxSize: Int
            get() = 3
    }

    class MessageScrollData(private val message: Message, private val position: Int) {
        public fun getMessage(): Message {
            return message
        }

        public fun getPosition(): Int {
            return position
        }
    }

    override fun onMessageSelected(message: Message) {
        showMessageActions(message)
    }

    override fun J1() {
        super.J1()
        // The conversation job is cancelled here so it stops running past this point.
        conversationHandler?.cancel()
        if (c() != null) {
            LocalBroadcastManager.getInstance(A2())
                .unregisterReceiver(chatBroadcastReceiver)
        }
    }



    fun buildMessage(
        chat: SalesIQChat?,
        message: String?,
        currentTimeInSeconds: Long,
        messageType: Message.MessageType,
        messageState: Message.MessageStatus
    ): Message? {
        // With no chat there is nothing to address the message to, so null is returned.
        if (chat == null) {
            return null
        }
        // The same timestamp fills all three time fields of the new message.
        return Message.createMessage(
            chat.convID,
            chat.visitorid,
            chat.chid,
            messageType,
            messageState,
            currentTimeInSeconds,
            "",
            message,
            currentTimeInSeconds,
            currentTimeInSeconds,
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName()
        )
    }
}
