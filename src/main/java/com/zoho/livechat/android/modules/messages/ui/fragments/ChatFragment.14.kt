package com.zoho.livechat.android.modules.messages.ui.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.utils.ContextUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import dialogs.AlertDialogUtil
import base.BaseFragment
import common.ObjectUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.ChatActionListener
import listeners.ChatMessageListener
import listeners.ChatTransferListener
import listeners.ChatViewListener
import listeners.ConversationListener
import listeners.MessageClickListener
import requests.StartChatRequest
import network.ConnectionManager
import network.ChatActionTask
import state.ChatScreenState
import viewholders.ChatViewHolder
import core.Chat
import core.ChatSession

class ChatFragment :
    BaseFragment(),
    View.OnClickListener,
    TextWatcher,
    MessageClickListener,
    ChatMessageListener,
    View.OnTouchListener,
    ChatActionListener,
    ChatViewListener,
    ChatTransferListener,
    ConversationListener {

    private var chat: SalesIQChat? = null
    private var conversationId: String? = null
    private var isKeyboardVisible2 = false
    private lateinit var layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private var isChatClosed = false

    private var draftText = ""

    private var hasPendingInput = false

    private lateinit var activityResultLauncher: ActivityResultLauncher<String>

    private lateinit var chatViewHolder: ChatViewHolder

    /**
     * Every message posted to this handler triggers a refresh on the main thread, whatever its
     * contents.
     */
    inner class MainThreadHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            refreshMessages()
        }
    }


    /**
     * Returns -1 when neither the document nor the content resolver reports a size.
     */
    @SuppressLint("Range")
    private fun getFileSize(uri: Uri): Long {
        var fileSize = -1L
        val documentFile = context?.let { DocumentFile.fromSingleUri(it, uri) }
        if (documentFile != null && documentFile.exists() && !documentFile.isDirectory) {
            fileSize = documentFile.length()
        }
        // Fall back to the content resolver when the document size is unknown
        if (fileSize == -1L) {
            val returnCursor: Cursor? =
                context?.contentResolver?.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            if (returnCursor != null && returnCursor.moveToFirst()) {
                fileSize = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE))
            }
            // The cursor is closed whether or not it had a row.
            if (returnCursor != null) {
                returnCursor.close()

            }
        }
        return fileSize
    }

    /**
     * Clears hasPendingInput, which sendMessage sets. Tries a reconnect first when the connection
     * is not CONNECTED.
     */
    fun showChatInput() {
        hasPendingInput = false

        if (ConnectionManager.getConnectionStatus() != ConnectionManager.ConnectionStatus.CONNECTED) {
            ChatSession.reconnect()
        }
        chatViewHolder.inputUnavailableLayout().visibility = View.GONE

        updateTitle()
        chatViewHolder.bottomLayout().visibility = View.VISIBLE
        chatViewHolder.inputLayout().visibility = View.VISIBLE
        chatViewHolder.inputLayout().alpha = 1.0f
        chatViewHolder.messageEditText().isEnabled = true
        chatViewHolder.messageEditText().addTextChangedListener(this)

        chatViewHolder.messageEditText().setOnEditorActionListener { view, actionId, event ->
            onEditorAction2(this@ChatFragment, view, actionId, event)
        }
        chatViewHolder.messageEditText().setHint(R.string.chat_input_hint)
        updateSendButtonState(true)
        updateSendButtonState()
        chatViewHolder.messageEditText().requestFocus()

        LiveChatUtil.showKeyboard(chatViewHolder.messageEditText())
    }

    /**
     * The department change is synced to the conversation before the transfer message is created.
     * The action task gets the id of that local message.
     */
    private fun transferToDepartment(department: Department) {
        if (Chat.isTransferAllowed() && ObjectUtil.isNotNull(chat)) {
            if (ObjectUtil.isNotNull(chatViewHolder.messageEditText())) {
                LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText())
            }
            chat?.deptid = department.id
            chat?.setDepartmentName(department.name)

            ConversationProvider.syncConversation(chat)

            val transferTime = ChatSession.getCurrentTime()
            val message = Message.createMessage(
                chat!!.convID,
                chat?.visitorid,
                chat!!.chid,
                Message.Type.Text,
                Message.Status.Sending,
                transferTime,
                "",
                department.name,
                transferTime,
                transferTime,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName()
            )

            // The second argument is true only when the list's first visible position is 0.
            getChatViewModel().addMessageAsync(message, getFirstVisiblePosition() == 0)

            val actionTask2 = ChatActionTask(
                chat,
                LiveChatUtil.getAVUID(),
                department.name,
                message.id
            )
            actionTask2.setListener(this)
            actionTask2.start()
        } else {
            // Shown when transfers are not allowed or there is no chat.
            Toast.makeText(context, R.string.department_transfer_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * layoutListener is lateinit and is read only while isKeyboardVisible2 is true. Clearing the
     * flag makes a repeated call do nothing.
     */
    private fun removeKeyboardListener() {
        if (isKeyboardVisible2) {
            chatViewHolder.chatLayout()
                .viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            isKeyboardVisible2 = false
        }
    }

    private fun startConversation(chat: SalesIQChat) {
        // Without a department id no conversation is started and conversationId stays unchanged.
        if (ObjectUtil.isNotNull(chat.deptid)) {
            conversationId = chat.convID
            getChatViewModel().startNewConversation(
                chat.convID, chat.deptid!!, chat.status, chat.attenderEmail, chat.attenderid, chat.isBotAttender
            )
        } else {
            LiveChatUtil.log("Department Id is Null")
            MobilistenUtil.showToast(getString(R.string.department_id_missing), Toast.LENGTH_LONG)
        }
    }

    override fun onMessageRetry(message: Message, position: Int) {
        showMessageActions(message)
    }
    override fun onBackPressed(): Boolean {
        // The back press is not consumed. The reset and the return happen without waiting for the
        // badge count, which is read off the main thread.
        lifecycleScope.launch { // Launch a coroutine
            try {
                LiveChatUtil.removeCurrentChatPKID()
                LiveChatUtil.triggerChatListener("CHATVIEW_CLOSE", chat)

                // Status 4 chats skip the badge update.
                if (ObjectUtil.isNotNull(chat) && chat?.status != 4) {
                    var badgeCount = 0
                    withContext(Dispatchers.IO) {
                        badgeCount = fetchBadgeCount(this@ChatFragment)
                    }
                    LiveChatUtil.updateBadgeListener(badgeCount)
                }
                LiveChatUtil.hideKeyboard(view)

            } catch (t: Throwable) {
                LiveChatUtil.log(t)
            }
        }
        ChatScreenState.reset()
        return false
    }

    private fun checkChatConsent(chat: SalesIQChat, chatAction: Int) {
        val sharedPrefs = Chat.getSharedPreferences()
        val isConsentGiven: Boolean? = sharedPrefs?.getBoolean("chat_gdpr_consent", false)
        // The dialog appears only when chatAction is 1 and the stored consent is false. If the
        // preferences are null, the value is null, so no dialog is shown and the chat is reloaded.
        if (chatAction == 1 && isConsentGiven == false) {
            val chatConsent = getString(R.string.chat_consent_message)
            val chatConsentPolicyText = getString(R.string.chat_consent_policy_link)
            val chatConsentPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()
            val dialogMessage: SpannableString? = if (!TextUtils.isEmpty(chatConsentPolicyUrl)) {
                val spannableString = SpannableString("$chatConsent $chatConsentPolicyText")
                // The span starts one character past the consent text to skip the joining space.
                // For example, if the consent text has 6 characters, the link covers index 7 to
                // the end, which is just the policy text.
                spannableString.setSpan(
                    PolicyClickSpan(chatConsentPolicyUrl),
                    SpannableString(chatConsent).length + 1, spannableString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(ContextUtil.getAccentColor(context)),
                    SpannableString(chatConsent).length + 1, spannableString.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                spannableString
            } else {
                SpannableString(chatConsent)
            }

            AlertDialogUtil.showDialog(
                context,
                getString(R.string.chat_consent_title), dialogMessage,
                getString(R.string.chat_consent_positive),
                { dialog, which -> onCloseChat(this@ChatFragment, chat, dialog, which) }, null,
                getString(R.string.chat_consent_negative),
                { dialog, which -> onEndChatConfirmed(chat, this@ChatFragment, dialog, which) }, ContextUtil.getAttrColor(
                    context,
                    R.attr.consent_dialog_button_color
                ), null, null, false, false
            )
        } else {
            reloadChat(chat)
        }
    }

    /**
     * Only statuses 6 and 7 and a null chat fall through to the queue and message refresh at the
     * end. Every other status returns early.
     */
    private fun sendMessage(text: String) {
        if(!hasPendingInput) {
            hasPendingInput = true
        }
        draftText = ""
        if (chat != null) {
            // For status 2, text that looks like a card number asks the user whether to send it
            // masked or as typed before anything is sent.
            if (chat?.status == 2) {
                if (LiveChatUtil.creditCardMaskEnabled() && LiveChatUtil.hasCreditCardNumberOccurence(text)) {

                    AlertDialogUtil.showDialog(
                        context, null,
                        getString(R.string.credit_card_mask_message),
                        getString(R.string.credit_card_mask_positive),
                        { dialog, which -> onMaskedTextSent(this@ChatFragment, text, dialog, which) }, null,
                        getString(R.string.credit_card_mask_negative),
                        { dialog, which -> onSendConfirmed2(this@ChatFragment, text, dialog, which) }, null, null, null, false, false
                    )
                } else {
                    sendTextMessage(text)
                }
                return
            } else if (chat?.status == 7) {
                onMessageForStatusSeven(text)
            }
            else if (chat?.status == 6) {
                chatViewHolder.messageEditText().setText("")
                onMessageForStatusSix(text)
            } else if (chat?.status == 1 || chat?.status == 5) {
                if (!LiveChatUtil.isFormContextStarted()) {
                    chat?.draft = ""
                    chat?.question = text
                    ConversationProvider.syncConversation(chat)

                    chatViewHolder.messageEditText().setText("")
                    val tempChatMessageTime = ChatSession.getCurrentTime()
                    val message = Message.createMessage(
                        chat!!.convID,
                        chat?.visitorid,
                        chat!!.chid,
                        Message.Type.Text,
                        Message.Status.Sending,
                        tempChatMessageTime,
                        "",
                        text,
                        tempChatMessageTime,
                        tempChatMessageTime,
                        LiveChatUtil.getAnnonID(),
                        LiveChatUtil.getVisitorName()
                    )
                    // A temporary or triggered chat first has to start a conversation
                    if (chat?.chid.equals("temp_chid", ignoreCase = true) ||
                        chat?.isTriggeredChat ?: true) {
                        startChatWithConsent(chat, message, true)
                    } else {
                        // The conversation already exists, so the message is sent directly
                        sendMessage(chat, message)
                    }

                } else {
                    sendTextMessage(text, true)
                }
                return
            } else if (chat?.status == 4 || chat?.status == 3) {

                updateTitle()

                chat?.draft = ""
                chat?.attenderName = ""
                chat?.attenderEmail = ""
                chat?.attenderid = ""
                chat?.attenderImgkey = ""

                chatViewHolder.messageEditText().setText("")

                val reopenTime = sendReopenQuestion(text)
                chat?.lastmsgtime = reopenTime
                chat?.status = 1

                ConversationProvider.syncConversation(chat)

                val intent = Intent("receivelivechat")
                intent.putExtra("message", "refreshchat")
                intent.putExtra("chid", chat?.chid)
                ZohoLiveChat.getApplicationManager()?.getApplication()?.let {
                    LocalBroadcastManager.getInstance(
                            it
                        ).sendBroadcast(intent)
                }
                val chatId = chat?.chid
                if (chatId != null) {
                    // The old Feedback message is removed before the reopen question is sent.
                    getChatViewModel().deleteMessage(chatId, Message.Type.Feedback)
                    sendQuestionMessage(chatId, text, reopenTime.toString())
                }
                return
            } else {
                return
            }
        } else {
            startNewChat(text)
        }
        updateQueueLayout2()
        refreshMessages()
    }

    /**
     * The result is forwarded to onStartChatResult with the question the request returns.
     */
    private fun startChatSession(question: String, depName: String) {
        val request = StartChatRequest(
            question, chat?.visitorid,
            depName, chat?.chid
        ) { question2, resultCode, response ->
            onStartChatResult(this@ChatFragment, question2, resultCode, response)
        }
        request.send()
    }

    companion object

    data class MessageScrollData(val message: Message, val position: Int)

    /**
     * A bounded stack: at most three entries are kept, and the oldest is dropped first. For
     * example, pushing A, B, C, D leaves B, C, D, and pop then returns D.
     */
    class MessageScrollHistory {
        private val history: MutableList<MessageScrollData> by lazy { mutableListOf() }

        fun push(data: MessageScrollData) {
            if (history.size >= getMaxSize()) {
                history.removeAt(0) // Remove the first entry if the stack exceeds the size limit
            }
            history.add(data)
        }

        fun pop(): MessageScrollData? {
            // Returns the newest entry, or null when the history is empty.
            return if (history.isNotEmpty()) history.removeAt(history.size - 1) else null
        }

        fun clear2() {
            history.clear()
        }

        /**
         * Returns the backing list itself, so changes made by the caller also change the history.
         */
        fun getItems(): MutableList<MessageScrollData> = history

        private fun getMaxSize(): Int = 3
    }
}
