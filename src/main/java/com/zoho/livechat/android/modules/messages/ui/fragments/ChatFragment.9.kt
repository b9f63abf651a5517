package com.zoho.livechat.android.modules.messages.ui.fragments;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import androidx.activity.result.ActivityResultLauncher;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.domain.entities.toPreviewText;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ContextUtil;

import ah.DisplayUtils;
import al.ChatViewHolder;
import ek.MessageActionType;
import fl.BaseFragment;
import gl.MessageActionCallback;
import gl.MessageFormListener;
import gl.MessageInteractionListener;
import gl.MessageRetryListener;
import com.zoho.livechat.android.modules.messages.ui.fragments.MessageScrollListener;
import gl.MessageSelectionListener;
import ik.MessageActionEvent.MessageActionArgs;
import jl.ObjectUtil;
import jl.ViewUtil;
import wk.WaitingChatStore;
import xg.Attrs;
import xg.Drawables;
import xg.Strings;
import yk.EmojiProcessor;

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessageInteractionListener,
    MessageSelectionListener, View.OnTouchListener, MessageRetryListener, MessageFormListener, MessageScrollListener,
    MessageActionCallback {
    private lateinit var chatViewHolder: ChatViewHolder
    private var chat: SalesIQChat? = null
    private var isClickListenerAttached = false
    private var isRecording = false
    private var conversationId: String? = null
    private var isKeyboardVisible2: Boolean = false
    private var isChatClosed = false
    private var hasPendingInput: Boolean = false
    private val permissionLauncher: ActivityResultLauncher<String>
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>
    private val pickerResultLauncher: ActivityResultLauncher<Intent>


    fun refreshMessages() {
        // The anchor view is set only for status 2 with a non-bot attender. Every other case
        // clears it.
        val isChatOpen = chat?.status == 2
        if (isChatOpen) {
            if (chat?.isBotAttender == true) {
                getInputHelper().setAnchorView(null)
            } else {
                if (chat?.status == 2) {
                    if (chat?.isBotAttender == false) {
                        getInputHelper().setAnchorView(chatViewHolder.anchorView)
                    }
                }
            }
        } else {
            getInputHelper().setAnchorView(null)
        }


        // Status 3 or 4 returns early and skips all input setup below. The input is torn down only
        // if an earlier refresh set it up.
        if (ObjectUtil.isNotNull(chat) && (chat?.status == 4 || chat?.status == 3)) {
            if (hasPendingInput) {
                chatViewHolder.inputLayout.visibility = View.GONE
                chatViewHolder.recordingLayout.visibility = View.GONE
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                chatViewHolder.msgEditText.setOnEditorActionListener(null)
                LiveChatUtil.hideKeyboard(chatViewHolder.inputLayout)
            }
            getChatViewModel().isMultipleChatRestrictedAsync {
                // Runs asynchronously. The reopen bar appears only when reopen is enabled,
                // multiple chats are not restricted, and isLoading is true.
                if (LiveChatUtil.isReopenEnabled() && (!it) && isLoading) {
                    chatViewHolder.reopenLayout.visibility = View.VISIBLE
                    updateSubtitle()
                    val view = chatViewHolder.reopenButton
                    view.setOnClickListener {
                        runRefresh(this)
                    }
                } else {
                    chatViewHolder.reopenLayout.visibility = View.GONE
                }
            }
            updateAdvertiseBadge()
            return
        }
        // Records that the input was set up, so a later refresh with status 3 or 4 removes it.
        hasPendingInput = true


        chatViewHolder.reopenLayout.visibility = View.GONE
        if (!isRecording) {
            chatViewHolder.inputLayout.visibility = View.VISIBLE
            chatViewHolder.recordingLayout.visibility = View.GONE
            chatViewHolder.sendButton.visibility = View.VISIBLE
        }

        if (shouldDisableInput()) {
            LiveChatUtil.hideKeyboard(chatViewHolder.inputLayout)
            chatViewHolder.sendButton.setAlpha(0.38f)
            chatViewHolder.msgEditText.removeTextChangedListener(this)
            chatViewHolder.msgEditText.setOnEditorActionListener(null)
            chatViewHolder.msgEditText.isEnabled = false
            setInputRestricted(true)
            // The hint depends on the last operator message. A "pending" action (case is ignored)
            // or an input card with a type each shows the bot input state with its own hint.
            getChatViewModel().getLastOperatorMessage { message ->
                if (ObjectUtil.isNotNull(message?.meta)) {
                    if ("pending".equals(message?.meta?.action, true)) {
                        showBotInputState(this)
                        chatViewHolder.msgEditText.setText("")
                        chatViewHolder.msgEditText.setHint(Strings.pending_action_hint)
                    } else if (ObjectUtil.isNotNull(message?.meta?.inputCard) && ObjectUtil.isNotNull(message?.meta?.inputCard?.type)) {
                        showBotInputState(this)
                        chatViewHolder.msgEditText.setText("")
                        chatViewHolder.msgEditText.setHint(Strings.input_card_hint)

                    }
                }
                // Called again inside the callback because the text and hint may change after the
                // outer call has already run.
                updateSendButtonState()
            }
        } else {
            // A waiting chat with a bot id keeps the field disabled and the send button dimmed.
            val waitingChatDetails = WaitingChatStore.getWaitingChatDetails(this.conversationId)
            if (waitingChatDetails?.botId == null) {
                chatViewHolder.sendButton.setAlpha(1f)
                chatViewHolder.msgEditText.isEnabled = true
            } else {
                chatViewHolder.msgEditText?.isEnabled = false
                chatViewHolder.sendButton?.setAlpha(0.38f)
            }
            chatViewHolder.msgEditText.addTextChangedListener(this)
            chatViewHolder.msgEditText.setOnEditorActionListener { view, actionId, event ->
                onMessageEditorAction(this, view, actionId, event)
            }


            // The draft is restored only when it is non-empty, no reply is in progress, and no
            // edit message with a unique id is set.
            if (ObjectUtil.isNotNull(chat) && chat?.status != 4 && !chat?.draft.isNullOrEmpty() && getChatViewModel().replyMessageUId.value.isNullOrEmpty()) {
                if (getChatViewModel().currentEditMessage.value == null || getChatViewModel().currentEditMessage.value?.uniqueID.isNullOrEmpty()) {
                    setTextAndMoveCursor(chatViewHolder.msgEditText, chat?.draft)
                }
            }
            chatViewHolder.msgEditText.setHint(Strings.type_message_hint)
            setInputRestricted(false)
        }

        updateSendButtonState()
        updateAdvertiseBadge()


    }


    fun showEditOrReplyBar(args: MessageActionArgs) {
        val holder = chatViewHolder
        // The typed text is saved only when no edit is in progress. Moving from one edit to
        // another keeps the text from before the first edit.
        if (getChatViewModel().currentEditMessage.value == null) {
            getChatViewModel().originalMessageContent.value = chatViewHolder.msgEditText.text.toString()
        }
        val message = args.message

        // The close listener is set once per fragment. The flag stops it from being set again on
        // every call.
        if (!isClickListenerAttached) {
            holder.replyCloseButton.setOnClickListener {
                onEditCancelClick(holder, this, it)
            }
            isClickListenerAttached = true
        }
        val layout = holder.replyLayout
        if (ObjectUtil.isNotNull(message)) {
            if (activity != null) {
                // Edit and Reply clear each other's state, so only one of an edit message and a
                // reply id is ever set.
                if (args.actionType == MessageActionType.Edit) {
                    ViewUtil.hide(holder.replyIconView)
                    ViewUtil.hide(holder.replyThumbnailView)
                    getChatViewModel().replyMessageUId.value = null
                    getChatViewModel().currentEditMessage.value = message
                    holder.replyTitleView.text = getString(Strings.edit_message)
                    holder.replyMessageView.text = message.toPreviewText(holder.replyMessageView.textSize)
                    holder.msgEditText.apply {
                        setText(message.content)
                        setSelection(length())
                    }
                } else if (args.actionType == MessageActionType.Reply) {
                    getChatViewModel().currentEditMessage.value = null
                    getChatViewModel().replyMessageUId.value = message.uniqueID
                    val tv = holder.replyTitleView
                    tv.setText(
                        if (LiveChatUtil.showVisitorName()) {
                            EmojiProcessor.getInstance()
                                .process(message.displayName, tv.textSize - DisplayUtils.dpToPx(4f))
                        } else if (message.sender?.startsWith("\$") != false) {
                            requireContext().getString(Strings.you)
                        } else {
                            EmojiProcessor.getInstance()
                                .process(message.displayName, tv.textSize - DisplayUtils.dpToPx(4f))
                        }
                    )
                    holder.replyMessageView.text = message.toPreviewText(holder.replyMessageView.getTextSize())
                    // Only images, videos, articles, files and audio get an icon. Audio uses the
                    // voice-note icon when its attachment is a voice note. Any other type hides
                    // the icon.
                    val iconRes: Int? = when (message.getMessageType()) {
                        Message.Type.Image -> Drawables.ic_image
                        Message.Type.Video -> Drawables.ic_video
                        Message.Type.Article -> Drawables.ic_article
                        Message.Type.File -> Drawables.ic_file
                        Message.Type.Audio -> {
                            val attach = message.attachment
                            if (attach?.attachmentType == Message.Attachment.Type.VoiceNote) Drawables.ic_voice_note
                            else Drawables.ic_audio
                        }

                        else -> null
                    }

                    if (iconRes != null) {
                        holder.replyIconView.apply {
                            setImageDrawable(
                                this@ChatFragment.context?.let {
                                    LiveChatUtil
                                        .changeDrawableColor(
                                            it,
                                            iconRes,
                                            ContextUtil.getColorFromAttr(
                                                this@ChatFragment.context,
                                                Attrs.reply_icon_color
                                            )
                                        )
                                }
                            )
                        }
                        ViewUtil.show(holder.replyIconView)
                    } else {
                        ViewUtil.hide(holder.replyIconView)
                    }
                }
            }


        } else {

            holder.replyFallbackView.setVisibility(View.VISIBLE)


        }
        holder.replyLayout.elevation = DisplayUtils.dpToPx(1f).toFloat()
        // The bar only animates open when no keyboard height is recorded. Otherwise only the
        // message image is loaded.
        if (getKeyboardHeight() == 0f) {
            ViewUtil.hide(chatViewHolder.bottomSpacerView)
            layout.measure(
                View.MeasureSpec.makeMeasureSpec(
                    (layout.parent as ViewGroup).width,
                    View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            // The bar starts at height 0, so it opens from collapsed instead of flashing at full
            // size.
            layout.layoutParams.apply {
                height = 0
                layout.layoutParams = this
            }

            // This must be read before the second measure below. The first measure leaves the
            // bar's natural height here, and measuring again with an exact height of 0 replaces
            // it.
            val endHeight = layout.measuredHeight
            layout.measure(
                View.MeasureSpec.makeMeasureSpec(
                    (layout.parent as ViewGroup).width,
                    View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.EXACTLY
                )
            )

            layout.layoutParams.apply {
                height = 0
                layout.layoutParams = this
            }
            // Reply and edit force the soft keyboard open and focus the field.
            if (args.actionType == MessageActionType.Reply || args.actionType == MessageActionType.Edit) {
                holder.msgEditText.requestFocus()
                activity?.window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                )
                (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(
                    holder.msgEditText,
                    0
                )
            }

            // Read before the bar starts growing, so both listeners get the position from before
            // the layout changes.
            val visibleFirstPosition = getFirstVisiblePosition()

            ensureMessagesLoaded()

            // Grows the bar from 1dp to its natural height over 120 ms. At a density of 2, it goes
            // from 2px up to endHeight.
            ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt(
                    "height",
                    DisplayUtils.dpToPx(1f),
                    endHeight
                )
            ).apply {
                duration = 120L
                addUpdateListener {
                    animateInputHeight(
                        layout, visibleFirstPosition,
                        this@ChatFragment, endHeight, holder, it as ValueAnimator
                    )
                }
                addListener(
                    InputHeightAnimatorListener(
                        layout,
                        visibleFirstPosition, this@ChatFragment, message, holder
                    )
                )
            }.start()
        } else {

            loadMessageImage(message, holder)

        }
    }


    companion object


    class MessageScrollData(
        val message: Message,
        val position: Int
    )


    /**
     * Holds at most three scroll entries and returns them newest first. For example, pushing A, B,
     * C, D leaves B, C, D, and pop then gives D, then C.
     */
    class MessageScrollHistory {
        private val history: MutableList<MessageScrollData> by lazy {
            ArrayList<MessageScrollData>()
        }
        private val maxSize = 3

        fun push(messageScrollData: MessageScrollData) {
            if (history.size >= maxSize) {
                history.removeAt(0)  // keep only last 3
            }
            history.add(messageScrollData)
        }

        /**
         * Gives back the newest entry, or null when nothing is stored.
         */
        fun pop(): MessageScrollData? {
            return if (history.isNotEmpty()) history.removeAt(history.size - 1) else null
        }

        fun clear() = history.clear()
    }
}
