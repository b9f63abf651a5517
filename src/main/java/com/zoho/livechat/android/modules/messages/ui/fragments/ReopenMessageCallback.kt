package com.zoho.livechat.android.modules.messages.ui.fragments

import androidx.fragment.app.Fragment
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import tasks.PostQuestionThread

/**
 * Run once the reopen question is stored: posts it in its chat, which reopens the chat on the
 * server. The question's id is its time, the server's id for it.
 */
class ReopenMessageCallback(private val question: Message, @Suppress("UNUSED_PARAMETER") fragment: Fragment) : () -> Unit {

    override fun invoke() {
        PostQuestionThread(question.content, question.id, question.chatId, question.conversationId).start()
    }
}
