package listeners

import actions.MessageActionEvent.MessageActionArgs
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import holders.ChatViewHolder

// Callbacks of the chat screen as a whole.

interface ChatEventListener {
    fun openChat(chatId: String)

    fun onRequestLog()

    fun onQueueStarted()
}

interface ChatInfoListener {
    fun replaceWithDetailsFragment()
}

interface ChatTransferListener {
    fun transferToDepartment(department: Department, chatId: String)
}

interface DepartmentSelectionListener {
    fun onDepartmentSelected(department: Department)
}

interface ChatMessageListener {
    fun onSendQuestionMessage(chatId: String, message: String, questionId: String)
}

interface ChatInputListener {
    fun sendMessage(text: String, isTypingFromVoice: Boolean)
}

interface ChatFormListener {
    fun sendSkipMessage()
}

interface TimerListener {
    /** A tick of a ChatCountDownTimer, with the milliseconds left. */
    fun updateElapsedTime(duration: Long)
}

interface ChatTimerListener {
    fun onTick(seconds: Int)

    fun startChatResumeTimer(start: Long)
}

/** Observer of a WaitingCountdownTimer. */
interface WaitingCountdownListener : ChatTimerListener {
    /** The countdown of the chat [chid] has run out. */
    fun onWaitingTimeOver(chid: String?) {}
}

interface QueueTimerListener {
    fun onQueueTimerFinished()
}

interface BackPressListener {
    /** Returns true when the back press was handled. */
    fun onBackPressed(): Boolean
}

/** The same back-press handling, under the name some screens implement. */
interface ChatBackListener : BackPressListener

interface VisitorListener {
    fun refreshVisitor()
}

interface SalesIQChatObserver {
    fun hideTypingView()
}

interface TaskResultListener {
    fun onTaskResult(code: Int, response: Any?) {}
}

/** The screen that shows the message actions and the reply bar. */
interface MessageActionCallback {
    /** Edit or Reply was chosen: shows the edit or reply bar for it. */
    fun onMessageActionChosen(args: MessageActionArgs)

    /** The reply bar has opened: shows the message's image in it. */
    fun onReplyBarOpened(message: Message?, viewHolder: ChatViewHolder)
}
