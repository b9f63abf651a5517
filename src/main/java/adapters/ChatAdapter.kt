package adapters

import android.annotation.SuppressLint
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.AudioPlayerUtil
import imageloading.ImageLoader
import listeners.MessageActionListener
import listeners.MessageItemListener
import java.io.File
import java.util.Date

/**
 * The message list. Index 0 is the newest message (the list is laid out reversed). A null item is
 * a placeholder row: at the end it loads older messages, elsewhere it shows that more are loading.
 * Each message is a plain row; taps go to [listener].
 */
class ChatAdapter(
    messages: List<Message>,
    chat: SalesIQChat?,
    // Rows are ordered newest first whether or not the list stacks from the end.
    @Suppress("UNUSED_PARAMETER") stackFromEnd: Boolean,
    private val listener: MessageItemListener,
    private val onSwipeEnabled: (Boolean) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<Message?> = messages
    private var currentChat: SalesIQChat? = chat
    private var messageListener: MessageActionListener? = null
    private val progress = HashMap<String, Int>()

    val chat: SalesIQChat?
        get() = currentChat

    /** Widest a message text may be, in px; 0 means the list's width when it is known. */
    var maxMessageWidth = 0
        set(value) {
            field = value
            notifyItemRangeChanged(0, itemCount)
        }

    /** Swipe-to-reply is offered only while the chat is open (status 2). */
    fun setChat(chat: SalesIQChat?) {
        currentChat = chat
        onSwipeEnabled(chat?.status == 2)
    }

    fun updateChat(chat: SalesIQChat?) = setChat(chat)

    /** Receives taps on the quick replies (suggestions) of the newest message. */
    fun setMessageListener(listener: MessageActionListener) {
        messageListener = listener
    }

    /** Replaces the list; the caller refreshes the view. */
    fun setMessages(list: MutableList<Message?>) {
        items = list.toList()
    }

    /** Replaces the list and updates only the rows that changed. */
    fun submitMessages(list: MutableList<Message?>) {
        val old = items
        val new = list.toList()
        items = new
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = new.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                old[oldPosition]?.id == new[newPosition]?.id
            // The newest row shows its quick replies, so a row that stops being the newest changes too.
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                old[oldPosition] == new[newPosition] && (oldPosition == 0) == (newPosition == 0)
        }).dispatchUpdatesTo(this)
    }

    /** Upload or download progress of a message, 0 to 100. */
    fun updateProgress(messageId: String, progress: Int) {
        this.progress[messageId] = progress
        val position = items.indexOfFirst { it?.id == messageId }
        if (position >= 0) notifyItemChanged(position)
    }

    /** The transfers under way; a message whose transfer has ended (sent, failed, cancelled) shows none. */
    fun updateProgress(current: Map<String, Int>) {
        (progress.keys - current.keys).forEach { messageId ->
            updateProgress(messageId, 100)
            progress.remove(messageId)
        }
        current.forEach { (messageId, percent) -> updateProgress(messageId, percent) }
    }

    fun getMessage(position: Int): Message? = items.getOrNull(position)

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = if (items[position] == null) LOADER_ROW else MESSAGE_ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == LOADER_ROW) {
            LoaderHolder(inflater.inflate(R.layout.message_loader_row, parent, false) as TextView)
        } else {
            MessageHolder(inflater.inflate(R.layout.message_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = items[position]
        if (holder is MessageHolder && message != null) holder.bind(message)
        if (holder is LoaderHolder) holder.bind(position)
    }

    inner class LoaderHolder(private val text: TextView) : RecyclerView.ViewHolder(text) {
        fun bind(position: Int) {
            val oldest = items.subList(0, position).lastOrNull { it != null }
            if (position == items.lastIndex && oldest != null) {
                text.setText(R.string.load_older_messages)
                text.setOnClickListener { listener.loadMoreMessages(oldest) }
            } else {
                text.setText(R.string.loading_messages)
                text.setOnClickListener(null)
            }
        }
    }

    inner class MessageHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val sender: TextView = view.findViewById(R.id.message_sender)
        private val reply: TextView = view.findViewById(R.id.message_reply)
        private val image: ImageView = view.findViewById(R.id.message_image)
        private val carousel: ViewGroup = view.findViewById(R.id.message_carousel)
        private val text: TextView = view.findViewById(R.id.message_text)
        private val suggestions: ViewGroup = view.findViewById(R.id.message_suggestions)
        private val progressLayout: View = view.findViewById(R.id.message_progress_layout)
        private val progressBar: ProgressBar = view.findViewById(R.id.message_progress)
        private val cancel: Button = view.findViewById(R.id.message_cancel)
        private val info: TextView = view.findViewById(R.id.message_info)

        /** The message shown in this row, for swipe-to-reply. */
        var message: Message? = null
            private set

        init {
            view.setOnClickListener { message?.let { onRowClick(it) } }
            view.setOnLongClickListener {
                message?.let { listener.onMessageSelected(it) }
                message != null
            }
            reply.setOnClickListener { message?.let { listener.onReplyMessage(it) } }
            cancel.setOnClickListener { message?.let { listener.onCancelMessageTransfer(it.chatId, it.id) } }
            image.setOnClickListener {
                message?.let {
                    if (it.meta?.displayCard?.image != null) listener.onBotCardOpen(it)
                    else listener.onImageViewClick(image, it)
                }
            }
        }

        fun bind(message: Message) {
            this.message = message
            val context = itemView.context
            sender.text = message.displayName
            sender.visibility = if (message.displayName.isNullOrBlank()) View.GONE else View.VISIBLE
            reply.visibility = if (message.replyTo != null) View.VISIBLE else View.GONE

            val picture = imageOf(message)
            image.visibility = if (picture != null) View.VISIBLE else View.GONE
            if (picture != null) ImageLoader.loadImage(image, picture)

            // A carousel card shows each element's image; a tap opens that one full screen.
            val elements = message.meta?.displayCard?.elements.orEmpty()
            carousel.removeAllViews()
            carousel.visibility = if (elements.isEmpty()) View.GONE else View.VISIBLE
            elements.forEachIndexed { position, element ->
                carousel.addView(ImageView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(image.layoutParams.width, image.layoutParams.height)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    ImageLoader.loadImage(this, element.image)
                    setOnClickListener { listener.openBotCardImage(message, position) }
                })
            }

            text.maxWidth = when {
                maxMessageWidth > 0 -> maxMessageWidth
                recyclerViewWidth > 0 -> recyclerViewWidth
                else -> Int.MAX_VALUE
            }
            text.text = when {
                message.isTyping == true -> context.getString(R.string.typing)
                message.attachment != null -> message.attachment?.fileName ?: message.content
                else -> message.content
            }

            // Only the newest message offers its quick replies: once answered they are gone.
            val offered = message.meta?.suggestions.orEmpty().takeIf { items.firstOrNull() == message }.orEmpty()
            suggestions.removeAllViews()
            suggestions.visibility = if (offered.isEmpty()) View.GONE else View.VISIBLE
            offered.forEach { suggestion ->
                suggestions.addView(Button(context).apply {
                    this.text = suggestion
                    setOnClickListener {
                        messageListener?.onMessageAction(suggestion, message.messageType, message.uniqueID ?: message.id, null)
                    }
                })
            }

            val percent = progress[message.id]
            progressLayout.visibility = if (percent != null && percent < 100) View.VISIBLE else View.GONE
            progressBar.progress = percent ?: 0

            val status = when (message.status) {
                null -> null
                Message.MessageStatus.Sending -> context.getString(R.string.message_status_sending)
                Message.MessageStatus.Sent -> context.getString(R.string.message_status_sent)
                Message.MessageStatus.Failure -> context.getString(R.string.message_status_failed)
                else -> message.status?.name
            }
            val time = DateFormat.getTimeFormat(context).format(Date(message.clientTime))
            info.visibility = if (message.isTyping == true) View.GONE else View.VISIBLE
            info.text = if (status == null) time else "$time · $status"
        }
    }

    private fun onRowClick(message: Message) {
        val localFile = message.extras?.localFilePath?.let { File(it) }?.takeIf { it.exists() }
        when {
            message.status == Message.MessageStatus.Failure -> listener.onMessageRetry(message)
            message.messageType == Message.MessageType.WidgetFileUpload -> listener.openAttachmentPicker(message)
            localFile != null && message.messageType == Message.MessageType.Audio -> AudioPlayerUtil.play(localFile)
            localFile != null -> listener.openFile(localFile)
        }
    }

    /** A card's image, or the picture of an image message (the local copy first). */
    private fun imageOf(message: Message): Any? {
        val cardImage = message.meta?.displayCard?.image
        if (cardImage != null) return cardImage
        if (message.messageType != Message.MessageType.Image) return null
        return message.extras?.localFilePath?.let { File(it) }?.takeIf { it.exists() } ?: message.attachment?.url
    }

    companion object {
        private const val MESSAGE_ROW = 0
        private const val LOADER_ROW = 1

        /** Measured width of the message list, in px; the text limit while no [maxMessageWidth] is set. */
        private var recyclerViewWidth = 0

        fun setRecyclerViewWidth(width: Int) {
            recyclerViewWidth = width
        }
    }
}
