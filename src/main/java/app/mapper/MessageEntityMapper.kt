/*
 * Turns domain messages into MessageEntity rows, serialising nested objects (sender details,
 * attachment, replied message, extras, meta) to JSON with the given Gson. Text content is wrapped
 * as a JSON object with one "text" property, and that JSON also feeds the normalised content and
 * the text segments. The list form maps each message in order.
 */
package app.mapper

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import utils.extractTextSegments
import utils.formatSenderName
import utils.formatTime
import utils.normalizeContent

/** Maps a Message to its row; a message without a sender is the visitor's. Without a client time, a numeric id is its client time. */
fun Message.toMessageEntity(gson: Gson, visitorId: String): MessageEntity {
    // Null content leaves content, formatted content and text segments all null, while "hi"
    // becomes {"text":"hi"}.
    val contentJson = content?.let { JsonObject().apply { addProperty("text", it) }.toString() }
    // The client time falls back from a positive clientTime to the id read as a number, then to
    // -1. With clientTime 0, an id of "1700" gives 1700 and an id of "abc" gives -1, and -1 gets
    // no formatted time.
    val clientTime = this.clientTime.takeIf { it > 0 } ?: id.toLongOrNull() ?: -1L
    return MessageEntity(
        acknowledgementKey,
        conversationId,
        chatId,
        messageType = messageType.stringValue,
        status = status?.ordinal,
        clientMessageId = id,
        messageId = id,
        content = contentJson,
        formattedContent = contentJson?.let { normalizeContent(it) },
        textSegments = content?.let { gson.toJson(extractTextSegments(it)) },
        senderId = sender ?: visitorId,
        senderDetails = (senderDetails ?: displayName?.let { Message.SenderDetails(it, formatSenderName(it)) })
            ?.let { gson.toJson(it) },
        attachment = attachment?.let { gson.toJson(it) },
        respondedMessage = respondedMessage?.let { gson.toJson(it) },
        retryMessage = replyTo?.let { JsonObject().apply { addProperty("uniqueId", it.uniqueID) }.toString() },
        isPending = status == Message.MessageStatus.Sending || status == Message.MessageStatus.Uploading,
        extras = extras?.let { gson.toJson(it) },
        time = MessageEntity.Time(
            clientTime,
            formattedClientTime ?: if (clientTime >= 0) formatTime(clientTime) else null,
            serverTime
        ),
        uniqueId = uniqueID,
        meta = meta?.let { gson.toJson(it) },
        mode = mode?.name
    )
}

fun List<Message>.toMessageEntities(gson: Gson, visitorId: String): List<MessageEntity> =
    map { it.toMessageEntity(gson, visitorId) }
