package listeners

import android.view.View
import android.widget.ImageView
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File

// Callbacks of the message list: the adapter calls them on taps in a row.

interface MessageActionListener {
    /** A tap on a bot suggestion, quick reply or slash command. */
    fun onMessageAction(message: String, actionType: Message.MessageType?, actionData: Any?, slashCommand: String?)
}

interface MessageSuggestionsListener {
    fun sendMessageFromSuggestion(
        suggestionsLayout: View,
        message: String,
        messageType: Message.MessageType?,
        webReactionType: String?,
        webReactionMessageId: String?
    ): Boolean
}

interface MessageRetryListener {
    /** Retries sending a failed message. */
    fun onMessageRetry(message: Message)

    /** Opens the actions of a failed message at the given adapter position. */
    fun onMessageRetry(message: Message, position: Int)

    /** Sends a failed message again. */
    fun onRetryMessage(message: Message)
}

interface MessageEventListener {
    fun onMessageUpdate(message: Message)
}

interface BotCardListener {
    fun onBotCardOpen(message: Message)

    fun openBotCardImage(message: Message, positionOfCarouseal: Int)
}

interface MessageSelectionListener {
    /** A long press on a message. */
    fun onMessageSelected(message: Message)
}

interface ReplyListener {
    /** A tap on the quoted part of a reply. */
    fun onReplyMessage(message: Message)
}

interface FileOpenListener {
    fun openFile(file: File)
}

interface MessageClickListener {
    fun onImageViewClick(imageView: ImageView, message: Message)
}

interface FileTransferListener {
    fun onCancelMessageTransfer(chatId: String, messageId: String)
}

interface ChatScrollListener {
    /** Loads the messages older than the given one. */
    fun loadMoreMessages(message: Message)
}

interface AttachmentListener {
    /** An input card that asks for files. */
    fun openAttachmentPicker(message: Message)
}

/** Everything a message row calls back, so the adapter takes one listener. */
interface MessageItemListener :
    MessageRetryListener,
    MessageEventListener,
    BotCardListener,
    MessageSelectionListener,
    ReplyListener,
    FileOpenListener,
    MessageClickListener,
    FileTransferListener,
    ChatScrollListener,
    AttachmentListener
