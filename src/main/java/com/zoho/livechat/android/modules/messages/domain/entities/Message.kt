package com.zoho.livechat.android.modules.messages.domain.entities

import com.google.gson.annotations.SerializedName
import entities.UploadFileType
import enums.ExtrasType
import utils.TextSegment

/** A chat message as the app shows it; the local store keeps it as a MessageEntity. */
data class Message(
    val conversationId: String?,
    val acknowledgementKey: String,
    val chatId: String,
    @get:JvmName("messageType")
    val messageType: MessageType,
    val status: MessageStatus?,
    val id: String,
    val content: String?,
    val sender: String? = null,
    val meta: Meta? = null,
    val attachment: Attachment? = null,
    val extras: Extras? = null,
    val respondedMessage: RespondedMessage? = null,
    val replyTo: ReplyTo? = null,
    val mode: Mode? = null,
    val uniqueID: String? = null,
    val comment: String? = null,
    val displayName: String? = null,
    val clientTime: Long = 0L,
    val serverTime: Long = 0L,
    val sequenceId: Long? = null,
    val senderDetails: SenderDetails? = null,
    val textMeta: List<TextSegment>? = null,
    val isTyping: Boolean? = null,
    val isBot: Boolean = false,
    val isRead: Boolean? = null,
    val contentResId: Int? = null,
    val isTemporaryMessage: Boolean = false,
    val canShowOperatorImage: Boolean = false,
    val isLastMessage: Boolean = false,
    val formattedClientTime: String? = null,
    /** The message action (edit, reply...) this message was sent with, if any. */
    val messageActionType: Int? = null,
    val headers: Map<String, String>? = null
) {

    /** A message as the chat screen builds it, in the screen's order of fields. */
    constructor(
        conversationId: String?,
        acknowledgementKey: String?,
        chatId: String,
        messageType: MessageType,
        status: MessageStatus?,
        id: String,
        uniqueID: String?,
        content: String?,
        comment: String?,
        respondedMessage: RespondedMessage?,
        clientTime: Long,
        serverTime: Long,
        sender: String?,
        displayName: String?,
        senderDetails: SenderDetails?,
        isTemporaryMessage: Boolean = false,
        isRead: Boolean? = null,
        canShowOperatorImage: Boolean = false,
        isLastMessage: Boolean = false,
        formattedClientTime: String? = null
    ) : this(
        conversationId = conversationId,
        acknowledgementKey = acknowledgementKey.orEmpty(),
        chatId = chatId,
        messageType = messageType,
        status = status,
        id = id,
        content = content,
        sender = sender,
        meta = null,
        respondedMessage = respondedMessage,
        uniqueID = uniqueID,
        comment = comment,
        displayName = displayName,
        clientTime = clientTime,
        serverTime = serverTime,
        senderDetails = senderDetails,
        isRead = isRead,
        isTemporaryMessage = isTemporaryMessage,
        canShowOperatorImage = canShowOperatorImage,
        isLastMessage = isLastMessage,
        formattedClientTime = formattedClientTime
    )

    /** The type, in the getter form the chat screen also uses. */
    fun getMessageType(): MessageType = messageType

    /** True when the message was sent together with others as one request (its chain). */
    fun isChainedMessage(): Boolean = !extras?.chainedMessageIds.isNullOrEmpty()

    /** A message that asks the visitor for input through a card. */
    val isInputCard: Boolean
        get() = meta?.inputCard != null

    /** The department form the chat asks before it starts. */
    val isDepartmentForm: Boolean
        get() = messageType == MessageType.InlineForm

    typealias Type = MessageType
    typealias Status = MessageStatus
    typealias Sender = SenderDetails
    typealias MessageAttender = SenderDetails

    enum class MessageType(val stringValue: String) {
        Text("text"),
        Question("question"),
        ReopenQuestion("reopen_question"),
        InlineForm("inline_form"),
        Feedback("feedback"),
        Image("image"),
        Video("video"),
        Audio("audio"),
        File("file"),
        Article("article"),
        WidgetFileUpload("widget_file_upload");

        companion object {
            fun fromStringValue(value: String?): MessageType = entries.firstOrNull { it.stringValue == value } ?: Text
        }
    }

    /** Stored by ordinal: keep the order. */
    enum class MessageStatus {
        Sending,
        Uploading,
        Sent,
        Failure,
        WmsFailure
    }

    enum class Position {
        Top,
        Bottom
    }

    enum class Mode {
        Trigger
    }

    data class Meta(
        val isRead: Boolean? = null,
        val operationUser: String? = null,
        /** "pending" while a bot action is running. */
        val action: String? = null,
        @SerializedName("hide_input")
        val hideInput: Boolean? = null,
        /** "wait_for_user_input" when the bot waits for the visitor. */
        val behaviour: String? = null,
        val allowTyping: Boolean? = null,
        val canHandOff: Boolean? = null,
        val handOffConfiguration: HandOffConfiguration? = null,
        @SerializedName("form_msg")
        val isFormMessage: Boolean? = null,
        val isProactiveForm: Boolean? = null,
        @SerializedName("card_data")
        val cardData: CardData? = null,
        val inputCard: InputCard? = null,
        val displayCard: DisplayCard? = null,
        /** Quick replies the visitor may tap to answer. */
        val suggestions: List<String>? = null
    ) {
        data class HandOffConfiguration(val text: String? = null, val acknowledgement: String? = null)

        data class CardData(val value: Value? = null) {
            data class Value(val image: String? = null)
        }

        /** What the visitor is asked for: a type (e.g. files) and, for files, how many and which kinds. */
        data class InputCard(
            val type: String? = null,
            val minimumLimit: Int? = null,
            val maximumLimit: Int = 0,
            val allowedFileExtensions: List<String>? = null
        )

        data class DisplayCard(
            val image: String? = null,
            val elements: List<Element>? = null,
            val validation: Validation? = null
        ) {
            data class Element(val id: String? = null, val image: String? = null)

            /** The pattern an answer must match, and the error shown when it does not. */
            data class Validation(val regex: String? = null, val error: String? = null) {
                fun validate(input: String): Boolean = regex.isNullOrEmpty() || Regex(regex).matches(input)
            }
        }
    }

    data class SenderDetails(
        val name: String?,
        /** The name's initials. */
        val formattedName: String?
    )

    data class Attachment(
        val fileName: String? = null,
        val type: String? = null,
        val rating: String? = null,
        val contentType: String? = null,
        val size: Long? = null,
        val url: String? = null,
        val dimension: Dimension? = null,
        val mimeType: String? = null,
        /** A small blurred picture shown until the image is loaded. */
        val blurImage: String? = null,
        val attachmentType: Type? = null
    ) {
        typealias Type = UploadFileType

        data class Dimension(val width: Int, val height: Int)
    }

    data class Extras(
        val localFilePath: String? = null,
        val localFileSize: Long? = null,
        val chainedMessageIds: List<String>? = null,
        val uploadFileType: UploadFileType? = null,
        val fileName: String? = null,
        /** Length of a video or audio file in milliseconds, -1 when not known. */
        val duration: Long? = null,
        val durationText: String? = null,
        val type: ExtrasType? = null
    ) {
        constructor(
            localFilePath: String?,
            fileName: String?,
            localFileSize: Long?,
            duration: Long,
            durationText: String?,
            type: ExtrasType
        ) : this(
            localFilePath = localFilePath,
            localFileSize = localFileSize,
            chainedMessageIds = null,
            fileName = fileName,
            duration = duration,
            durationText = durationText,
            type = type
        )
    }

    /** The message this one answers, as sent with it. */
    data class RespondedMessage(
        val type: MessageType? = null,
        val data: Any? = null,
        val slashCommand: String? = null
    )

    /** The message this one replies to or edits. */
    data class ReplyTo(
        val uniqueID: String?
    )

    companion object {
        /**
         * A new message of a chat, its id the given id or time. It is the visitor's (visitorId)
         * when no sender is given.
         */
        fun createMessage(
            conversationId: String?,
            visitorId: String?,
            chatId: String,
            messageType: MessageType,
            status: MessageStatus,
            id: Long,
            uniqueID: String,
            content: String?,
            clientTime: Long,
            serverTime: Long,
            sender: String?,
            displayName: String?,
            messageActionType: Int? = null
        ): Message = Message(
            conversationId = conversationId,
            acknowledgementKey = conversationId.orEmpty(),
            chatId = chatId,
            messageType = messageType,
            status = status,
            id = id.toString(),
            content = content,
            sender = sender ?: visitorId,
            uniqueID = uniqueID,
            displayName = displayName,
            clientTime = clientTime,
            serverTime = serverTime,
            messageActionType = messageActionType
        )

        fun create(
            conversationId: String?,
            visitorId: String?,
            chatId: String,
            messageType: MessageType,
            status: MessageStatus,
            id: Long,
            uniqueID: String,
            content: String?,
            clientTime: Long,
            serverTime: Long,
            sender: String?,
            displayName: String?
        ): Message = createMessage(
            conversationId, visitorId, chatId, messageType, status, id, uniqueID, content, clientTime, serverTime, sender, displayName
        )

        fun create(
            conversationId: String?,
            visitorId: String?,
            chatId: String,
            messageType: MessageType,
            status: MessageStatus,
            id: Long,
            uniqueID: String,
            content: String?,
            clientTime: Long,
            serverTime: Long,
            sender: String?,
            displayName: String?,
            respondedMessage: RespondedMessage?
        ): Message = createMessage(
            conversationId, visitorId, chatId, messageType, status, id, uniqueID, content, clientTime, serverTime, sender, displayName
        ).copy(respondedMessage = respondedMessage)

        fun create(
            conversationId: String?,
            visitorId: String?,
            chatId: String,
            messageType: MessageType,
            status: MessageStatus,
            id: Long,
            uniqueID: String,
            content: String?,
            clientTime: Long,
            serverTime: Long,
            sender: String?,
            displayName: String?,
            meta: Meta?,
            headers: Map<String, String>?
        ): Message = createMessage(
            conversationId, visitorId, chatId, messageType, status, id, uniqueID, content, clientTime, serverTime, sender, displayName
        ).copy(meta = meta, headers = headers)
    }
}
