package com.zoho.livechat.android.modules.messages.ui.fragments

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import base.BaseFragment
import chatview.ChatCountDownTimer
import chatview.ChatViewHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ConversationProviderUtil
import com.zoho.livechat.android.utils.ContextUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import dialogs.AlertDialogUtil
import errors.ErrorCode
import extensions.ObjectUtil
import helpers.CommonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.BackPressListener
import listeners.DepartmentSelectionListener
import listeners.MessageActionsListener
import listeners.MessageItemListener
import listeners.MessageSuggestionsListener
import listeners.TimerListener

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessageSuggestionsListener, DepartmentSelectionListener,
        View.OnTouchListener, MessageActionsListener, MessageItemListener, TimerListener, BackPressListener {
    private lateinit var chatViewHolder: ChatViewHolder
    private var chat: com.zoho.livechat.android.models.SalesIQChat? = null
    private var chatListener: ChatCountDownTimer? = null
    private var chatId: String? = null
    private var conversationId: String? = null
    private lateinit var overlayView: View
    private var hasHandOff: Boolean = false
    private var handOffText: String? = null
    private var handOffAcknowledgement: String? = null
    private var isKeyboardVisible: Boolean = false
    private val activityResultLauncher: ActivityResultLauncher<String>
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener

    companion object

    class MessageScrollData(val message: Message, val position: Int)

    class MessageScrollHistory {
        /**
         * The list is created on first access through items.
         */
        private val history = lazy { mutableListOf<MessageScrollData>() }

        /** Adds an item, dropping the oldest when the buffer is full. */
        fun push(item: MessageScrollData) {
            // With three items stored, pushing a fourth removes index 0 first, so the list never
            // holds more than maxSize entries and pop returns the newest.
            if (items.size >= maxSize) items.removeAt(0)
            items.add(item)
        }

        /** Returns and removes the most recent item, or null if empty. */
        fun pop(): MessageScrollData? = if (items.isNotEmpty()) items.removeAt(items.size - 1) else null

        fun clear() = items.clear()

        val maxSize: Int get() = 3
        val items: MutableList<MessageScrollData> by history
    }

    /**
     * Bound to the main looper, so refreshMessages runs on the main thread whichever thread posts
     * the message.
     */
    inner class MessagesRefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            refreshMessages()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any exception while setting up the chat view closes the screen through onBackPressed.
        runCatching { initChatView() }.onFailure {
            onBackPressed()
        }
    }

    override fun sendMessageFromSuggestion(suggestionsLayout: View, message: String, messageType: Message.MessageType?, webReactionType: String?, webReactionMessageId: String?): Boolean {
        // A responded message is built when any of the three response fields is present. When all
        // three are null, sendMessageOrDefault is used instead.
        val respondedMessage = if ((messageType != null) || (webReactionType != null) || (webReactionMessageId != null)) {
            Message.RespondedMessage(messageType, webReactionType, webReactionMessageId)
        } else {
            null
        }
        if (chat != null) {
            if (chatViewHolder.messageEditText != null) {
                LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)
            }
            // Status 2 sends straight away and returns true. Only statuses 5 and 6 go on to the
            // form and consent checks; every other status returns false without sending.
            if (chat?.status == 2) {
                sendTextMessage(message, respondedMessage)
                return true
            }
            if (chat?.status != 6 && chat?.status != 5) {
                return false
            }
            overlayView = suggestionsLayout

            if (!LiveChatUtil.isFormEnabled()) {
                if (respondedMessage != null)
                    sendMessage(message, respondedMessage)
                else
                    sendMessageOrDefault(message)
            } else if (LiveChatUtil.requireChatGDPRConsent()) {
                val message1 = SpannableString(getString(R.string.siq_chat_consent_message))

                val page = getString(R.string.form_clicktext_gdprmessage)

                val policyUrl = LiveChatUtil.getChatConsentPolicyUrl()

                val messageBuilder1: SpannableString
                if (!TextUtils.isEmpty(policyUrl)) {
                    messageBuilder1 = SpannableString("$message1 $page")
                    // The span starts one character past the consent text, skipping the joining
                    // space. With a 40-character message, the span covers index 41 to the end, so
                    // only the policy link text is clickable and accent-coloured.
                    messageBuilder1.setSpan(ChatConsentSpan(policyUrl, this), message1.length + 1, messageBuilder1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    messageBuilder1.setSpan(ForegroundColorSpan(ContextUtil.getAccentColor(activity)), message1.length + 1, messageBuilder1.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                } else {
                    messageBuilder1 = message1
                }

                AlertDialogUtil.showAlertDialog(context, getString(R.string.siq_precall_header_title), messageBuilder1, getString(R.string.siq_chat_confirm_message), { dialog, which ->
                    onRetryConfirmed(this, respondedMessage, message, dialog, which)
                }, negativeButtonText = getString(R.string.siq_chat_cancel_message),
                        positiveButtonColor = ContextUtil.getColorAttribute(context, R.attr.livechat_common_button_background))
            } else {
                if (respondedMessage != null)
                    sendMessage(message, respondedMessage)
                else
                    sendMessageOrDefault(message)
                updateChatInputLayout()
            }
        }
        // Statuses 5 and 6 also end here with false, even after a message was sent or the consent
        // dialog was opened.
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    fun showInputDialog() {
        val builder = context?.let { AlertDialogUtil.getAlertDialogBuilder(it) }
        val linearLayout = LinearLayout(activity)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        linearLayout.layoutParams = lp

        val input = EditText(activity)
        input.typeface = CommonUtil.getRegularFont()
        val lp1 = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp1.setMargins(CommonUtil.dpToPx(16f), CommonUtil.dpToPx(16f), CommonUtil.dpToPx(16f), 0)
        input.layoutParams = lp1

        if (ObjectUtil.isNotNull(ZohoLiveChat.Visitor.getEmail()))
            setTextAndMoveCursor(input, ZohoLiveChat.Visitor.getEmail())
        linearLayout.addView(input)
        builder?.r(linearLayout)
        builder?.p(R.string.siq_outofoffice_placeholder_email_title)
        builder?.l(R.string.brandingos_dialog_positive_button_text) { dialog, which ->
            onEmailInputConfirmed(input, this, dialog, which)
        }

        // With no context there is no builder, so no dialog is created or shown.
        val dialog = builder?.a()

        if (dialog != null) {
            AlertDialogUtil.setDialogListener(dialog, InputDialogListener(input, dialog))
        }

        dialog?.setOnShowListener {
            onEmailDialogShown(dialog, this, linearLayout, input, it)
        }

        dialog?.show()
    }

    fun hideQueueViews() {
        CommonUtil.setQueueState(CommonUtil.isQueueEnabled(),
                (if (ObjectUtil.isNotNull(chat)) chat?.chid else (chatId ?: "temp_chid")))
        refreshMessages()
        updateChatInputLayout()
        updateSendButtonState()
        updateSubtitle()
        updateQueueLayout()
        handleConnectedToBannerVisibility()
    }

    override fun onDepartmentSelected(department: Department) {
        if (LiveChatUtil.requireChatGDPRConsent()) {
            // The transfer is deferred until the consent dialog is confirmed.
            showChatConsentDialog("", DialogInterface.OnClickListener { dialog, which ->
                onDepartmentConfirmed(this, department, dialog, which)
            })
        } else {
            transferToDepartment(department)
        }
    }

    /**
     * Shows the "connected to" banner for the attender, keeps it for four seconds and then fades it out.
     * While the banner is already showing, only its attender details are updated.
     */
    fun handleConnectedToBannerVisibility(shouldShow: Boolean = false, attenderName: String? = null) {
        lifecycleScope.launch {
            // shouldRefresh stays true from showing the banner until it is hidden, so calls made
            // in the meantime only rebind the attender details and never restart the four-second
            // display.
            if (shouldRefresh) {
                val name = attenderName ?: chat?.attenderName
                if (name != null) {
                    // The attender lookup runs on the IO dispatcher; binding resumes on the
                    // lifecycleScope main dispatcher, so views are touched only on the main
                    // thread.
                    chatViewHolder.bindConnectedToBanner(withContext(Dispatchers.IO) { getAttenderDetails(name) })
                }
                return@launch
            }
            if (!shouldShow) {
                chatViewHolder.connectedToBannerLayout.visibility = View.GONE
                return@launch
            }
            val bannerLayout = chatViewHolder.connectedToBannerLayout
            val name = attenderName ?: chat?.attenderName
            if (name != null) {
                chatViewHolder.bindConnectedToBanner(withContext(Dispatchers.IO) { getAttenderDetails(name) })
            }
            shouldRefresh = true
            bannerLayout.visibility = View.VISIBLE
            if (fadeInAnimation != null) {
                bannerLayout.startAnimation(fadeInAnimation)
            }
            // The banner stays visible for 4000 ms, then 300 ms is allowed for the fade-out before
            // it is set to GONE, about 4.3 seconds in total.
            delay(4000L)
            if (fadeOutAnimation != null) {
                bannerLayout.startAnimation(fadeOutAnimation)
            }
            delay(300L)
            bannerLayout.visibility = View.GONE
            shouldRefresh = false
        }
    }

    /**
     * Handles an error for the given chat id when it is the chat being viewed.
     * An [INVALID_CONVERSATION_ID][ErrorCode.INVALID_CONVERSATION_ID] error first
     * removes the local conversation; the error is then passed to [onChatError]
     * on the UI thread.
     */
    fun handleInvalidConversation(id: String, error: Int) {
        // Errors for any other chat id are ignored.
        if (ObjectUtil.isNotNull(chat) && chat?.chid == id) {
            if (error == ErrorCode.INVALID_CONVERSATION_ID.code) {
                val contentResolver = ZohoLiveChat.getApplicationManager()?.applicationContext?.contentResolver
                ConversationProviderUtil.deleteConversation(contentResolver, LiveChatUtil.getString(chat?.visitorid), id, true, false)
            }
            activity?.runOnUiThread {
                onChatError(error, this)
            }
        }
    }

    fun startTimeRemainingCountdown(expiresIn: Long, waitTime: Int) {
        // An earlier timer is cancelled only when the new remaining time is positive. Otherwise
        // any running countdown is left as it is.
        if (LiveChatUtil.getTimeRemaining(expiresIn, waitTime) > 0) {
            if (ObjectUtil.isNotNull(chatListener))
                chatListener?.cancel()

            // The remaining time is in seconds and the timer takes milliseconds. For example, 90
            // seconds left gives a 90000 ms timer ticking every 1000 ms.
            chatListener = ChatCountDownTimer(LiveChatUtil.getTimeRemaining(expiresIn, waitTime) * 1000, 1000)
            chatListener?.setListener(this)
            chatListener?.start()
        }
    }

    fun updateHandOffBanner(messages: List<Message>) {
        // Only hasHandOff is reset. handOffText and handOffAcknowledgement keep earlier values,
        // and the text views are updated only when the new values are non-empty.
        hasHandOff = false
        if (chat?.status == 2 && chat?.isBotAttender == true) {
            // Only the first message in the list is checked. It must be a non-typing bot message
            // whose meta has canHandOff set to true.
            val message = messages.firstOrNull()?.takeIf {
                it.isTyping == null && it.isBot && ObjectUtil.isNotNull(it.meta) && true == it.meta.canHandOff
            }
            if (message != null) {
                hasHandOff = true
                message.meta?.handOffConfiguration?.let { handOffConfiguration ->
                    handOffText = handOffConfiguration.text
                    handOffAcknowledgement = handOffConfiguration.acknowledgement
                }
            }
        }

        // When hand-off is enabled, the bottom info layout is hidden even when the current message
        // offers no hand-off.
        if (!CommonUtil.isHandOffEnabled()) {
            chatViewHolder.bottomInfoLayout.visibility = View.VISIBLE
        } else {
            chatViewHolder.bottomInfoLayout.visibility = View.GONE
        }

        if (hasHandOff && CommonUtil.isHandOffEnabled()) {
            chatViewHolder.handOffLayout.visibility = View.VISIBLE

            if (!handOffText.isNullOrEmpty())
                chatViewHolder.handOffTextView.text = handOffText

            if (!handOffAcknowledgement.isNullOrEmpty())
                chatViewHolder.handOffAcknowledgementTextView.text = handOffAcknowledgement

            chatViewHolder.handOffButton.setOnClickListener { view -> onConnectClick(this, view) }
        } else {
            chatViewHolder.handOffLayout.visibility = View.GONE
        }
    }
}
