/*
 * Turns server message responses into MessageEntity rows, and offers the app's entity mapper as a
 * plain function. Ids the caller lacks are taken from the chat, and text content is wrapped in a
 * JSON object before it is normalized and split into segments.
 */
package mappers

import android.app.Application
import app.mapper.toMessageEntity as toEntity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import utils.extractTextSegments
import utils.formatSenderName
import utils.formatTime
import utils.normalizeContent

/** Other name of app.mapper.toMessageEntity, called as a plain function. */
fun toMessageEntity(message: Message, gson: Gson, visitorId: String): MessageEntity = message.toEntity(gson, visitorId)

/** Maps the server's messages of a chat to rows; the chat fills ids the caller does not have. */
object MessageResponseMapper {

    // Gives null only when no chat id is found; otherwise one row per response that has a message
    // id, in order, possibly an empty list.
    fun toMessageEntities(
        responses: List<MessageResponse>,
        application: Application,
        chat: SalesIQChat?,
        acknowledgementKey: String?,
        conversationId: String?,
        chatId: String?,
        referenceId: String?,
        visitorId: String?,
        gson: Gson
    ): List<MessageEntity>? {
        // An explicit chatId wins over the chat's chid; with neither, no rows are made at all.
        val chid = chatId ?: chat?.chid ?: return null
        // Responses without messageId are dropped, since it also fills uniqueId and stands in for
        // a missing clientMessageId.
        return responses.mapNotNull { response ->
            val messageId = response.messageId ?: return@mapNotNull null
            val text = response.content
            // Example: content hi becomes {"text":"hi"}; null content leaves content,
            // formattedContent and textSegments null.
            val content = text?.let { JsonObject().apply { addProperty("text", it) }.toString() }
            // Rows are stored as sent and not pending; a row is unread only when the server has
            // not marked it read and its sender is not the visitor, taking the given visitor id
            // first, else the chat's.
            MessageEntity(
                acknowledgementKey,
                conversationId ?: chat?.convID,
                chid,
                messageType = response.messageType ?: Message.MessageType.Text.stringValue,
                status = Message.MessageStatus.Sent.ordinal,
                clientMessageId = response.clientMessageId ?: messageId,
                messageId = messageId,
                content = content,
                formattedContent = content?.let { normalizeContent(it) },
                textSegments = text?.let { gson.toJson(extractTextSegments(it)) },
                senderId = response.sender,
                senderDetails = gson.toJson(Message.SenderDetails(response.displayName, formatSenderName(response.displayName))),
                attachment = response.attachment?.let { gson.toJson(Message.Attachment(it.fileName, it.type)) },
                respondedMessage = response.respondedMessage,
                retryMessage = response.replyTo?.let { JsonObject().apply { addProperty("uniqueId", it) }.toString() },
                isPending = false,
                extras = null,
                time = MessageEntity.Time(response.serverTime, formatTime(response.serverTime), response.serverTime),
                uniqueId = messageId,
                meta = response.meta?.let { gson.toJson(it) },
                isUnread = !response.isRead && response.sender != (visitorId ?: chat?.visitorid)
            )
        }
    }
}
