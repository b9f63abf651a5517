package com.zoho.livechat.android.modules.messages.data.local.entities

/** A row of the local messages table; the JSON columns hold the nested parts of a Message. */
data class MessageEntity(
    val acknowledgementKey: String?,
    val conversationId: String?,
    val chatId: String?,
    val messageType: String,
    val status: Int?,
    val clientMessageId: String,
    val messageId: String,
    val content: String?,
    val formattedContent: String?,
    val textSegments: String?,
    val senderId: String?,
    val senderDetails: String?,
    val attachment: String?,
    val respondedMessage: String?,
    val retryMessage: String?,
    val isPending: Boolean,
    val extras: String?,
    val time: Time,
    val uniqueId: String? = null,
    val meta: String? = null,
    val mode: String? = null,
    val automated: Boolean = false,
    val formattedTime: String? = null,
    val isUnread: Boolean = false
) {
    /**
     * previousMessageTime is the client time of the message before this one in the chat, -2 for
     * the first message and -1 when not known (it is filled when a chat's list is read).
     */
    data class Time(
        val clientTime: Long,
        val formattedClientTime: String?,
        val serverTime: Long = 0L,
        val previousMessageTime: Long = -1L
    )
}
