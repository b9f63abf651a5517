/*
 * Finds every view of the chat screen layout once, in the constructor, and keeps each one in a
 * property. The getters and functions after a property are other names for that same view: they
 * read the stored property and never look the view up again. Each findViewById result is assigned
 * to a non-null Kotlin type, so the view passed in must contain every id, or construction fails.
 * Only bindConnectedToBanner reaches the banner's private text and image.
 */
package holders

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.AttenderDetails
import com.zoho.livechat.android.ui.customviews.ScrollToBottomButton
import imageloading.ImageLoader

/**
 * The views of R.layout.livechat_chat_fragment. Each view has one property; the other names the
 * chat screen uses for it are forwarders below it.
 */
class ChatViewHolder(view: View) {
    val rootLayout: ViewGroup = view.findViewById(R.id.root_layout)
    /**
     * A computed getter with no backing field, so it returns the rootLayout instance every time.
     */
    val containerView: ViewGroup get() = rootLayout
    fun rootView(): ViewGroup = rootLayout
    fun chatLayout(): ViewGroup = rootLayout

    /** The keyboard-height area; its parent is a ConstraintLayout and its height a percent. */
    val root: View = view.findViewById(R.id.chat_view)
    /**
     * Returns the same instance as root.
     */
    fun getChatView(): View = root

    val contentLayout: View = view.findViewById(R.id.content_layout)

    val chatRecyclerView: RecyclerView = view.findViewById(R.id.chat_recycler_view)
    /**
     * Both this alias and chatList read chatRecyclerView, so scroll or adapter changes made
     * through any of the names act on one list.
     */
    val messagesRecyclerView: RecyclerView get() = chatRecyclerView
    val chatList: RecyclerView get() = chatRecyclerView
    fun chatListView(): RecyclerView = chatRecyclerView

    val msgEditText: EditText = view.findViewById(R.id.msg_edit_text)
    val input: EditText get() = msgEditText
    /**
     * The JVM name is needed because the getter would otherwise compile to getMessageInput(),
     * which clashes with the function of that name below.
     */
    @get:JvmName("messageInputView")
    val messageInput: EditText get() = msgEditText
    fun messageInput(): EditText = msgEditText
    fun getMessageInput(): EditText = msgEditText
    /**
     * Renamed for the same reason: otherwise its getter would clash with getMessageEditText().
     */
    @get:JvmName("messageEditTextView")
    val messageEditText: EditText get() = msgEditText
    fun messageEditText(): EditText = msgEditText
    fun getMessageEditText(): EditText = msgEditText
    fun getInputView(): EditText = msgEditText

    /** The send control (icon and word): a tap sends; while the input is blank, holding it records a voice note. */
    val sendButtonLayout: View = view.findViewById(R.id.send_button_layout)
    /**
     * The record aliases and the send control are one view, so touch handling set through any of
     * them replaces the handling set through the others.
     */
    val recordButton: View get() = sendButtonLayout
    fun recordTouchTarget(): View = sendButtonLayout
    fun getAudioRecordButton(): View = sendButtonLayout

    /** The send button over the control, given a width only in a chat in progress (updateSendButtonState()). */
    val sendButton: View = view.findViewById(R.id.send_button)

    val sendIcon: ImageView = view.findViewById(R.id.send_icon)
    /**
     * A Kotlin property and a function may share the name sendIcon. Their JVM names differ:
     * getSendIcon and sendIcon.
     */
    fun sendIcon(): ImageView = sendIcon

    val bottomLayout: View = view.findViewById(R.id.bottom_layout)
    fun bottomLayout(): View = bottomLayout

    val inputLayout: View = view.findViewById(R.id.input_layout)
    fun inputLayout(): View = inputLayout
    fun getMessageInputLayout(): View = inputLayout

    val inputActions: View = view.findViewById(R.id.input_actions)
    fun inputActions(): View = inputActions

    val attachButton: View = view.findViewById(R.id.attach_button)
    val anchorView: View = view.findViewById(R.id.anchor_view)

    val recordingLayout: View = view.findViewById(R.id.recording_layout)
    fun recordingLayout(): View = recordingLayout

    val slidingContainer: View = view.findViewById(R.id.sliding_container)
    fun slidingContainer(): View = slidingContainer

    val micIcon: ImageView = view.findViewById(R.id.mic_icon)
    fun micIcon(): ImageView = micIcon

    private val recordingTimerView: TextView = view.findViewById(R.id.recording_timer_view)
    /**
     * textInput and questionInput are other names for the recording timer view, typed as TextView.
     */
    val textInput: TextView get() = recordingTimerView
    val questionInput: TextView get() = recordingTimerView
    fun getRecordingTimerView(): TextView = recordingTimerView

    val inputUnavailableLayout: View = view.findViewById(R.id.input_unavailable_layout)
    fun inputUnavailableLayout(): View = inputUnavailableLayout

    val replyLayout: ConstraintLayout = view.findViewById(R.id.reply_layout)
    /**
     * container is the reply bar under another name.
     */
    val container: ConstraintLayout get() = replyLayout
    val replyCloseButton: View = view.findViewById(R.id.reply_close_button)
    val replyIconView: ImageView = view.findViewById(R.id.reply_icon_view)
    val replyThumbnailView: ImageView = view.findViewById(R.id.reply_thumbnail_view)
    /**
     * previewImageView is the reply thumbnail view under another name.
     */
    val previewImageView: ImageView get() = replyThumbnailView
    val replyTitleView: TextView = view.findViewById(R.id.reply_title_view)
    val replyMessageView: TextView = view.findViewById(R.id.reply_message_view)
    val replyFallbackView: View = view.findViewById(R.id.reply_fallback_view)
    val bottomSpacerView: View = view.findViewById(R.id.bottom_spacer_view)

    val reopenLayout: View = view.findViewById(R.id.reopen_layout)
    val reopenButton: View = view.findViewById(R.id.reopen_button)
    val chatStatusLayout: View = view.findViewById(R.id.chat_status_layout)
    val loadingView: View = view.findViewById(R.id.loading_view)
    val offlineMessageTextView: TextView = view.findViewById(R.id.offline_message_text_view)
    val typingView: View = view.findViewById(R.id.typing_view)
    val divider: View = view.findViewById(R.id.divider)

    val advertiseBadgeLayout: View = view.findViewById(R.id.advertise_badge_layout)
    fun advertiseBadgeLayout(): View = advertiseBadgeLayout
    val advertiseBadgeButton: View = view.findViewById(R.id.advertise_badge_button)
    fun advertiseBadgeButton(): View = advertiseBadgeButton

    val connectedToBannerLayout: View = view.findViewById(R.id.connected_to_banner_layout)
    /**
     * Private, like the image below, so the banner's contents change only through
     * bindConnectedToBanner.
     */
    private val connectedToBannerText: TextView = view.findViewById(R.id.connected_to_banner_text)
    private val connectedToBannerImage: ImageView = view.findViewById(R.id.connected_to_banner_image)

    val bottomInfoLayout: View = view.findViewById(R.id.bottom_info_layout)
    val handOffLayout: View = view.findViewById(R.id.hand_off_layout)
    val handOffTextView: TextView = view.findViewById(R.id.hand_off_text_view)
    val handOffAcknowledgementTextView: TextView = view.findViewById(R.id.hand_off_acknowledgement_text_view)
    val handOffButton: View = view.findViewById(R.id.hand_off_button)

    val waitingView: View = view.findViewById(R.id.waiting_view)
    fun waitingView(): View = waitingView
    val waitingTextView: TextView = view.findViewById(R.id.waiting_text_view)
    fun waitingTextView(): TextView = waitingTextView

    /**
     * The JVM name prevents a clash with getQueueLayout() below.
     */
    @get:JvmName("queueLayoutView")
    val queueLayout: View = view.findViewById(R.id.queue_layout)
    fun getQueueLayout(): View = queueLayout
    /**
     * Private, so outside code reaches it only through getQueuePositionView().
     */
    private val queuePositionView: TextView = view.findViewById(R.id.queue_position_view)
    fun getQueuePositionView(): TextView = queuePositionView
    val queueMessageView: TextView = view.findViewById(R.id.queue_message_view)

    val countdownLayout: View = view.findViewById(R.id.countdown_layout)
    fun countdownLayout(): View = countdownLayout
    val countdownText: TextView = view.findViewById(R.id.countdown_text)
    fun countdownText(): TextView = countdownText

    /**
     * The JVM name prevents a clash with getScrollToBottomButton() below.
     */
    @get:JvmName("scrollToBottomButtonView")
    val scrollToBottomButton: ScrollToBottomButton = view.findViewById(R.id.scroll_to_bottom_button)
    fun getScrollToBottomButton(): ScrollToBottomButton = scrollToBottomButton

    /** Fills the "connected to" banner with the attender's name and picture. */
    fun bindConnectedToBanner(details: AttenderDetails?) {
        // The name is formatted into R.string.connected_to. Null details or a null name give "".
        connectedToBannerText.text =
            connectedToBannerText.context.getString(R.string.connected_to, details?.name.orEmpty())
        // isNullOrEmpty is true for null details as well, so with no details the picture is hidden
        // and no load starts.
        if (details?.image.isNullOrEmpty()) {
            connectedToBannerImage.visibility = View.GONE
        } else {
            connectedToBannerImage.visibility = View.VISIBLE
            // Visibility is set before the load, so the picture shows while it loads.
            ImageLoader.loadImage(connectedToBannerImage, details?.image)
        }
    }
}
