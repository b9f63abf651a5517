package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ConversationsProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.AttachmentHelper
import com.zoho.livechat.android.utils.LiveChatPrefs
import com.zoho.livechat.android.utils.LiveChatUtil
import adapters.AttachmentAdapter
import base.BaseFragment
import checks.isNotNull
import common.ChatPreferences
import common.ServerTime
import dialogs.AlertDialogUtil
import flags.ScreenshotConfig
import holders.ChatViewHolder
import listeners.AttachmentActionListener
import listeners.ChatMenuListener
import listeners.ChatSessionListener
import listeners.ConversationActionListener
import listeners.FeedbackFormListener
import listeners.MessageActionListener
import options.AttachmentOption
import resources.R
import scopes.AppCoroutineScopes
import store.ConversationStore
import text.TextFormatter
import java.util.UUID
import kotlinx.coroutines.launch

class ChatFragment : BaseFragment(),
    View.OnClickListener,
    TextWatcher,
    MessageActionListener,
    ChatSessionListener,
    View.OnTouchListener,
    ChatMenuListener,
    FeedbackFormListener,
    AttachmentActionListener,
    ConversationActionListener
{
    private lateinit var chatViewHolder: ChatViewHolder
    private var chat: SalesIQChat? = null
    private var attachmentHelper: AttachmentHelper? = null
    private var isRecording = false
    private var lastActivityTime = 0L
    private var messageCount = 0
    private var isChatLoaded = false
    private var scrollHandler: ElapsedTimerHandler? = null
    private var dialog: AlertDialog? = null
    private var chatId: String? = null
    private var departmentId: String? = null
    private var departmentName: String? = null
    private var conversationId: String? = null
    private var isKeyboardVisible2 = false

    private var isChatClosed = false
    private var draftText = ""
    private var hasPendingInput = false
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private val galleryLauncher: ActivityResultLauncher<Intent>

    companion object

    class MessageScrollData(val message: Message, val position: Int)

    // Keeps the last few scroll positions, dropping the oldest once full
    class MessageScrollHistory {
        /**
         * Holds at most maxSize entries, ordered oldest first.
         */
        val scrollDataList: MutableList<MessageScrollData> by lazy { ArrayList() }

        val maxSize: Int
            get() = 3

        /**
         * With three entries stored, adding a fourth drops the oldest; adding A, B, C, D leaves B,
         * C, D.
         */
        fun add(messageScrollData: MessageScrollData) {
            if (scrollDataList.size >= maxSize) {
                scrollDataList.removeAt(0)
            }
            scrollDataList.add(messageScrollData)
        }

        fun clear() {
            scrollDataList.clear()
        }

        /**
         * Returns the newest entry and removes it, or null when the history is empty.
         */
        fun pop(): MessageScrollData? =
            takeIf { scrollDataList.isNotEmpty() }?.let { scrollDataList.removeAt(scrollDataList.size - 1) }
    }

    // Bound to the main looper, so the queue layout is always updated on the UI thread whatever
    // message arrives.
    inner class QueueLayoutHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            updateQueueLayout2()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resize lets the keyboard shrink the chat instead of covering the input, and the keyboard
        // is shown on entry.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    // Routes the text by chat state: no chat starts one, status 2 sends in the conversation, 7 and
    // 6 send a reply or response, 1 or 5 sends in the open chat, and 4 or 3 reopens it. Only the
    // no-chat, 7 and 6 paths reach the refresh at the end; every other path returns early.
    fun dispatchMessage(text: String) {
        if (!hasPendingInput) {
            hasPendingInput = true
        }
        draftText = ""
        val currentChat = chat
        if (currentChat == null) {
            // Existing ids are reused so repeated sends before a chat exists stay on one
            // conversation; "temp_chid" is the same placeholder id that onDestroy passes to
            // setChatOpened.
            val newConversationId = conversationId ?: UUID.randomUUID().toString()
            val newChatId = chatId ?: "temp_chid"
            conversationId = newConversationId
            getChatViewModel().setAndRefreshCurrentConversationData(newConversationId, newChatId)
            val newChat = SalesIQChat(newConversationId, newChatId, null, ServerTime.currentTime(), 1)
            newChat.setDeptid(departmentId)
            newChat.setDepartmentName(departmentName)
            newChat.setTopSyncCompleted(true)
            newChat.setQuestion(text)
            newChat.setLastmsgtime(ServerTime.currentTime())
            // With consent required the new chat is held only in this fragment and not stored
            // until consent is given.
            if (!LiveChatUtil.requireChatGDPRConsent()) {
                ConversationsProvider.syncConversation(newChat)
            } else {
                chat = newChat
            }
            startChat(newChat, text, null)
        } else if (currentChat.status == 2) {
            // A detected card number stops the send here; the confirm and decline handlers receive
            // the original text and decide what is sent.
            if (LiveChatUtil.creditCardMaskEnabled() && LiveChatUtil.hasCreditCardNumberOccurence(text)) {
                AlertDialogUtil.showAlertDialog(
                    context = context,
                    message = getString(R.string.credit_card_alert_message),
                    positiveButtonText = getString(R.string.credit_card_alert_positive),
                    positiveButtonClickListener = { dialogInterface, which ->
                        onCreditCardAlertConfirmed(this, text, dialogInterface, which)
                    },
                    negativeButtonText = getString(R.string.credit_card_alert_negative),
                    negativeButtonClickListener = { dialogInterface, which ->
                        onCreditCardAlertDeclined(this, text, dialogInterface, which)
                    }
                )
                return
            }
            sendConversationMessage(text)
            return
        } else if (chat?.status == 7) {
            chatViewHolder.messageInput.setText("")
            sendReplyMessage(text)
        } else if (chat?.status == 6) {
            chatViewHolder.messageInput.setText("")
            sendResponseMessage(text)
        } else if (chat?.status == 1 || chat?.status == 5) {
            chat?.setDraft("")
            if (!LiveChatUtil.requireChatGDPRConsent()) {
                ConversationsProvider.syncConversation(chat)
            }
            val currentTime = ServerTime.currentTime()
            val chid = chat?.chid
            // Without a chid no message is built, so the text is kept only as the chat's question.
            val message = if (chid != null) {
                Message.createMessage(
                    chat!!.convID,
                    chat?.visitorid,
                    chid,
                    Message.Type.Question,
                    Message.Status.Sending,
                    currentTime,
                    "",
                    text,
                    currentTime,
                    currentTime,
                    LiveChatUtil.getAnnonID(),
                    LiveChatUtil.getVisitorName()
                )
            } else {
                null
            }
            chat?.setQuestion(message?.content)
            // A real chat id that did not come from a trigger sends straight into the chat; a
            // placeholder id or triggered chat must first be started.
            if (!chat?.chid.equals("temp_chid", ignoreCase = true) && chat?.isTriggeredChat == false) {
                chatViewHolder.messageInput.setText("")
                if (message != null) {
                    sendMessageInChat(chat, message)
                }
                return
            }
            startChatWithConsent(chat, message, true)
            return
        } else if (chat?.status == 4 || chat?.status == 3) {
            // Reopens a closed or missed chat with the new question
            updateTitle()
            chat?.setDraft("")
            chat?.setAttenderName("")
            chat?.setAttenderEmail("")
            chat?.setAttenderid("")
            chat?.setAttenderImgkey("")
            chatViewHolder.messageInput.setText("")
            LiveChatUtil.hideKeyboard(chatViewHolder.messageInput)
            // The time returned for the reopen question becomes the chat's last message time, so
            // the list orders it after the old messages.
            val questionTime = sendReopenQuestion(text)
            chat?.setLastmsgtime(questionTime)
            chat?.setStatus(1)
            ConversationsProvider.syncConversation(chat)
            // Listeners reload the chat with this chid; the broadcast is skipped when no
            // application is available.
            val intent = Intent("receivelivechat")
            intent.putExtra("message", "refreshchat")
            intent.putExtra("chid", chat?.chid)
            ZohoLiveChat.getApplicationManager()?.application?.let {
                LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
            }
            chat?.chid?.let { chid ->
                getChatViewModel().deleteMessage(chid, Message.Type.Feedback)
                sendQuestionMessage(chid, text, questionTime.toString())
            }
            return
        } else {
            return
        }
        refreshMessages()
        updateQueueLayout2()
    }

    fun resetMessageCounter() {
        messageCount = 0
        lastActivityTime = 0L
        chatViewHolder.questionInput.setText("")
    }

    fun resetElapsedTimer() {
        lastActivityTime = 0L
        isChatLoaded = false
        // Only messages with what 0 are cancelled; other pending messages on this handler stay
        // queued.
        scrollHandler?.removeMessages(0)
    }

    fun releaseAttachmentHelper() {
        resetElapsedTimer()
        isRecording = false
        if (attachmentHelper.isNotNull()) {
            // Stopped before release and then cleared, so later calls see no helper and do
            // nothing.
            attachmentHelper?.stop()
            attachmentHelper?.release()
            attachmentHelper = null
        }
    }

    override fun onClick(view: View) {
        if (view === chatViewHolder.attachButton) {
            if (LiveChatUtil.isFileSharingEnabled()) {
                val builder = activity?.let { AlertDialogUtil.createDialogBuilder(it) }

                val attachmentAdapter = AttachmentAdapter()

                // Options are added in a fixed order with some skipped, so the clicked index
                // depends on which options were added; the adapter is passed along to resolve it.
                if (LiveChatUtil.canShowScreenshotOption() && !ScreenshotConfig.isRestricted) {
                    attachmentAdapter.addOption(AttachmentOption(getString(R.string.attachment_option_screenshot), R.drawable.ic_screenshot))
                }
                attachmentAdapter.addOption(AttachmentOption(getString(R.string.attachment_option_media), R.drawable.ic_media))
                if (LiveChatUtil.showFileShare()) {
                    attachmentAdapter.addOption(AttachmentOption(getString(R.string.attachment_option_file), R.drawable.ic_file))
                }

                val recyclerView = RecyclerView(requireContext()).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    layoutManager = LinearLayoutManager(context)
                    adapter = attachmentAdapter
                }

                builder?.setView(recyclerView)

                attachmentAdapter.setOnItemClickListener { which ->
                    onOptionSelected(attachmentAdapter, this, which)
                }
                dialog = builder?.create()
                dialog?.show()
            }
        } else if (view === chatViewHolder.sendButton) {
            // Marked as sent before the empty check, so a tap with an empty input still counts.
            ConversationStore.markMessageSent(conversationId)
            // Trimming every char up to ' ' removes control characters as well as spaces.
            val text = chatViewHolder.messageInput.text.toString().trim { it <= ' ' }
            if (text.isEmpty()) return
            val conversationContext = LiveChatPrefs.getConversationContext()
            val departmentConfig = LiveChatPrefs.getDepartmentConfig()
            // No department config and no context, or only one department in either, means the
            // department form has nothing to ask.
            val isSingleDepartmentChat = (departmentConfig == null && conversationContext == null) ||
                LiveChatUtil.hasOnlySingleDepartment(chat?.convID, departmentConfig) ||
                LiveChatUtil.hasOnlySingleDepartment(chat?.convID, conversationContext)
            if (LiveChatUtil.isFormEnabled() && !isSingleDepartmentChat) {
                if (LiveChatUtil.requireChatGDPRConsent()) {
                    showChatConsentDialog(text) { di, which -> onSendConfirmed(this, text, di, which) }
                } else {
                    sendMessage(text)
                }
            } else {
                dispatchMessage(text)
            }
        }
    }

    override fun onImageViewClick(imageView: ImageView, message: Message) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.messageInput)
            // Captured before the viewer opens, so the close handler knows whether the list was at
            // position 0.
            val firstItem = 0 == getFirstVisiblePosition()
            val imageViewerFragment = ImageViewerFragment()
            val args = Bundle()
            imageViewerFragment.setOnCloseListener {
                chatViewHolder.contentLayout.setPadding(0, 0, 0, 0)
                // Posted so the scroll runs after the padding change has been laid out.
                chatViewHolder.contentLayout.post {
                    if (firstItem) {
                        scrollToBottom()
                    }
                }
            }
            args.putString("chat_id", chat?.chid)
            args.putString("message_id", message.id)
            // Server time is preferred; zero or negative falls back to client time.
            args.putLong("time", message.serverTime.takeIf { it > 0 } ?: message.clientTime)
            // Senders containing "$" get the bot name in place of their display name.
            if (message.sender?.contains("\$") == true && context.isNotNull()) {
                context?.resources?.getString(R.string.bot_name)
            } else {
                TextFormatter.getInstance().format(message.displayName).toString()
            }?.also {
                args.putString("display_name", it)
            }

            message.attachment?.fileName?.let {
                args.putString("file_name", it)
            }
            imageViewerFragment.arguments = args
            if (activity.isNotNull()) {
                // Added rather than replaced so the chat stays underneath, and put on the back
                // stack so Back closes the viewer.
                activity?.supportFragmentManager?.beginTransaction()
                    ?.setReorderingAllowed(true)
                    ?.add(R.id.chat_fragment_container, imageViewerFragment, ImageViewerFragment::class.java.name)
                    ?.addToBackStack(ImageViewerFragment::class.java.name)
                    ?.commit()
            }
        } catch (e: Exception) {
            // Any failure while opening the viewer is logged and the tap does nothing.
            LiveChatUtil.log(e)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        handleConfigurationChange()
        // Posted so the layout callback sees the sizes from the new configuration.
        chatViewHolder.rootLayout.post {
            onLayoutChanged(this@ChatFragment)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The layout listener is removed only when the flag shows it as registered.
        if (isKeyboardVisible2) {
            chatViewHolder.rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
            isKeyboardVisible2 = false
        }
        ChatPreferences.setChatOpened(false, "temp_chid")
        // Runs on a background scope, so the lookup and delete finish even though the fragment is
        // already destroyed.
        AppCoroutineScopes.backgroundScope.launch {
            // Closed or missed chats are removed when conversations are not allowed
            if (!LiveChatUtil.isConversationAllowedFromSalesIQ()) {
                val closedChat = LiveChatUtil.getChat(chatId)
                if (closedChat != null && (closedChat.status == 4 || closedChat.status == 3)) {
                    ConversationsProvider.deleteConversation(
                        MobilistenInitProvider.applicationContext()?.contentResolver,
                        closedChat.visitorid,
                        closedChat.chid,
                        true,
                        false
                    )
                }
            }
        }
    }
}
