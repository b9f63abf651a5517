package com.zoho.livechat.android.modules.messages.domain.entities

import entities.UploadFileType

/** A chat message as the app shows it; the local store keeps it as a MessageEntity. */
data class Message(
    val conversationId: String?,
    val acknowledgementKey: String,
    val chatId: String,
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
    val mode: Mode? = null
) {

    /** True when the message was sent together with others as one request (its chain). */
    fun isChainedMessage(): Boolean = !extras?.chainedMessageIds.isNullOrEmpty()

    enum class MessageType(val stringValue: String) {
        Text("text"),
        Question("question"),
        InlineForm("inline_form"),
        Feedback("feedback"),
        Image("image"),
        Video("video"),
        Audio("audio"),
        File("file");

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
        val operationUser: String? = null
    )

    data class SenderDetails(
        val name: String?,
        val formattedName: String?
    )

    data class Attachment(
        val fileName: String? = null,
        val type: String? = null,
        val rating: String? = null
    )

    data class Extras(
        val localFilePath: String? = null,
        val localFileSize: Long? = null,
        val chainedMessageIds: List<String>? = null,
        val uploadFileType: UploadFileType? = null
    )

    /** The message this one answers, as sent with it. */
    data class RespondedMessage(
        val type: MessageType? = null,
        val data: Any? = null
    )

    /** The message this one replies to or edits. */
    data class ReplyTo(
        val uniqueID: String?
    )
}
