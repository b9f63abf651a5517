package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.modules.messages.domain.entities.Message

/**
 * Message.copy under the field names the chat screen also uses: type is messageType, mid and
 * msgID the id, stat and sent_state the status, attid the sender, attender its details,
 * msgCktime and sentTime the client and server times, responded_message the responded message.
 */
internal fun Message.copy(
    type: Message.MessageType = messageType,
    mid: String = id,
    msgID: String = mid,
    stat: Message.MessageStatus? = status,
    sent_state: Message.MessageStatus? = stat,
    content: String? = this.content,
    contentResId: Int? = this.contentResId,
    attid: String? = sender,
    attender: Message.SenderDetails? = senderDetails,
    isBot: Boolean = this.isBot,
    msgCktime: Long = clientTime,
    sentTime: Long = serverTime,
    meta: Message.Meta? = this.meta,
    sequenceId: Long? = this.sequenceId,
    responded_message: Message.RespondedMessage? = respondedMessage
): Message = copy(
    messageType = type,
    id = msgID,
    status = sent_state,
    content = content,
    contentResId = contentResId,
    sender = attid,
    senderDetails = attender,
    isBot = isBot,
    clientTime = msgCktime,
    serverTime = sentTime,
    meta = meta,
    sequenceId = sequenceId,
    respondedMessage = responded_message
)

/** Extras.copy with the chained message ids under the name the chat screen uses. */
internal fun Message.Extras.copy(attachmentMessageIds: List<String>?): Message.Extras =
    copy(chainedMessageIds = attachmentMessageIds)
