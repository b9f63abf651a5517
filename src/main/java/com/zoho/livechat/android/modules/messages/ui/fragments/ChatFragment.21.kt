package com.zoho.livechat.android.modules.messages.ui.fragments

import actions.MessageAction
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import com.google.gson.JsonObject
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ContextUtil
import com.zoho.livechat.android.utils.LiveChatPrefs
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import dialogs.AlertDialogUtil
import extensions.GsonUtil
import extensions.ObjectUtil
import extensions.ViewUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.AdapterEventListener
import listeners.ChatStateListener
import listeners.ConversationListener
import listeners.MessageActionListener
import listeners.MessageItemListener
import listeners.TaskResultListener
import messages.MessageAdapter
import messages.MessageFactory
import model.VisitorDetailType
import sync.TranscriptSync
import tasks.ChatActionTask
import time.TimeUtil
import viewholders.ChatViewHolder
import visitor.updateVisitorDetail

class ChatFragment : BaseFragment(),
    View.OnClickListener,
    TextWatcher,
    MessageActionListener,
    ChatStateListener,
    View.OnTouchListener,
    MessageItemListener,
    ConversationListener,
    TaskResultListener,
    AdapterEventListener {
    private lateinit var chatViewHolder: ChatViewHolder
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: MessageAdapter? = null
    private var chat: SalesIQChat? = null
    private var actionBar: ActionBar? = null
    private var toolbar: Toolbar? = null
    var isClickListenerAttached = false
    private var pendingMessage: Message? = null
    private var pendingCount: Int? = null

    private var conversationId: String? = null
    private var isKeyboardVisible2 = false
    private var isChatClosed = false
    private val animation2: Animation by lazy { AnimationUtils.loadAnimation(requireContext(), R.anim.pulse_animation) }

    private var scrollListener: MessageScrollListener? = null
    private val permissionLauncher: ActivityResultLauncher<String>

    private val layoutListener =
        ViewTreeObserver.OnGlobalLayoutListener {
            // The listener runs on every global layout pass. Messages get half the screen width on
            // wide screens (at least 600) or in landscape (orientation 2), and the full width
            // otherwise. For example, a width of 1080 in landscape gives 540.
            val maxWidth: Int =
                if (
                    ContextUtil.getScreenWidth(requireContext()) >= 600 || resources.configuration.orientation == 2
                ) ContextUtil.getScreenWidth(requireContext()) / 2
                else ContextUtil.getScreenWidth(requireContext())
            // The width is written only when it differs, since this block repeats on every layout
            // pass.
            if (maxWidth != adapter?.maxMessageWidth) {
                adapter?.maxMessageWidth = maxWidth
            }
            if (isKeyboardOpened()) {
                if ((activity is ChatActivity)) {
                    (activity as ChatActivity?)?.onKeyboardVisibilityChanged(true)
                } else {
                    ActivityCompat.invalidateOptionsMenu(requireActivity())
                }
                // The list is reversed, so position 0 is the newest message at the bottom. Opening
                // the keyboard pulls the list back to it unless it is already fully visible.
                if (ObjectUtil.orZero(layoutManager?.findLastCompletelyVisibleItemPosition()) != 0) {
                    scrollToPosition(chatViewHolder.chatRecyclerView, 0, null, true, null)
                }
                isKeyboardVisible2 = true
            } else {
                if ((activity is ChatActivity)) {
                    (activity as ChatActivity?)?.onKeyboardVisibilityChanged(false)
                } else {
                    ActivityCompat.invalidateOptionsMenu(requireActivity())
                }
                // isKeyboardVisible2 holds the state from the previous pass, so this scroll
                // happens only on the pass where the keyboard has just closed.
                if (ObjectUtil.orZero(layoutManager?.findLastCompletelyVisibleItemPosition()) != 0 &&
                    isKeyboardVisible2
                ) {
                    scrollToPosition(chatViewHolder.chatRecyclerView, 0, null, true, null)
                }
                isKeyboardVisible2 = false
            }
        }

    /**
     * Every message posted here triggers refreshMessages on the main thread, whatever its what
     * value.
     */
    inner class MainThreadHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            refreshMessages()
        }
    }


    private fun scrollToMessage(scrollToMessage: Message, shouldSyncAfterScroll: Boolean, pendingIndex: Int? = null) {
        val first: Int = ObjectUtil.orZero(layoutManager?.findFirstVisibleItemPosition())
        val last: Int = ObjectUtil.orZero(layoutManager?.findLastVisibleItemPosition())
        // The lookup uses uniqueID when one is present and falls back to id. A result of -1 means
        // the message is not in the loaded list.
        val position: Int = if (ObjectUtil.isNotNullOrEmpty(scrollToMessage.uniqueID)) chatViewModel.getMessagePositionUID(scrollToMessage.uniqueID) else chatViewModel.getMessagePositionById(scrollToMessage.id)

        if(position != -1) {
            // The pending target is cleared only when it is the message that was just found.
            if (pendingMessage?.id==scrollToMessage.id) pendingMessage = null
            // An item already inside the visible range is highlighted without scrolling.
            if (first <= position && position <= last) {
                highlightItemAt(position)
            } else {
                pendingCount = position
                scrollToPosition(chatViewHolder.chatRecyclerView, position, pendingIndex, pendingIndex == null) {
                    highlightItemAt(position)
                }
            }
        } else if (shouldSyncAfterScroll){
            // The message is not loaded yet: sync the transcript up to it, then scroll again
            ViewUtil.show(inputBar)
            val chatId = chat?.chid
            if (chatId != null) {
                chatViewModel.syncMessagesTranscript(
                    chat?.convID,
                    chat?.visitorid,
                    chatId,
                    chat?.rchatid,
                    messageUID = scrollToMessage.uniqueID,
                    scrollType = TranscriptSync.ScrollType.ScrollToMessage
                ) { response ->
                    if(response){
                        // After a successful sync the lookup runs again with shouldSyncAfterScroll
                        // false. If the message is still missing, no second sync starts, so this
                        // cannot loop.
                        pendingMessage = scrollToMessage
                        scrollToMessage(scrollToMessage, false)
                    }else {
                        ViewUtil.hide(inputBar)
                        MobilistenUtil.showToast(R.string.livechat_messages_sync_failed, Toast.LENGTH_SHORT)
                    }
                }
            }
        }
    }

    private fun showClearChatDialog() {
        val dialogTitle =
            getString(R.string.livechat_chat_screen_clear_bottomsheet_title)
        val color = ForegroundColorSpan(
            ContextUtil.getAttributeColor(context, android.R.attr.textColorPrimary)
        )
        val spannablestring = SpannableStringBuilder(dialogTitle)
        spannablestring.setSpan(color, 0, dialogTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        AlertDialogUtil.showAlertDialog(
            context,
            message = spannablestring,
            positiveText = getString(R.string.livechat_convert_to_ticket),
            positiveBtnClickListener = { dialog, _ ->
                convertToTicket()
                try {
                    dialog?.dismiss()
                } catch (ignored: Exception) {
                }
            },
            positiveTextColor = ContextUtil.getAttributeColor(
                context,
                R.attr.zohoSalesIQ_CommonD8D8D8_979797
            ),
            negativeText = getString(R.string.livechat_Cancel)
        )
    }

    private suspend fun initializeRecyclerView(conversationID: String?, chatID: String?) {
        // reverseLayout together with stackFromEnd puts index 0 at the bottom. Every "scroll to 0"
        // in this class means scrolling to the newest message.
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true).apply { stackFromEnd = true }
        adapter = MessageAdapter(emptyList(), chat, layoutManager!!.stackFromEnd, this) { isEnabled ->
            val recyclerView = if (isEnabled && chat?.status == 2) chatViewHolder.chatRecyclerView else null
            itemTouchHelper.attachToRecyclerView(recyclerView)
        }
        // Posted so the scroll runs after the adapter and layout manager set below are in place.
        chatViewHolder.chatRecyclerView.post { layoutManager?.scrollToPosition(0) }
        adapter?.setMessageListener(this)
        chatViewHolder.chatRecyclerView.layoutManager = layoutManager
        chatViewHolder.chatRecyclerView.adapter = adapter
        // scrollListener must be assigned before this runs, or the !! throws.
        chatViewHolder.chatRecyclerView.addOnScrollListener(scrollListener!!)
        withContext(Dispatchers.IO) {
            // conversationID is used when present; otherwise the chat is looked up by chatID.
            chat = if (ObjectUtil.isNotNull(conversationID)) LiveChatUtil.getChatFromConvID(conversationID) else LiveChatUtil.getChat(chatID)
            // Without a visitor id, or for a chat with status 7, the transcript is fetched from the server
            if (!ObjectUtil.isNotNull(chat?.visitorid) || chat?.status == 7) {
                // A chat must exist here, or chat!! throws. Status 7 fetches the transcript from
                // the start.
                chatViewModel.syncMessagesTranscript(
                    chat?.convID,
                    chat?.visitorid,
                    chat!!.chid,
                    chat?.rchatid,
                    fromStart = chat?.status == 7,
                    isInitialSync = true,
                    scrollType = TranscriptSync.ScrollType.Bottom
                )
                isSyncRequested = true
            }
            if (chatViewModel.isActionEnabled(MessageAction.Reply)) {
                // Attaching the touch helper touches the view, so it is switched back to the main
                // thread.
                withContext(Dispatchers.Main) {
                    itemTouchHelper.attachToRecyclerView(chatViewHolder.chatRecyclerView)
                }
            }
        }
        chat?.let {
            chatViewModel.setAndRefreshCurrentConversationData(it.convID, it.chid)
        }
        chatViewHolder.scrollToBottomButton.setOnClickListener {
            scrollToPosition(chatViewHolder.chatRecyclerView, 0, null, true, null)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        if (activity != null) {
            actionBar = (activity as? AppCompatActivity)?.supportActionBar
        }
        toolbar = (activity as? ChatActivity)?.getToolbar()

        actionBar?.let { bar ->
            if (ObjectUtil.isNotNull(context)) {
                bar.setBackgroundDrawable(ColorDrawable(
                    ContextUtil.getAttributeColor(
                        context,
                        R.attr.zohosaliqAskQuestionF2F2F2_212121
                    )
                ))
            }
            bar.setDisplayHomeAsUpEnabled(true)
            bar.setDisplayShowHomeEnabled(true)
            bar.setDisplayShowTitleEnabled(true)
            bar.setCustomView(null)
        }
    }
    private fun sendTextMessage(text: String, isForm: Boolean, time: Long?) {
        // A null time means a new message stamped with the current time.
        val messageTime = time ?: TimeUtil.getCurrentTime()
        if(isForm) {
            var msg = MessageFactory.createMessage(
                chat,
                text,
                messageTime,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(),
                null,
                messageType = Message.MessageType.Text,
                messageStatus = Message.MessageStatus.Sending
            )?.let {
                // Form replies are marked with meta form_msg = true.
                it.copy(meta = GsonUtil.fromJson(gson, JsonObject().apply { addProperty("form_msg", true) }, Message.Meta::class.java))
            }
            if (ObjectUtil.isNotNull(msg)) {
                // The list follows the new message only if the user is already at the bottom
                // (first visible position 0).
                chatViewModel.addMessageAsync(msg!!, scrollIfNeeded = getFirstVisiblePosition() == 0)
            }
        }else{
            chat?.chid?.let {
                // For non-form sends, the message already in the list, keyed by the time string,
                // is flagged Sending again.
                chatViewModel.updateMessageStatus(it,time.toString(), Message.MessageStatus.Sending)
            }
        }
        val ism = LiveChatPrefs.getFormData()
        // The form question's field name decides which visitor detail the typed text fills. Names
        // are matched without regard to case, and any other name updates nothing.
        if (ObjectUtil.isNotNull(ism) && ObjectUtil.isNotNull(ism.question?.meta)) {
            val field: String? = ism.question.meta.fieldName
            if(field != null) {

                when {
                    field.equals(
                        "visitor_name",
                        ignoreCase = true
                    ) -> MobilistenUtil.Components.getVisitorRepository().updateVisitorDetail(VisitorDetailType.VisitorName, text)
                    field.equals(
                        "visitor_email",
                        ignoreCase = true
                    ) -> ZohoLiveChat.Visitor.setEmail(text)
                    field.equals(
                        "visitor_phone",
                        ignoreCase = true
                    ) -> ZohoLiveChat.Visitor.setPhone(text)
                    else -> {}
                }
            }
        }
        updateQueueLayout2()
        // The task carries the same messageTime string that stamps the local message.
        ChatActionTask(
            chat, LiveChatUtil.getAVUID(), text, messageTime.toString()
        ).apply {
            setListener(this@ChatFragment)
            start()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
       // Runs in lifecycleScope, so handling is cancelled once the fragment's lifecycle is
       // destroyed. Only requestCode is passed on.
       lifecycleScope.launch { handleActivityResult(requestCode) }
    }

    private fun sendMessage(chat: SalesIQChat?, message: Message) {
        // Returns silently without chid or visitorid. This guard is what keeps the !! below from
        // throwing.
        if (!ObjectUtil.isNotNull(chat?.chid) || !ObjectUtil.isNotNull(chat?.visitorid)) return
        chatViewModel.sendMessage(chat!!.convID,chat.chid,chat.visitorid!!,message.content,message.messageType,message.id,message.attachment,message.extras,message.respondedMessage)
    }

    class MessageScrollData(
        val message: Message,
        val position: Int
    )

    /**
     * A stack of at most three entries. Pushing a fourth drops the oldest: after A, B, C, D it
     * holds B, C, D, and pop returns D.
     */
    class MessageScrollHistory{
        private val history: MutableList<MessageScrollData> by lazy { mutableListOf() }

        fun push(messageScrollData: MessageScrollData) {
            if (getItems().size >= getMaxSize()) getItems().removeAt(0)
            getItems().add(messageScrollData)
        }

        /**
         * Returns null on an empty history instead of throwing.
         */
        fun pop(): MessageScrollData? = if (getItems().isNotEmpty()) getItems().removeAt(getItems().size - 1) else null

        fun clear() = getItems().clear()

        private fun getItems(): MutableList<MessageScrollData> {
            return history
        }

        private fun getMaxSize(): Int {
            return 3
        }
    }

    companion object

}
