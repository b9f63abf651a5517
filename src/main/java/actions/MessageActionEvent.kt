package actions

import app.action.MessageActionType
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** What the user picked in the message-actions dialog. */
sealed class MessageActionEvent {
    /** Edit or reply to [message]. */
    data class MessageActionArgs(val message: Message?, val actionType: MessageActionType) : MessageActionEvent()
}
