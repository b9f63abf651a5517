package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.utils.ColorUtil
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.FileUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import common.ContextUtil
import common.ViewUtil
import conversation.MessageAdapter
import conversation.MessageFactory
import enums.ExtrasType
import holders.ChatViewHolder
import java.io.File
import kotlinx.coroutines.launch
import listeners.ChatActionListener
import listeners.ChatEventListener
import listeners.ChatItemListener
import listeners.MessageActionListener
import listeners.MessageEventListener
import listeners.MessageItemListener
import res.R
import text.DisplayNameFormatter
import util.GsonUtil
import util.MessageTextUtil
import util.ObjectUtil
import util.ViewHelper

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, ChatActionListener, MessageActionListener,
    View.OnTouchListener, ChatEventListener, MessageEventListener, ChatItemListener, MessageItemListener {

    lateinit var chatViewHolder: ChatViewHolder

    var layoutManager: LinearLayoutManager? = null

    var adapter: MessageAdapter? = null

    var chat: SalesIQChat? = null

    var chatId: String? = null

    lateinit var chatViewModel: ChatViewModel

    val gson: Gson by lazy { Gson() }

    val layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    val isVoiceEnabled: Boolean by lazy { false }

    val isAttachmentEnabled: Boolean by lazy { false }

    val inputBar: ConstraintLayout by lazy { ConstraintLayout(requireContext()) }

    companion object

    class MessageScrollData(val message: Message, val position: Int)

    /**
     * Keeps at most three scroll positions, newest last. Pushing a fourth drops the oldest, so
     * after pushing A, B, C, D the history holds B, C, D.
     */
    class MessageScrollHistory {
        val history: MutableList<MessageScrollData> by lazy { mutableListOf<MessageScrollData>() }
        val maxSize: Int
            get() = 3
        fun push(messageScrollData: MessageScrollData){
            if(history.size >= maxSize){
                history.removeAt(0)
            }
            history.add(messageScrollData)
        }
        /**
         * Returns the most recently pushed entry, or null when the history is empty.
         */
        fun pop() :MessageScrollData? {
            return if(history.isNotEmpty()){
                history.removeAt(history.size-1)
            }else null
        }
        fun clear() = history.clear()
    }

    fun onScrollToBottomClick(view: View?) {
        if (layoutManager?.g2() == 0) {
            ViewHelper.hide(view)
        } else {
            chatViewHolder.chatRecyclerView.J1()
            // Each click walks back one saved position, newest first. Once the history is empty,
            // the click falls back to a plain scroll.
            val scrollData = getScrollHistory().pop()
            if (scrollData != null) {
                showMessageAt(scrollData.message, offset = scrollData.position)
            } else {
                scrollHelper(chatViewHolder.chatRecyclerView, offset = null, callback = null)
            }
        }
    }

    fun sendTextMessage(text: String?, respondedMessage: Message.RespondedMessage?) {
        when {
            ObjectUtil.isNotEmpty(text) -> {
                when {
                    // While a message is being edited, the list keeps its current position instead
                    // of jumping to the latest message.
                    chatViewModel.currentEditMessage.value == null -> {
                        scrollToLatest()
                    }
                }
                val ct = ContextUtil.currentTime()
                // Meta is built only when replying to a message. It stays null otherwise.
                val meta = respondedMessage?.let {
                    GsonUtil.fromJson(gson, JsonObject().apply {
                        D("card_data", gson.z(it))
                    }, Message.Meta::class.java)
                }
                val question = MessageFactory.createTextMessage(
                    chat,
                    text,
                    ct,
                    LiveChatUtil.getAnnonID(),
                    LiveChatUtil.getVisitorName()
                )?.copy(
                    meta = meta,
                    respondedMessage = respondedMessage,
                    textMeta = MessageTextUtil.getTextMeta(text)
                )
                if (question != null) {
                    // The second argument is true only when the first visible position is 0.
                    chatViewModel.addMessageAsync(question, getFirstVisiblePosition() == 0)
                }
                chat?.lastmsgtime = (ct)
                if (question != null) {
                    sendMessage(chat, question)
                }
            }
        }
    }

    override fun onMessageRetry(message: Message) {
        lifecycleScope.launch {
            chatViewModel.retrySendingMessage(
                message,
                chat,
                onInvalid = {
                    LiveChatUtil.log("${message.chatId} | ${message.id} | invalid")
                    onResume()
                },
                onFailure = {
                    LiveChatUtil.log(it)
                    onResume()
                }
            )
        }
    }

    fun getKeyboardHeight(): Float {
        return (chatViewHolder.root.layoutParams as ConstraintLayout.LayoutParams).W
    }

    fun isImeVisible() : Boolean {
        return ObjectUtil.isTrue(getRootView()?.let { ViewCompat.getRootWindowInsets(it)?.isVisible(WindowInsetsCompat.Type.c()) })
    }

    fun createAttachmentMessage(file: File, mimeType: String?, fileSize: Long, fileName: String?, time: Long?): Message? {
        val messageTime = time ?: ContextUtil.currentTime()
        // Dimensions are read only for image types up to 51,200,000 bytes. Larger files and
        // non-images get null.
        val dimensions = if (fileSize <= 51200000L && mimeType?.contains("image") == true) {
            // Only the bounds are decoded to read the image size
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            options.inInputShareable = false
            options.inPurgeable = true
            options.inPreferredConfig = Bitmap.Config.ALPHA_8
            options.inDither = true
            // Because inJustDecodeBounds is set, this returns null and only fills outWidth and
            // outHeight. On an undecodable file both stay -1.
            BitmapFactory.decodeFile(file.absolutePath, options)
            FileUtil.getDimensions(options.outWidth, options.outHeight)
        } else {
            null
        }
        var duration = -1L
        var durationText: String? = null
        if ((mimeType?.contains("video") == true || mimeType?.contains("audio") == true) && ObjectUtil.isNotEmpty(context)) {
            val retriever = MediaMetadataRetriever()
            // A failure to open the file is ignored here, and the duration then stays -1.
            runCatching {
                retriever.setDataSource(context, Uri.fromFile(file))
            }
            // -1 means unknown. A missing or non-numeric value also ends up as -1.
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: -1L
            if (duration != -1L) {
                // Formats the duration as mm:ss
                val totalSeconds = duration / 1000
                val minutes = totalSeconds / 60
                val seconds = totalSeconds % 60
                durationText = (if (minutes < 10L) "0" else "") + minutes + ":" + (if (seconds >= 10L) "" else "0") + seconds
            }
        }
        // Order matters. A mime type containing more than one of these words takes the first
        // match.
        val type = when {
            mimeType?.contains("image") == true -> Message.Type.Image
            mimeType?.contains("video") == true -> Message.Type.Video
            mimeType?.contains("audio") == true -> Message.Type.Audio
            else -> Message.Type.File
        }
        // Returns null whenever createMessage returns null.
        return createMessage(chat, null, messageTime, type)?.let { message ->
            val attachment = Message.Attachment(
                contentType = mimeType,
                size = fileSize,
                fileName = fileName,
                url = file.absolutePath,
                dimension = dimensions,
                mimeType = mimeType
            )
            message.copy(
                attachment = attachment,
                extras = Message.Extras(file.absolutePath, file.name, fileSize, duration, durationText, ExtrasType.Attachment)
            )
        }
    }

    fun isInputBlank(): Boolean {
        // Trimming every char at or below a space also drops control characters, so input made
        // only of spaces or control characters counts as blank.
        return chatViewHolder.input.text.toString().trim { it <= ' ' }.isEmpty()
    }

    fun updateSendButtonState(){
        if (isChatInProgress()) {
            chatViewHolder.input.apply {
                val padding = ViewUtil.dpToPx(12F)
                setPadding(padding, paddingTop, paddingEnd, paddingBottom)
            }
            chatViewHolder.sendButton.layoutParams.width = ViewUtil.dpToPx(50F)
            val enabled = isInputEnabled()
            when(enabled){
                true -> {
                    chatViewHolder.sendButton.setOnClickListener(this)
                    LiveChatUtil.applySelectableItemBackground(chatViewHolder.sendButton)
                    chatViewHolder.sendIcon.alpha = 1F
                }
                else -> {
                    // Setting a listener, even null, makes the view clickable again, so
                    // isClickable is cleared right after.
                    chatViewHolder.sendButton.setOnClickListener(null)
                    chatViewHolder.sendButton.isClickable = false
                    chatViewHolder.sendButton.setBackgroundResource(0)
                    chatViewHolder.sendIcon.alpha = 0.38F
                }
            }
            when {
                ObjectUtil.isNotEmpty(context) -> chatViewHolder.sendIcon.drawable.setColorFilter(
                    ColorUtil.getColor(
                        context,
                        if(enabled) R.color.siq_chat_send_button_text else R.color.siq_chat_send_button_disabled
                    ),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
        } else {
            chatViewHolder.input.apply {
                val padding = ViewUtil.dpToPx(16F)
                setPadding(padding, paddingTop, paddingEnd, paddingBottom)
            }
            chatViewHolder.sendButton.run {
                // Width 0 hides the button. requestLayout is needed because layoutParams was
                // changed in place.
                layoutParams.width = ViewUtil.dpToPx(0F)
                requestLayout()
                setOnClickListener(null)
                isClickable = false
                setBackgroundResource(0)
            }
        }
    }

    override fun onMessageUpdate(message: Message) {
        // The extras are written only when the local size is positive, so a zero or null size
        // causes no update.
        if(ObjectUtil.getLong(message.extras?.localFileSize) > 0) {
            chatViewModel.updateMessageExtras(message.id,
                message.extras?.copy(localFileSize = 0L)
            )
        }
    }

    /**
     * When g2() gives -1, the result of k2() is used instead.
     */
    fun getFirstVisiblePosition() = layoutManager?.g2()?.takeIf { it != -1 } ?: ObjectUtil.getInt(layoutManager?.k2())

    fun hasMessages(): Boolean {
        return ObjectUtil.getInt(adapter?.itemCount) > 0
    }

    fun saveChatConsent() {
        // apply() writes the flag asynchronously. The conversation is synced only when a chat is
        // set.
        ViewUtil.getSharedPreferences()?.edit()?.let { editor ->
            editor.putBoolean("chat_gdpr_consent", true)
            editor.apply()
        }
        chat?.let { ConversationProvider.syncConversation(it) }
    }

    override fun openChat(chatId: String) {
        // Lookup order is the given id, then "temp_chid", then this.chatId or "trigger_temp_chid".
        // The first chat found wins.
        chat = LiveChatUtil.getChat(chatId)
        if (chat == null) {
            chat = LiveChatUtil.getChat("temp_chid")
        }
        if (chat == null) {
            chat = LiveChatUtil.getChat(this.chatId ?: "trigger_temp_chid")
        }

        when {
            ObjectUtil.isNotEmpty(chat) -> {
                val dept = DepartmentUtil.get(chat?.deptid)
                when {
                    // Status 7 is checked before department availability, so such a chat always
                    // goes through the consent check.
                    chat?.status == 7 -> {
                        checkChatConsent(chat, LiveChatUtil.getChatConsentConfig())
                    }
                    // A missed conversation is left only when the department is unavailable and
                    // the waiting time is positive.
                    !dept.isAvailable && LiveChatUtil.getChatWaitingTime() > 0L -> {
                        leaveMissedConversation(chat!!.chid)
                    }
                    else -> {
                        // A proactive question is sent for a real, non-triggered chat whose chid
                        // differs from its convID. It returns early, so startChatWithConsent is
                        // skipped.
                        if (ObjectUtil.isNotEmpty(chat?.chid) && !chat?.chid.equals("temp_chid", ignoreCase = true) && chat?.isTriggeredChat == false && chat?.chid != chat?.convID) {
                            sendProactiveQuestion(chat)
                            return
                        }
                        // getQuestionBlocking runs on the calling thread and blocks it until the
                        // question is returned.
                        startChatWithConsent(chat, chatViewModel.getQuestionBlocking(chat!!.chid), false)
                    }
                }
            }
        }
    }

    override fun onBotCardOpen(message: Message) {
        // Any Throwable while building or starting the intent is logged, so opening a card never
        // propagates an exception.
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.input)
            val intentImage =
                Intent(context, ViewBotCardImageActivity::class.java)
            intentImage.putExtra("IMAGEDNAME", DisplayNameFormatter.getInstance().format(message.displayName).toString())
            intentImage.putExtra("IMAGETIME", message.serverTime)
            intentImage.putExtra("IMAGEID", message.id)
            intentImage.putExtra("IMAGEURI", message.meta?.displayCard?.image)
            startActivity(intentImage)
        } catch (customCardException: Throwable) {
            LiveChatUtil.log(customCardException)
        }
    }
}
