package com.zoho.livechat.android.modules.messages.data.remote.responses

/**
 * A message as the chat server sends it. messageId is the server's id, clientMessageId the id the
 * sender's client gave it; content is the plain text; respondedMessage is the JSON text of the
 * message replied to.
 */
data class MessageResponse(
    val messageId: String? = null,
    val clientMessageId: String? = null,
    val sequenceId: Long = 0,
    val serverTime: Long = 0,
    val messageType: String? = null,
    val content: String? = null,
    val sender: String? = null,
    val displayName: String? = null,
    val attachment: Attachment? = null,
    val respondedMessage: String? = null,
    val replyTo: String? = null,
    val isRead: Boolean = false,
    val isDeleted: Boolean = false,
    val meta: com.zoho.livechat.android.modules.messages.domain.entities.Message.Meta? = null
) {

    data class Attachment(
        val fileName: String? = null,
        val type: String? = null,
        val size: Long = 0
    )
}
