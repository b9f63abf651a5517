/*
 * Offers edit, delete and reply for one message in an AlertDialog and carries out the pick.
 * Callers set the message with setMessage, and optionally the chat with setChat, before the user
 * picks; both are read only when a choice is made. Delete is handled here: on the IO dispatcher,
 * MessagesRepository deletes the message on the server and, only on success, runs a bottom sync so
 * the stored copy matches. Any other pick is wrapped in MessageActionArgs and handed to the
 * callback. The dialog reaches the host through a plain field.
 */
package actions

import actions.MessageActionEvent.MessageActionArgs
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.action.MessageActionType
import app.messages.MessagesRepository
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.MessageActionCallback
import sync.MessageSync.SyncType

/**
 * The edit / delete / reply choices for one message. Edit and Reply open the bar on the chat
 * screen ([callback]); Delete removes the message on the server, then stores it as the server has it.
 */
class MessageActionHost(private val callback: MessageActionCallback) {
    /**
     * Optional; when set, its chid is used as the chat id for Delete in place of the message's own
     * chatId.
     */
    private var chat: SalesIQChat? = null
    /**
     * While this is null, onAction ignores every pick, so setMessage must come before the user
     * chooses.
     */
    private var message: Message? = null

    fun setChat(chat: SalesIQChat?) {
        this.chat = chat
    }

    fun setMessage(message: Message) {
        this.message = message
    }

    fun showActions(
        fragmentManager: FragmentManager,
        tag: String,
        isEditable: Boolean,
        isDeletable: Boolean,
        isReplyable: Boolean
    ) {
        // Choices always keep the order Edit, Delete, Reply for whichever flags are true; with all
        // three false, no dialog is shown.
        val actions = ArrayList<MessageActionType>()
        if (isEditable) actions.add(MessageActionType.Edit)
        if (isDeletable) actions.add(MessageActionType.Delete)
        if (isReplyable) actions.add(MessageActionType.Reply)
        if (actions.isEmpty()) return
        // Host and actions go into plain fields, not fragment arguments, so a dialog the system
        // rebuilds has neither.
        ActionsDialog().also {
            it.host = this
            it.actions = actions
        }.show(fragmentManager, tag)
    }

    /**
     * The message is read when the user picks, not when the dialog opens, so a later setMessage
     * changes which message is acted on.
     */
    private fun onAction(dialog: ActionsDialog, action: MessageActionType) {
        val message = message ?: return
        if (action == MessageActionType.Delete) {
            val activity = dialog.requireActivity()
            // The chat's chid wins over the message's chatId when a chat was set.
            val chatId = chat?.chid ?: message.chatId
            // Runs in the activity's lifecycleScope, so the delete and sync are cancelled if the
            // activity is destroyed, even after the dialog has closed.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                val repository = MessagesRepository.getInstance(activity.application)
                if (repository.deleteMessageFromRemote(chatId, message.id).isSuccess) {
                    // The stored message follows the server's answer: the sync fetches the changed message.
                    repository.syncMessages(
                        message.acknowledgementKey, message.conversationId, chatId, null, null, null, null, false, SyncType.Bottom, true, false
                    )
                }
            }
        } else {
            // Every type except Delete takes this path, so Read would reach the callback as well.
            callback.onMessageActionChosen(MessageActionArgs(message, action))
        }
    }

    /** The list of choices. It is not restored after the activity is recreated. */
    class ActionsDialog : DialogFragment() {
        var host: MessageActionHost? = null
        var actions: List<MessageActionType> = emptyList()

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // A dialog without a host cannot act on a pick, so it dismisses itself; it is still
            // built from whatever list it holds.
            if (host == null) dismissAllowingStateLoss()
            val labels = actions.map {
                getString(
                    when (it) {
                        // Any type other than Edit or Delete, Read included, gets the Reply label.
                        MessageActionType.Edit -> R.string.message_action_edit
                        MessageActionType.Delete -> R.string.message_action_delete
                        else -> R.string.message_action_reply
                    }
                )
            }
            return AlertDialog.Builder(requireContext())
                .setItems(labels.toTypedArray()) { _, which -> host?.onAction(this, actions[which]) }
                .create()
        }
    }
}
