package factories

import app.gson.GsonProvider
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import configs.ConversationMeta

/** Builds the messages the visitor sends in a chat; null without a chat. */
object MessageFactory {

    /** A message of [chat] stamped with [time] (its id and times); [uniqueID] is "" until the server gives one. */
    fun createMessage(
        chat: SalesIQChat?,
        text: String?,
        time: Long,
        sender: String?,
        displayName: String?,
        uniqueID: String?,
        messageType: Message.MessageType,
        messageStatus: Message.MessageStatus,
        messageActionType: Int? = null
    ): Message? {
        chat ?: return null
        return Message.createMessage(
            chat.convID,
            chat.visitorid,
            chat.chid,
            messageType,
            messageStatus,
            time,
            uniqueID.orEmpty(),
            text,
            time,
            time,
            sender,
            displayName,
            messageActionType
        )
    }

    /** A message that replies to the message [referMessageId]. */
    fun createMessageWithReference(
        chat: SalesIQChat?,
        text: String?,
        time: Long,
        sender: String?,
        displayName: String?,
        uniqueID: String?,
        messageType: Message.MessageType,
        messageStatus: Message.MessageStatus,
        referMessageId: Int?
    ): Message? = createMessage(chat, text, time, sender, displayName, uniqueID, messageType, messageStatus)
        ?.copy(replyTo = referMessageId?.let { Message.ReplyTo(it.toString()) })

    /** A text the visitor is sending. */
    fun createTextMessage(chat: SalesIQChat?, text: String?, time: Long, sender: String?, displayName: String?): Message? =
        createMessage(chat, text, time, sender, displayName, "", Message.MessageType.Text, Message.MessageStatus.Sending)

    /** The meta of the form a proactive conversation opens with; null when it has no form. */
    fun createMeta(conversationId: String?, meta: ConversationMeta): Message.Meta? =
        meta.form?.let { GsonProvider.getGson().fromJson(it, Message.Meta::class.java) }
}
