package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.JsonObject
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.LiveChatPrefs
import com.zoho.livechat.android.utils.LiveChatUtil
import base.BaseFragment
import listeners.ChatActionListener
import listeners.ChatEventListener
import listeners.ChatFormListener
import listeners.ChatInputListener
import listeners.ChatMenuListener
import listeners.ChatStatusListener
import core.ChatStateUtil
import holders.ChatViewHolder
import core.ChatSession
import builders.MessageFactory
import extensions.JsonUtil
import extensions.ObjectUtil
import extensions.StringUtil
import configs.ConversationMeta
import dialogs.AlertDialogUtil
import tasks.ChatActionTask
import res.R
import java.util.Hashtable

/**
 * [ChatFragment] shows a live chat conversation and sends the visitor's messages and forms.
 **/
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, ChatFormListener, ChatActionListener, View.OnTouchListener, ChatMenuListener,
    ChatInputListener, ChatStatusListener, ChatEventListener {

    internal lateinit var chatViewHolder: ChatViewHolder

    private var chat: SalesIQChat? = null
    private var chatId: String? = null
    private var conversationId: String? = null

    class MessageScrollData(val message: Message, val position: Int)

    /**
     * Bounded stack of recent scroll positions that holds at most maxSize (3) entries.
     */
    class MessageScrollHistory {

        val scrollDataList: MutableList<MessageScrollData> by lazy { ArrayList<MessageScrollData>() }

        val maxSize: Int
            get() = 3

        // Keeps only the most recent entries, dropping the oldest one when full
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
         * Returns the most recently added entry, or null when the history is empty.
         */
        fun pop(): MessageScrollData? {
            return takeIf { scrollDataList.isNotEmpty() }?.let { scrollDataList.removeAt(scrollDataList.size - 1) }
        }
    }

    /**
     * Works only while connected; otherwise it just shows a toast and nothing is added or sent.
     */
    override fun sendMessage(text: String, isTypingFromVoice: Boolean) {
        if (ChatStateUtil.isConnected()) {
            if (ObjectUtil.isNotNull(chatViewHolder.getMessageEditText())) {
                LiveChatUtil.hideKeyboard(chatViewHolder.getMessageEditText())
            }
            val currentTime = ChatSession.getCurrentTime()
            val message = MessageFactory.createMessage(
                chat,
                text,
                currentTime,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(),
                "",
                Message.MessageType.Text,
                Message.MessageStatus.Sending
            )
            if (message != null) {
                getChatViewModel().addMessageAsync(message, getFirstVisiblePosition() == 0)
            }

            // The chat for the action task is chosen in this order: the proactive chat (only when
            // a proactive id is stored and the proactive form context has started), then
            // "temp_chid", then chatId, or "trigger_temp_chid" when chatId is null.
            val proactiveChatId = ChatStateUtil.getPreferences()?.getString("proactive_chid", null)

            val webTempChat =
                if (ObjectUtil.isNotNull(proactiveChatId) && LiveChatUtil.isProActiveFormContextStarted()) {
                    LiveChatUtil.getChat(proactiveChatId)
                } else {
                    null
                }
            var chatObj = webTempChat
            if (chatObj == null)
                chatObj = LiveChatUtil.getChat("temp_chid")
            if (chatObj == null)
                chatObj = LiveChatUtil.getChat(chatId ?: "trigger_temp_chid")
            // No task starts when the message could not be built or has no id, although the user
            // already saw the keyboard hidden.
            val actionTask = message?.id?.let { messageId ->
                ChatActionTask(chatObj, LiveChatUtil.getAVUID(), isTypingFromVoice.toString(), messageId)
            }?.also {
                it.setListener(this)
            }
            actionTask?.start()
        } else {
            Toast.makeText(requireContext(), R.string.not_connected_message, Toast.LENGTH_SHORT)
                .show()
        }
    }

    fun isFormEligible(): Boolean {
        val isBlankInput = isInputBlank()
        // Eligible only with blank input, voice enabled, a non-bot attender, no message being
        // edited, and a non-null chat whose status is 2.
        return isBlankInput && isVoiceEnabled() && chat?.isBotAttender() != true && getChatViewModel().getCurrentEditMessage().value == null && chat != null && chat?.status == 2
    }

    fun sendProactiveForm(isTyping: Boolean) {

        val message: Message

        chatViewHolder.getMessageEditText().setText("")

        val session = LiveChatPrefs.getConversationContext()
        // Ids and timestamps come from current time + 1; the inline form later uses the next
        // value, e.g. 1001 for the intro and 1002 for the form.
        var m_id = ChatSession.getCurrentTime() + 1
        var meta: Message.Meta?
        var config: ConversationMeta? = null
        if (session != null) config = session.getConversationMeta()
        meta = if (config != null) {
            MessageFactory.createMeta(chat?.convID, config)
        } else {
            null
        }
        // isProactiveForm is set only when a conversation meta exists; otherwise meta stays null.
        meta = meta?.copy(isProactiveForm = true)

        // chat must be non-null here because convID and chid are read with !!.
        message = Message.create(
            chat!!.convID,
            chat?.visitorid,
            chat!!.chid,
            Message.MessageType.Text,
            Message.MessageStatus.Sent,
            m_id,
            "",
            session?.getTitle(),
            m_id,
            m_id,
            null,
            null,
            meta,
            session?.getHeaders()
        )

        // With a conversation context, the attender comes from the chat (only when typing), then
        // the context's attender name, then the default name; attid falls back to "form_sender".
        if (ObjectUtil.isNotNull(session)) {
            var attName: String?
            var attid: String?
            val isBotAtt: Boolean
            if (isTyping && ObjectUtil.isNotNull(chat)) {
                attName = chat?.attenderName
                isBotAtt = chat!!.isBotAttender
                attid = chat?.attenderid
            } else {
                attName = null
                attid = null
                isBotAtt = false
            }
            if (attid == null || attid.trim { it <= ' ' }.isEmpty()) {
                attid = "form_sender"
            }
            if (attName == null || attName.trim { it <= ' ' }.isEmpty()) {
                attName = session.getAttenderName()
            }
            if (attName == null || attName.trim { it <= ' ' }.isEmpty()) {
                attName = getString(R.string.default_attender_name)
            }
            // Status 7 leaves the form context flag untouched.
            if (chat?.status != 7) {
                LiveChatUtil.setFormContextStarted()
            }
            var sm = message.copy(
                attid = attid,
                attender = Message.MessageAttender(
                    attName,
                    StringUtil.getInitials(
                        attName
                    )
                ),
                isBot = isBotAtt
            )
            // A form takes priority over plain text; with neither, nothing is added but the draft
            // is still loaded.
            if (ObjectUtil.isNotNull(session.getConversationMeta()) && ObjectUtil.isNotNull(session.getConversationMeta()!!.getForm())) {
                getChatViewModel().addMessageAsync(sm, getFirstVisiblePosition() == 0)
            } else if (ObjectUtil.isNotNull(session.getConversationMeta()) && ObjectUtil.isNotNull(session.getConversationMeta()!!.getText())) {
                sm = sm.copy(type = Message.MessageType.Text, mid = m_id.toString(), msgID = m_id.toString(), msgCktime = m_id, sentTime = m_id, meta = meta)
                getChatViewModel().addMessageAsync(sm, getFirstVisiblePosition() == 0)
            }
            getChatViewModel().loadDraftIntoConversation()
        } else {
            // In this case a new conversation starts instead and no form messages are added.
            if (LiveChatUtil.hasOnlyDepartmentsSuggestions(LiveChatPrefs.getDepartmentConfig()) && LiveChatUtil.hasOnlySingleDepartment(LiveChatPrefs.getDepartmentConfig(), isTyping, chat?.convID)) {
                startNewConversation(chat, if (session != null) message else null, session != null)
                return
            }

            LiveChatUtil.setFormContextStarted()

            val departmentConfig = LiveChatPrefs.getDepartmentConfig()

            var attName: String?
            var attid: String?
            val isBotAtt: Boolean

            if (isTyping && ObjectUtil.isNotNull(chat)) {
                attName = chat?.attenderName
                isBotAtt = chat!!.isBotAttender
                attid = chat?.attenderid
            } else {
                attName = null
                attid = null
                isBotAtt = false
            }
            if (attid == null || attid.trim { it <= ' ' }.isEmpty()) {
                attid = "form_sender"
            }
            // Without a conversation context, the department name replaces the session attender
            // name in the fallback chain.
            if ((attName == null || attName.trim { it <= ' ' }.isEmpty()) && ObjectUtil.isNotNull(departmentConfig)) {
                attName = departmentConfig.getName()
            }
            if (attName == null || attName.trim { it <= ' ' }.isEmpty()) {
                attName = getString(R.string.default_attender_name)
            }

            val msgmeta =
                JsonUtil.fromJson(
                    getGson(),
                    JsonObject().apply {
                        addProperty("hide_input", true)
                    }, Message.Meta::class.java)

            // The default intro text is used only when the department has no usable title
            val contentResId: Int? =
                if (ObjectUtil.isNotNull(departmentConfig) && ObjectUtil.isNotNull(departmentConfig.getTitle())) {
                    // A blank title counts as missing, so the intro string is used.
                    if (departmentConfig.getTitle().trim().isEmpty()) R.string.form_intro_message else null
                } else {
                    R.string.form_intro_message
                }
            // Content is the intro string when a resource id is set, otherwise the department
            // title.
            val cont = contentResId?.let { getString(it) } ?: departmentConfig?.getTitle()

            var sm = message.copy(
                stat = Message.MessageStatus.Sent,
                contentResId = contentResId,
                content = cont,
                attid = attid,
                attender = Message.MessageAttender(attName, StringUtil.getInitials(attName)),
                isBot = isBotAtt
            )

            // The intro and the inline form are synced together, in this order, with consecutive
            // ids.
            val msgList = ArrayList<Message>()
            msgList.add(sm)
            m_id++
            sm = sm.copy(
                type = Message.MessageType.InlineForm,
                mid = m_id.toString(),
                contentResId = R.string.inline_form_title,
                content = getString(R.string.inline_form_title),
                msgCktime = m_id,
                sentTime = m_id,
                meta = msgmeta,
                sequenceId = m_id
            )
            msgList.add(sm)
            getChatViewModel().syncMessagesAsync(msgList, 1L)
        }
    }

    private fun setChatViewHeightRatio(percent: Float) {
        with(chatViewHolder) {
            val view = getChatView()
            val layoutParams = getChatView().layoutParams as ConstraintLayout.LayoutParams
            // percent is 0 to 100 and is stored as a fraction, e.g. 40 becomes 0.4.
            layoutParams.W = percent / 100f
            view.layoutParams = layoutParams

            // At 0 the height is also forced to 0 and a new layout is requested.
            if (percent == 0f) {
                getChatView().layoutParams.height = 0
                getChatView().requestLayout()
            }
        }
    }

    fun showFormatDialog(currentLength: Int, listener: DialogInterface.OnClickListener) {
        // Only the confirm button runs the listener; cancel just closes the dialog.
        AlertDialogUtil.showDialog(requireContext(),
            message = String.format(getString(R.string.message_limit_format), currentLength),
            negText = getString(R.string.dialog_action_confirm),
            negListener = listener,
            neuText = getString(R.string.dialog_action_cancel)
        )
    }

    override fun sendSkipMessage() {
        if (ChatStateUtil.isConnected()) {
            if (ObjectUtil.isNotNull(chatViewHolder.getMessageEditText())) {
                LiveChatUtil.hideKeyboard(chatViewHolder.getMessageEditText())
            }
            // The draft is cleared and the chat's last message time is updated and synced before
            // the skip message is built.
            chat?.setDraft("")
            chat?.setLastmsgtime(ChatSession.getCurrentTime())
            ChatProvider.syncConversation(chat)
            chatViewHolder.getMessageEditText().setText("")

            // A skip is sent as the text "-" marked as a form message, with params type "skip" and
            // value "-".
            var message: Message? =
                buildMessage(chat, "-", ChatSession.getCurrentTime() + 1, status = Message.MessageStatus.Sent)

            if (message != null) {
                message = message.copy(meta = JsonUtil.fromJson(getGson(), JsonObject().apply {
                    addProperty("form_msg", true)
                }, Message.Meta::class.java))
            }
            if (ObjectUtil.isNotNull(message)) {
                getChatViewModel().addMessageAsync(message, getFirstVisiblePosition() == 0)
                val actionTask =
                    ChatActionTask(chat, LiveChatUtil.getAVUID(), "-", message.id)
                actionTask.setParams(Hashtable<String, String?>().apply {
                    put("type", "skip")
                    put("value", "-")
                })
                actionTask.setListener(this)
                actionTask.start()
            }
        } else {
            Toast.makeText(requireContext(), R.string.not_connected_message, Toast.LENGTH_SHORT)
                .show()
        }
    }
}
