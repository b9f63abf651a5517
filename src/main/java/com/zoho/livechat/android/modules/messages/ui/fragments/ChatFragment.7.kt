package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ContextUtil
import com.zoho.livechat.android.utils.FileUtil
import com.zoho.livechat.android.utils.LiveChatPrefs
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ZohoSalesIQ
import dialogs.AlertDialogUtil
import extensions.hide
import extensions.isNotNull
import extensions.transferData
import factories.MessageFactory
import holders.ChatViewHolder
import listeners.ChatActionListener
import listeners.ChatEventListener
import listeners.ChatTransferListener
import listeners.ChatViewListener
import listeners.DepartmentSelectionListener
import listeners.MessageActionListener
import media.PendingImageHolder
import resources.Attrs
import resources.Strings
import session.ChatSession
import session.ChatSessionHelper
import tasks.ChatActionTask

import java.io.FileInputStream
import java.io.InputStream

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, ChatActionListener, MessageActionListener, View.OnTouchListener, DepartmentSelectionListener, ChatTransferListener, ChatEventListener, ChatViewListener {

    lateinit var chatViewHolder: ChatViewHolder

    var chat: SalesIQChat? = null
    var chatId: String? = null
    var conversationId: String? = null
    var isKeyboardVisible2 = false
    var layoutManager: LinearLayoutManager? = null

    val cachedTitleDelegate: Lazy<String>

    val cachedTitle: String
        get() = cachedTitleDelegate.value

    var handler2: Handler? = null

    val layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    fun leaveMissedConversation(chatKey: String) {
        val chat = LiveChatUtil.getChat(chatKey)
        // Status 7 and chats without a department are not left as missed. The chat state is reset
        // locally instead.
        if (chat.isNotNull() && chat.deptid.isNotNull() && chat.status != 7) {
            chatViewHolder.messageInput().setText("")
            getChatViewModel().leaveAsMissedConversation(chat.chid, chat.convID, chat.deptid!!, chat.question, ZohoSalesIQ.ActivityInfo.of(activity))
        } else {
            updateQueueLayout2()
            LiveChatPrefs.resetChatState()
        }
    }

    val rootView: View?
        get() = activity?.window?.decorView?.rootView

    fun sendPendingImage() {
        try {
            if (PendingImageHolder.isPending && PendingImageHolder.imageFile.isNotNull()) {
                // The flag is cleared before copying, so a failed copy is logged and not retried
                // on the next call.
                PendingImageHolder.isPending = false
                val name = PendingImageHolder.imageFile.name
                val filepath = FileUtil.putImageInSdcard(PendingImageHolder.imageFile, name)
                sendFileMessage(null, filepath, "image/jpg", filepath.length(), name)
                PendingImageHolder.imageFile = null
            }
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
    }

    fun openStream(data: Uri?): InputStream? = try {
        if (data.toString().startsWith("content://"))
            activity?.contentResolver?.openInputStream(data!!)
        else
            FileInputStream(data?.path)
    } catch (e: Throwable) {
        LiveChatUtil.log(e)
        null
    }

    fun shouldDisableInput(): Boolean {
        val shouldDisableInput = if (chat.isNotNull() && layoutManager.isNotNull()) {
            getChatViewModel().getMessagesStateFlow().value?.lastOrNull()?.let { message ->
                if (chat?.isBotAttender == true) {
                    // In bot chats, a last message sent by this visitor or one that is an input
                    // card always disables input.
                    var disable = if (message.sender != LiveChatUtil.getAnnonID() && !message.isInputCard) {
                        if (message.meta.isNotNull()) {
                            val action = message.meta.action
                            if (action != null && action.equals("pending", true)) {
                                // A pending bot action keeps the input disabled for three minutes after it was sent
                                val diff = ChatSession.getServerTime() - message.serverTime
                                // The diff is measured in server time. With 60000 ms since the
                                // message was sent, a refresh is scheduled 120000 ms later, when
                                // the three minutes run out.
                                if (diff < 180000L) {
                                    // Cancel any earlier refresh so only one is pending; a new
                                    // check replaces the old deadline.
                                    handler2?.removeMessages(0)
                                    handler2?.sendEmptyMessageDelayed(0, 180000 - diff)
                                    true
                                } else {
                                    false
                                }
                            } else {
                                message.meta.hideInput == true
                            }
                        } else {
                            false
                        }
                    } else {
                        true
                    }
                    // A department form disables input no matter what the earlier checks found.
                    if (!message.isDepartmentForm) {
                        if (message.meta?.behaviour.isNotNull() &&
                            message.meta?.behaviour?.equals("wait_for_user_input", true) == true &&
                            message.meta.allowTyping == false
                        ) {
                            disable = true
                        }
                    } else {
                        disable = true
                    }
                    disable
                } else if (!message.isDepartmentForm && (!message.meta.isNotNull() || message.meta.hideInput != true)) {
                    message.meta?.behaviour.isNotNull() &&
                            message.meta?.behaviour?.equals("wait_for_user_input", true) == true &&
                            message.meta.allowTyping == false
                } else {
                    true
                }
            } ?: false
        } else {
            false
        }
        // Status 4 or 3 overrides every rule above and keeps input enabled.
        if (shouldDisableInput) {
            if (chat.isNotNull() && (chat?.status == 4 || chat?.status == 3)) {
                return false
            }
            return true
        }
        return false
    }

    override fun onMessageAction(message: String, actionType: Message.Type?, actionData: Any?, slashCommand: String?) {
        // resp is null only when action type, action data and slash command are all absent.
        val resp = if (actionType != null || actionData != null || slashCommand != null)
            Message.RespondedMessage(actionType, actionData, slashCommand)
        else
            null
        if (chat != null) {
            chatViewHolder.messageInput()?.let {
                LiveChatUtil.hideKeyboard(it)
            }
            // Status 2 sends right away. Status 6 may first need consent. Any other status sends
            // nothing.
            if (chat?.status == 2) {
                sendTextMessage(message, resp)
            } else if (chat?.status == 6) {
                if (LiveChatUtil.requireChatGDPRConsent()) {
                    val policyTitle = SpannableString(getString(Strings.chatConsentMessage))
                    val agreeInfo = getString(Strings.chatConsentPolicyLinkText)
                    val policyUrl = LiveChatUtil.getChatConsentPolicyUrl()
                    val policyTitleWithUrl: SpannableString
                    if (!TextUtils.isEmpty(policyUrl)) {
                        policyTitleWithUrl = SpannableString("$policyTitle $agreeInfo")
                        // The span starts one past the title to skip the joining space. For a
                        // 5-character title, the link covers index 6 to the end.
                        policyTitleWithUrl.setSpan(
                            ConsentPolicyClickSpan(policyUrl, this),
                            policyTitle.length + 1,
                            policyTitleWithUrl.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        val colorSpan = ForegroundColorSpan(ContextUtil.getThemeColor(activity))
                        policyTitleWithUrl.setSpan(
                            colorSpan,
                            policyTitle.length + 1,
                            policyTitleWithUrl.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    } else {
                        policyTitleWithUrl = policyTitle
                    }

                    AlertDialogUtil.showAlertDialog(
                        a(),
                        getString(Strings.chatConsentTitle),
                        policyTitleWithUrl,
                        getString(Strings.chatConsentAccept),
                        { _, _ ->
                            if (resp != null) sendMessage(message, resp) else handlePendingMessage(message)
                            updateQueueLayout2()
                        },
                        negativeButtonText = getString(Strings.chatConsentDecline),
                        negativeButtonColor = ContextUtil.getColorAttribute(a(), Attrs.dialogNegativeButtonColor),
                        cancelListener = DialogInterface.OnCancelListener { dialog ->
                            activity?.also {
                                // Cancelling the dialog sends the text as a reopen question
                                // instead of a normal message, and only while the fragment is
                                // attached to an activity.
                                sendReopenQuestion(message)
                                dialog.cancel()
                            }
                        }
                    )
                } else {
                    if (resp != null) sendMessage(message, resp) else handlePendingMessage(message)
                    updateQueueLayout2()
                }
            }
        }
    }

    fun sendReopenQuestion(message: String): Long {
        val currentTime = ChatSession.getServerTime()
        val msg = MessageFactory.createMessage(
            chat,
            message,
            currentTime, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), null, Message.Type.ReopenQuestion, Message.Status.Sending
        )
        msg?.let {
            // The second argument is true only when the list shows position 0 first.
            getChatViewModel().addMessageAsync(it, (getFirstVisiblePosition() == 0))
        }
        // Returns the timestamp given to the message so the caller can match it later.
        return currentTime

    }

    class MessageScrollData(val message: Message, val position: Int)

    /**
     * This holds at most maxSize() entries. Pushing onto a full list drops the oldest, and pop
     * returns the newest or null when empty.
     */
    class MessageScrollHistory {
        val scrollData by lazy { mutableListOf<MessageScrollData>() }

        fun push(data: MessageScrollData) {
            val max = maxSize()
            if (scrollData.size >= max) {
                scrollData.removeAt(0)
            }
            scrollData.add(data)
        }

        fun clear2() {
            scrollData.clear()
        }

        fun pop(): MessageScrollData? {
            return if (scrollData.isNotEmpty()) scrollData.removeAt(scrollData.size - 1) else null
        }

        fun maxSize() = 3
    }

    /**
     * Any message posted here, whatever its what value, refreshes the list on the main thread.
     */
    inner class MainThreadHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            refreshMessages()
        }
    }

    fun showDialog(message: String, positiveText: String, listener: DialogInterface.OnClickListener?, dismissListener: DialogInterface.OnDismissListener?) {
        AlertDialogUtil.showAlertDialog(
            a(),
            message = message,
            positiveButtonText = positiveText,
            positiveClickListener = listener,
            dismissListener = dismissListener
        )
    }

    override fun transferToDepartment(department: Department, chatId: String) {
        if (ChatSessionHelper.isChatAvailable()) {
            // The chat is looked up by the given id first, then "temp_chid", then this fragment's
            // id or "trigger_temp_chid".
            chat = LiveChatUtil.getChat(chatId) ?: LiveChatUtil.getChat("temp_chid") ?: LiveChatUtil.getChat(this.chatId ?: "trigger_temp_chid")
            val request = ChatActionTask(chat, LiveChatUtil.getAVUID(), department.name, transferData())
            request.setListener(this)
            request.start()
            updateQueueLayout2()
        } else {
            Toast.makeText(a(), Strings.chatUnavailableMessage, Toast.LENGTH_SHORT).show()
        }
    }

    fun attachLayoutListener() {
        // The flag stops the same layout listener from being registered twice.
        if (!isKeyboardVisible2) {
            chatViewHolder.chatListView().viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            isKeyboardVisible2 = true
        }
    }

    fun updateAdvertiseBadge() {
        // Status 4 or 3 hides the badge for an existing chat. With no chat, the badge gets a
        // different click handler.
        if (chat != null && chat?.status != 4 && chat?.status != 3 && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeLayout().visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeButton().setOnClickListener { view -> onChatAdvertiseBadgeClick(view) }
            if (chatViewHolder.chatListView().isNotNull()) {
                scrollToLatest()
            }
        } else if (chat == null && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeLayout().visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeButton().setOnClickListener { view -> onNoChatAdvertiseBadgeClick(view) }
            if (chatViewHolder.chatListView().isNotNull()) {
                scrollToLatest()
            }
        } else {
            chatViewHolder.advertiseBadgeLayout().hide()
        }
    }

    companion object

}
