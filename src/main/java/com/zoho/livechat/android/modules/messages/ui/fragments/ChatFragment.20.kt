package com.zoho.livechat.android.modules.messages.ui.fragments

import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.utils.ContextUtil
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatPrefs
import com.zoho.livechat.android.utils.LiveChatUtil
import base.BaseFragment
import viewholders.ChatViewHolder
import session.ChatSession
import connection.ConnectionManager
import connectivity.ConnectionWaiter
import sync.ChatConfigSyncThread
import checks.isNotNullOrEmpty
import listeners.ChatEventListener
import listeners.AttachmentListener
import listeners.KeyboardListener
import listeners.FormListener
import listeners.ScrollEventListener
import listeners.ConsentListener
import resources.R
import kotlinx.coroutines.launch
import java.util.Timer
import java.util.TimerTask

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, ChatEventListener, AttachmentListener,
    View.OnTouchListener, KeyboardListener, FormListener, ScrollEventListener, ConsentListener{

    private lateinit var chatViewHolder: ChatViewHolder
    private var chat: SalesIQChat? = null
    private var handler: Handler? = null
    private var handler2: Handler? = null
    private var isChatLoaded = false
    private var scrollHandler: ElapsedTimerHandler? = null

    private lateinit var permissionLauncher: ActivityResultLauncher<String>


    /**
     * Any message posted to this handler runs refreshMessages on the main looper, whatever its
     * what or payload.
     */
    inner class MainThreadHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            refreshMessages()
        }
    }

    suspend fun initializeChatView() {
        handler = DraftSaveHandler()
        scrollHandler = ElapsedTimerHandler()
        handler2 = MainThreadHandler()
        // The divider is hidden in the dark theme and shown in every other theme.
        if (isNotNullOrEmpty(chatViewHolder.containerView)) {
            val mode = ContextUtil.getThemeName(chatViewHolder.containerView.context)
            if (mode.equals("DARK", true))
                chatViewHolder.divider.visibility = View.GONE
            else
                chatViewHolder.divider.visibility = View.VISIBLE
        }

        if (!isNotNullOrEmpty(chat)) {
            chatViewHolder.queueLayout.visibility = View.GONE
            val chatID = getChatId()
            hideQueueViews()
            // When chat is null, status is null, so both comparisons pass and the config sync may
            // still start.
            if (chat?.status != 2 && chat?.status != 7) {
                if (LiveChatPrefs.isConfigSyncNeeded() && !LiveChatUtil.isConversationEnabled() && !LiveChatUtil.isArticlesEnabled()) {
                    val sync = ChatConfigSyncThread(LiveChatUtil.getAppID())
                    sync.start()
                }
            }
            val eligibleDepId = LiveChatPrefs.getDepartmentConfig()
            val queuedEligibleDepId = LiveChatPrefs.getConversationContext()
            // The queued conversation context is tried first, then the department config. When
            // neither is set, the chat counts as single-department.
            val singleDepartment: Boolean =
                if (queuedEligibleDepId != null || eligibleDepId != null) {
                    if (LiveChatUtil.hasOnlySingleDepartment(
                            chat?.convID,
                            queuedEligibleDepId
                        )
                    ) {
                        true
                    } else LiveChatUtil.hasOnlySingleDepartment(chat?.convID, eligibleDepId)
                } else true
            if (isNotNullOrEmpty(chatID) && isNotNullOrEmpty(arguments?.getString("question", null))) {
                var connected = true
                // Waits for a connection when not connected. If waiting fails, chat state is reset
                // and nothing is sent.
                if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) {
                    connected = ConnectionWaiter.waitForConnection()
                    if (!connected) {
                        resetChatState()
                    }
                }
                if (connected) {
                    val requireChatGDPRConsent: Boolean = LiveChatUtil.requireChatGDPRConsent()
                    if (requireChatGDPRConsent) {
                        showChatConsentDialog(chatID) { dialog, which ->
                            onFormConfirmed(
                                this,
                                singleDepartment,
                                chatID,
                                dialog,
                                which
                            )
                        }
                    } else if (LiveChatUtil.isFormEnabled() && !singleDepartment) {
                        sendMessage(chatID)
                    } else {
                        startChatWithoutForm(chatID)
                    }
                }
            }
        } else {
            if (chat?.status == 1 || chat?.status == 5 || chat?.status == 6) {
                if (isNotNullOrEmpty(chat) && chat?.visitorid == null) {
                    val draftMessages = viewModel.messagesStateFlow.value?.firstOrNull()
                    val isForm = draftMessages?.meta?.isFormMessage == true
                    if (isForm) {
                        viewModel.loadDraftIntoConversation()
                    }
                }
                val question = viewModel.getQuestion(chat!!.chid)
                if (chat?.visitorid == null && isNotNullOrEmpty(question) && question.status != Message.MessageStatus.Failure) {
                    if (!LiveChatUtil.isFormContextStarted()) {
                        val department = DepartmentUtil.getDepartment(chat?.deptid)
                        // An unavailable department with a positive waiting time leaves a missed
                        // conversation instead of starting the chat.
                        if ((department != null && !department.isAvailable) && LiveChatUtil.getChatWaitingTime() > 0L) {
                            leaveMissedConversation(chat!!.chid)
                        } else if (isNotNullOrEmpty(chat?.chid) && !"temp_chid".equals(
                                chat?.chid,
                                ignoreCase = true
                            ) && chat?.isTriggeredChat == false
                        ) {
                            // A proactive question is sent only when chid differs from convID, no
                            // session chat is current and queueing is off. Otherwise the chat
                            // starts normally.
                            if (chat?.chid != chat?.convID && ChatSession.getCurrentChatId() == null && !LiveChatPrefs.isQueueEnabled()) {
                                sendProactiveQuestion(chat)
                            } else {
                                startChatWithConsent(chat, question, withConsent = false)
                            }
                        } else if ("temp_chid".equals(chat?.chid, ignoreCase = true) || chat?.isTriggeredChat == true) {
                            // Triggered or placeholder chats are synced and started only once a
                            // department id is known. Without one, nothing happens here.
                            if (isNotNullOrEmpty(chat?.deptid)) {
                                ConversationProvider.syncConversation(chat)
                                startChatWithConsent(chat, question, withConsent = false)
                            }
                        }
                    }
                } else if (arguments?.getString("question") == null) {
                    if (chat != null && chat?.visitorid == null) {
                        getChatId()
                    }
                } else {
                    var connected = true
                    if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) {
                        connected = ConnectionWaiter.waitForConnection()
                        if (!connected) {
                            resetChatState()
                        }
                    }
                    // A question passed in the arguments is started with consent requested.
                    if (connected && chat?.chid != null) {
                        val message = createMessage(
                            chat, requireArguments().getString("question"),
                            messageType = Message.MessageType.Question
                        )
                        startChatWithConsent(chat, message, withConsent = true)
                    }
                }
            } else if (chat?.status == 7 && arguments?.getBoolean("join_proactive_chat", false) == true) {
                checkChatConsent(chat, LiveChatUtil.getChatConsentConfig())
            } else if (chat?.status == 2) {
                // Session state is reset while disconnected before any join. Joining needs both
                // chid and visitor id.
                if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) {
                    ChatSession.reset()
                }
                if (chat?.chid != null && isNotNullOrEmpty(chat?.visitorid)) {
                    viewModel.join(chat?.chid!!, chat?.visitorid!!)
                }
            } else if (chat?.status == 4) {
                chat?.chid?.let { chatID ->
                    viewModel.deleteFeedbackCardsIfExpired(chatID)
                }
            }

            // Reopen an ended or missed chat when asked to by the arguments
            if ((chat?.status == 4 || chat?.status == 3) && arguments?.getBoolean(
                    "should_reopen_chat",
                    false
                ) == true
            ) {
                var connected = true
                if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) {
                    connected = ConnectionWaiter.waitForConnection()
                    if (!connected) {
                        resetChatState()
                    }
                }
                if (connected) {
                    val question: Message? = createMessage(
                        chat, arguments?.getString("question"), ChatSession.getQueueStartTime(),
                        Message.MessageType.ReopenQuestion
                    )
                    // The reopen question is added only when it has content. It is marked as the
                    // first message when the list shows position 0 at the top.
                    if (question?.content != null) {
                        showChatInput()
                        viewModel.addMessageAsync(
                            question,
                            isFirstMessage = getFirstVisiblePosition() == 0,
                            ReopenMessageCallback(question, this)
                        )
                    }
                }
            }
        }
        // With no chat, the current chat id falls back to the "temp_chid" placeholder and the PKID
        // is left unchanged.
        if (isNotNullOrEmpty(chat)) {
            LiveChatUtil.setCurrentChatPKID(chat?.pkid)
            LiveChatUtil.setCurrentChatID(chat?.chid)
        } else {
            LiveChatUtil.setCurrentChatID("temp_chid")
        }
    }
    fun scrollToPosition(
        recyclerView: RecyclerView,
        position: Int,
        offset: Int? = null,
        smooth: Boolean = true,
        onComplete: () -> Unit
    ) {
        // Returns at once. The scroll runs in lifecycleScope, so it is cancelled with the
        // lifecycle and onComplete may never run. Note that offset is passed last to the
        // coroutine.
        lifecycleScope.launch {
            scrollToPositionCoroutine(recyclerView, position,smooth,onComplete, offset)
        }
    }

    override fun  onQueueStarted() {
        chatViewHolder.queueMessageView.text = requireContext().getString(R.string.chat_queue_message)
        chat?.queueStartTime = ChatSession.getQueueStartTime()
        ConversationProvider.syncConversation(chat)
        // One-shot timer that fires 2000 ms later on the timer's own thread, so the view update is
        // posted back with runOnUiThread. The activity and chat are checked again first because
        // either may be gone by then.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (isNotNullOrEmpty(activity) && isNotNullOrEmpty(chat)) {
                    activity?.runOnUiThread {
                        // The second argument is queuePosition times queueEndTime. For example,
                        // position 3 and queueEndTime 40 give 120.
                        forwardTimeUpdate(
                            chat!!.queueStartTime,
                            LiveChatUtil.getInteger(chat!!.queuePosition * chat!!.queueEndTime).toInt()
                        )
                    }
                }
            }
        }, 2000)
    }

    class MessageScrollData(
        val message: Message,
        val position: Int
    )

    class MessageScrollHistory {
        /**
         * The list is created on first access.
         */
        private val history: MutableList<MessageScrollData> by lazy { mutableListOf() }

        fun push(messageScrollData: MessageScrollData) {
            // When the history already holds maxSize entries, the oldest at index 0 is dropped
            // before adding. With a limit of 3, pushing a, b, c, d leaves b, c, d.
            if (getItems().size >= maxSize) {
                getItems().removeAt(0) // remove oldest if over capacity
            }
            getItems().add(messageScrollData)
        }

        /**
         * Works as a stack: returns and removes the newest entry, or null when the history is
         * empty. After b, c, d, the first pop gives d.
         */
        fun pop(): MessageScrollData? {
            return if (getItems().isNotEmpty()) getItems().removeAt(getItems().size - 1) else null
        }

        fun clear2() {
            getItems().clear()
        }

        fun getItems(): MutableList<MessageScrollData> {
            return history
        }

        /**
         * Fixed capacity of 3 entries, read on every push.
         */
        val maxSize: Int
            get() = 3
    }
    companion object {
    }
}
