/*
 * Turns stored MessageEntity rows into domain Message objects, decoding the JSON text columns with
 * Gson's fromJsonSafe. Every list and alias function here ends in the single-row toMessage, so
 * status, content and reply decoding happen in one place. The predicate decides whether a row
 * stored as Sending is shown as WmsFailure.
 */
package com.zoho.livechat.android.modules.messages.data.repository.mapper

import android.app.Application
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import utils.fromJsonSafe

/**
 * The default predicate is false for every chat, so without one a Sending row stays Sending.
 */
private val noChat: (Boolean, String) -> Boolean = { _, _ -> false }

/**
 * Maps a stored row to a Message. A row still Sending is shown as WmsFailure when
 * wmsPredicate(addToFailureQueue, chatId) holds for its chat.
 */
fun MessageEntity.toMessage(
    application: Application,
    gson: Gson,
    addToFailureQueue: Boolean = false,
    wmsPredicate: (Boolean, String) -> Boolean = noChat
): Message {
    // A null chatId becomes an empty string, which both the non-null Message.chatId and the
    // predicate receive.
    val chat = chatId.orEmpty()
    // Status is stored by ordinal: 4 gives WmsFailure, while a null or out-of-range value such as
    // 7 gives a null status.
    val storedStatus = status?.let { Message.MessageStatus.entries.getOrNull(it) }
    // Content that decodes to an object with a primitive "text" member yields that text, so
    // {"text":"hi"} becomes hi; any other content is kept as stored. A sender id starting with "$"
    // marks a bot. ReplyTo comes from the retryMessage column's uniqueId. Mode matches by enum
    // name, so an unknown name gives null. isRead is the inverse of isUnread.
    return Message(
        conversationId = conversationId,
        acknowledgementKey = acknowledgementKey.orEmpty(),
        chatId = chat,
        messageType = Message.MessageType.fromStringValue(messageType),
        status = if (storedStatus == Message.MessageStatus.Sending && wmsPredicate(addToFailureQueue, chat)) {
            // Only a Sending row can become WmsFailure; every other stored status passes through
            // unchanged.
            Message.MessageStatus.WmsFailure
        } else {
            storedStatus
        },
        id = clientMessageId,
        content = gson.fromJsonSafe(content, JsonObject::class.java)?.get("text")?.takeIf { it.isJsonPrimitive }?.asString
            ?: content,
        sender = senderId,
        isBot = senderId?.startsWith("$") == true,
        meta = gson.fromJsonSafe(meta, Message.Meta::class.java),
        attachment = gson.fromJsonSafe(attachment, Message.Attachment::class.java),
        extras = gson.fromJsonSafe(extras, Message.Extras::class.java),
        respondedMessage = gson.fromJsonSafe(respondedMessage, Message.RespondedMessage::class.java),
        replyTo = gson.fromJsonSafe(retryMessage, JsonObject::class.java)?.get("uniqueId")
            ?.takeIf { it.isJsonPrimitive }?.let { Message.ReplyTo(it.asString) },
        mode = Message.Mode.entries.firstOrNull { it.name == mode },
        uniqueID = uniqueId,
        displayName = gson.fromJsonSafe(senderDetails, Message.SenderDetails::class.java)?.name,
        clientTime = time.clientTime,
        serverTime = time.serverTime,
        senderDetails = gson.fromJsonSafe(senderDetails, Message.SenderDetails::class.java),
        isRead = !isUnread,
        formattedClientTime = time.formattedClientTime
    )
}

/**
 * Each row is mapped in order with the same flag and predicate, so the result has the same size
 * and order as the input.
 */
fun List<MessageEntity>.toMessageList(
    application: Application,
    gson: Gson,
    addToFailureQueue: Boolean = false,
    wmsPredicate: (Boolean, String) -> Boolean = noChat
): List<Message> = map { it.toMessage(application, gson, addToFailureQueue, wmsPredicate) }

// Other names the repository uses for the two mappings above.
fun MessageEntity.toDomainMessage(
    application: Application,
    gson: Gson,
    addToFailureQueue: Boolean = false,
    chatPredicate: (Boolean, String) -> Boolean = noChat
) = toMessage(application, gson, addToFailureQueue, chatPredicate)

/**
 * This overload passes no addToFailureQueue, so the predicate is always asked with false.
 */
fun MessageEntity.toMessage(application: Application, gson: Gson, _chatPredicate: (Boolean, String) -> Boolean) =
    toMessage(application, gson, wmsPredicate = _chatPredicate)

/**
 * Like the overload above, the predicate always receives false for addToFailureQueue.
 */
fun MessageEntity.mapEntityToMessage(application: Application, gson: Gson, chatPredicate: (Boolean, String) -> Boolean = noChat) =
    toMessage(application, gson, wmsPredicate = chatPredicate)

fun List<MessageEntity>.toDomainMessages(
    application: Application,
    gson: Gson,
    addToFailureQueue: Boolean = false,
    chatPredicate: (Boolean, String) -> Boolean = noChat
) = toMessageList(application, gson, addToFailureQueue, chatPredicate)

/**
 * The predicate is always called with false here, because addToFailureQueue is not passed on.
 */
fun List<MessageEntity>.mapEntitiesToMessages(application: Application, gson: Gson, chatPredicate: (Boolean, String) -> Boolean = noChat) =
    toMessageList(application, gson, wmsPredicate = chatPredicate)
