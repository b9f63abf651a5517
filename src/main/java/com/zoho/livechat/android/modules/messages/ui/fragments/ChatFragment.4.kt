package com.zoho.livechat.android.modules.messages.ui.fragments

import actions.MessageActionHost
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import base.BaseFragment
import chatview.ChatViewHolder
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.utils.ColorUtil
import com.zoho.livechat.android.utils.CustomTypefaceSpan
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.salesiqembed.ZohoSalesIQ
import extensions.ObjectUtil
import fonts.FontUtil
import handlers.ChatActionHandler
import kotlinx.coroutines.launch
import listeners.ChatActionListener
import listeners.ChatBannerListener
import listeners.ChatFormListener
import listeners.ChatInputListener
import listeners.ChatMessageListener
import listeners.ChatScrollListener
import res.R
import result.SalesIQResult
import waitingchats.WaitingChatUtil

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, ChatFormListener,
    ChatActionListener, View.OnTouchListener, ChatScrollListener, ChatMessageListener, ChatInputListener,
    ChatBannerListener {

    companion object {
        var unreadCount: Int? = null
    }

    private lateinit var chatViewHolder: ChatViewHolder
    private var chat: SalesIQChat? = null
    private var isPendingReset: Boolean? = null
    private var actionBar: ActionBar? = null
    private var attachIconState: Boolean? = null
    private var chatId: String? = null
    private var departmentId: String? = null
    private var departmentName: String? = null
    private var conversationId: String? = null
    private var isChatClosed: Boolean = false
    /**
     * registerForActivityResult must run before the fragment reaches STARTED, so the launcher is
     * created at construction. The permission result is ignored.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private val chatInfoHolder: MessageActionHost by lazy { MessageActionHost(this) }

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        inputHelper.handleAttachLayout()
    }

    private val inputHelper: ChatActionHandler by lazy { ChatActionHandler(this) }

    private val chatBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    // Keeps the last few scroll targets; the oldest is dropped once the limit is reached.
    private class MessageScrollHistory {
        private val history: MutableList<MessageScrollData> by lazy { mutableListOf() }
        private val maxSize: Int get() = 3

        fun push(data: MessageScrollData) {
            // Once three entries are held, the oldest is removed before adding. Pushing A, B, C, D
            // leaves B, C, D.
            if (history.size >= maxSize) history.removeAt(0)
            history.add(data)
        }

        fun pop(): MessageScrollData? {
            // Returns the most recently pushed entry first, or null when the history is empty.
            return if (history.isNotEmpty()) history.removeAt(history.size - 1) else null
        }

        fun clear() {
            history.clear()
        }
    }

    private class MessageScrollData(
        val message: Message,
        val position: Int
    )


    private fun loadChat() {
        chat = LiveChatUtil.getChat(chatId)
        checkChatConsent(chat, LiveChatUtil.getChatConsentConfig())
    }


    private fun updateTitle() {
        if (!ZohoSalesIQ.Chat.getTitle().isNullOrEmpty()) {
            actionBar?.title = ZohoSalesIQ.Chat.getTitle()
        } else {
            actionBar?.setTitle(R.string.livechat_chat_title)
        }
    }

    override fun onRetryMessage(message: Message) {
        // For statuses 1 or 5 while a form context is running, the failed message is sent again as
        // plain text. Its id is reused as a Long, or null if the id is not numeric.
        if (chat != null && (chat!!.status == 1 || chat!!.status == 5) && LiveChatUtil.isFormContextStarted()) {
            sendTextMessage(message.content ?: "", false, ObjectUtil.toLongOrNull(message.id))
            return
        }

        // Status 7 takes the same resend path, but only while a proactive form context is running.
        if (chat != null && chat!!.status == 7 && LiveChatUtil.isProActiveFormContextStarted()) {
            sendTextMessage(message.content ?: "", false, ObjectUtil.toLongOrNull(message.id))
            return
        }

        // In every other case the view model retries. showAlertDialog(false) is called only on
        // success.
        chatViewModel.retrySendingMessage(message) { success ->
            if (success) {
                showAlertDialog(false)
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first so that rebuilding the menu never stacks duplicate items.
        menu.clear()
        try {
            val customTypeFaceSpan: CustomTypefaceSpan = CustomTypefaceSpan(FontUtil.getTypeface())

            // Item 2 is offered only for statuses other than 3, 4, 6 and 7, and only when a
            // visitor id exists.
            if (chat != null && chat!!.status != 7 && chat!!.status != 6 && chat!!.status != 4 && chat!!.status != 3) {
                if (ObjectUtil.isNotNull(chat!!.visitorid)) {
                    val visitorChatText = SpannableString(
                        context?.getString(
                            R.string.livechat_chat_menu_item
                        )
                    )
                    visitorChatText.setSpan(
                        customTypeFaceSpan,
                        0,
                        visitorChatText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    menu.add(0, 2, 0, visitorChatText)
                }
            } else if (ObjectUtil.isNotNull(chat)) {
                // Item 1 (email transcript) needs status 4, a non-empty attender, a non-empty
                // visitor id, and both transcript settings enabled.
                if (chat!!.status == 4) {
                    val chatAttender = LiveChatUtil.getString(chat!!.attenderid)
                    if (chatAttender.isNotEmpty() && !TextUtils.isEmpty(chat!!.visitorid)
                        && LiveChatUtil.isEmailTranscriptOptionEnabled() && LiveChatUtil.showEmailTranscript()
                    ) {
                        val emailTranscriptText =
                            SpannableString(
                                context?.getString(
                                    R.string.livechat_email_transcript
                                )
                            )
                        emailTranscriptText.setSpan(
                            customTypeFaceSpan,
                            0,
                            emailTranscriptText.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        menu.add(0, 1, 0, emailTranscriptText)
                    }
                }
            }

            if (activity?.window != null)
                activity?.window?.statusBarColor = ColorUtil.getColor(
                    activity,
                    R.color.livechat_status_bar
                )
            if (ObjectUtil.isNotNull(context)) {
                val colorDrawable = ColorDrawable(
                    ColorUtil.getColor(
                        context,
                        R.color.livechat_action_bar
                    )
                )
                actionBar?.setBackgroundDrawable(colorDrawable)
            }

            updateSubtitle()
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun resetChatState() {
        // Drops the "question" argument so it is not applied again to the placeholder chat.
        arguments?.remove("question")
        chat = null
        chatId = "temp_chid"
        conversationId = null
        onMessagesLoaded(emptyList())
    }

    private fun setTextAndMoveCursor(editText: EditText, text: String) {
        editText.setText(text)
        // Places the cursor after the inserted text.
        editText.setSelection(editText.length())
        updateSendButtonState(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to the activity, so fragments in the same activity share this view model.
        chatViewModel = ViewModelProvider(requireActivity()).get(ChatViewModel::class.java)

        if (activity != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager
                .getInstance(requireActivity()).registerReceiver(
                    chatBroadcastReceiver, IntentFilter("receivelivechat")
                )
        }

        return inflater.inflate(R.layout.livechat_chat_fragment, container, false).apply {
            chatViewHolder = ChatViewHolder(this).apply {
                getMessageEditText()?.onFocusChangeListener =
                    View.OnFocusChangeListener { _, hasFocus ->
                        onMessageFocusChange(hasFocus)
                    }

                getMessageEditText()?.setOnClickListener {
                    onScrollButtonClick(it)
                }

            }

            arguments?.let {
                chatId = it.getString("chid", null)
                // Falls back to "acknowledgement_key" when "convID" is absent.
                conversationId = it.getString("convID", null) ?: it.getString(
                    "acknowledgement_key", null
                )
                this@ChatFragment.departmentId = it.getString("department_id", null)
                this@ChatFragment.departmentName = it.getString("department_name", null)
                // unreadCount is held in the companion, so it is shared by every ChatFragment
                // instance. It reads 0 when the key is missing.
                unreadCount = if (arguments != null) it.getInt(
                    "unreadCount", 0
                ) else null

                if (ObjectUtil.isNotNullAndNotEmpty(conversationId) && arguments?.getBoolean(
                        "is_triggered_chat", false
                    ) == true
                ) {
                    // The chat id falls back to the conversation id, then to "trigger_temp_chid".
                    chatViewModel.setAndRefreshCurrentConversationData(
                        conversationId,
                        chatId ?: conversationId ?: "trigger_temp_chid"
                    )
                }

                if (ObjectUtil.isNotNullAndNotEmpty(conversationId) && arguments?.getBoolean(
                        "initiate_trigger_api", false
                    ) == true
                ) {
                    lifecycleScope.launch {
                        val response = chatViewModel.initiateTriggerApi(
                            chatId!!,
                            isWidgetInteraction = ObjectUtil.orFalse(
                                arguments?.getBoolean(
                                    "is_widget_interaction",
                                    false
                                )
                            )
                        )
                        // On failure a toast appears only for waiting chats that carry a bot id,
                        // using the server message when it is non-empty. The fragment then returns
                        // to the placeholder chat with input re-enabled and messages cleared.
                        if (response.isSuccess.not()) {
                            val errorMessage = (response.error as SalesIQResult.Error).message
                            val chatMetaData = WaitingChatUtil.getWaitingChatDetails(chatId)
                            if (chatMetaData?.botId != null) {
                                if (ObjectUtil.isNotNullAndNotEmpty(errorMessage)) {
                                    MobilistenUtil.showToast(
                                        errorMessage!!
                                    )
                                } else {
                                    MobilistenUtil.showToastFromResource(R.string.livechat_error)
                                }
                            }

                            chatId = "temp_chid"
                            conversationId = null
                            chatViewHolder.getMessageEditText()?.isEnabled = true
                            chatViewHolder.getMessageInputLayout().alpha = 1f
                            conversationHandler?.cancel()
                            onMessagesLoaded(emptyList())
                        }
                    }
                }

                // These steps run in order inside one coroutine, so the connected state is handled
                // only after any trigger wait finishes. Pending interactions are processed last.
                // This block runs only when arguments are present.
                lifecycleScope.launch {
                    waitForTriggerIfNeeded()
                    handleLiveChatConnectedState(chatId, conversationId)
                    processPendingInteraction()
                }
            }
        }
    }
}
