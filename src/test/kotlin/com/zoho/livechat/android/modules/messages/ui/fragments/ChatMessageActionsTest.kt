package com.zoho.livechat.android.modules.messages.ui.fragments

import android.view.View
import com.zoho.livechat.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The message jobs of the chat screen on an open conversation: retry, delete
 * and the action sheet, edit, reply, loading older messages and the scroll-to-bottom button.
 */
@RunWith(RobolectricTestRunner::class)
class ChatMessageActionsTest : OpenConversationTestBase() {
    @Before
    fun allowEdits() = allowEditAndDelete(true)

    @After
    fun clearLimit() {
        listOf("transcript_limit", "is_mobilisten_reply_enabled", "force_fail_message_sending").forEach { System.clearProperty(it) }
    }

    /** Whether the host lets the visitor edit and delete messages. */
    private fun allowEditAndDelete(allowed: Boolean) =
        prefs { putBoolean("message_edit_enabled", allowed).putBoolean("message_delete_enabled", allowed) }

    /** The app started, the open chat stored as the app keeps it, and the screen opened on it. */
    private fun openChat() {
        startApp()
        storeChat(conv, 2) { attenderName = "Bob" }
        open("chid" to conv.chatId, "convID" to conv.id)
        eventually("messages shown") { (list.adapter?.itemCount ?: 0) > 0 }
    }

    /** Long-presses the row showing [text] and gives the entries of the action sheet that opens. */
    private fun actionsOf(text: String): List<String> {
        row(text)!!.performLongClick()
        settle(200)
        val items = awaitDialog().listView.adapter
        return (0 until items.count).map { items.getItem(it).toString() }
    }

    private fun choose(text: String, action: String) {
        val index = actionsOf(text).indexOf(action)
        tap(awaitDialog().listView.getChildAt(index))
        settle(300)
    }

    private fun onServer(text: String) = stub.messages(conv.id).firstOrNull { it.content == text }

    // A failed message is sent again; Delete in the action sheet.

    @Test
    fun aFailedMessageIsSentAgainWhenTapped() {
        stub.addOperatorMessage(conv.id, "op1", "Bob", "Hello there")
        openChat()
        System.setProperty("force_fail_message_sending", "true") // the repository's hook: every send fails
        typeAndSend("Are you there?")
        eventually("send failed") { statusOf("Are you there?")?.endsWith("Not sent. Tap to retry.") == true }

        System.clearProperty("force_fail_message_sending")
        tap(row("Are you there?")!!)
        eventually("sent again") { onServer("Are you there?") != null }
        leaveAndReturn()
        eventually("shown as sent") { statusOf("Are you there?")?.endsWith("Sent") == true }
    }

    @Test
    fun deleteInTheActionSheetDeletesTheMessageOnTheServer() {
        stub.addOperatorMessage(conv.id, "op1", "Bob", "Hello there")
        openChat()
        assertEquals(listOf("Edit", "Delete", "Reply"), actionsOf("Hello there"))
        awaitDialog().dismiss()
        choose("Hello there", "Delete")
        eventually("deleted on the server") { stub.messages(conv.id).single().isDeleted }
        eventually("the row no longer shows it") { row("Hello there") == null }
    }

    // Edit a sent message; cancelling puts back what was typed.

    @Test
    fun editSendsTheNewTextAndCancelPutsBackWhatWasTyped() {
        stub.addOperatorMessage(conv.id, "op1", "Bob", "Hello there")
        openChat()
        typeAndSend("Are you there?")
        eventually("sent") { onServer("Are you there?") != null }
        leaveAndReturn()

        input.text = "half typed"
        choose("Are you there?", "Edit")
        assertEquals("Are you there?", input.text.toString())
        tap(view<View>(R.id.reply_close_button))
        settle(200)
        assertEquals("half typed", input.text.toString())

        choose("Are you there?", "Edit")
        typeAndSend("Are you still there?")
        eventually("edited on the server") { onServer("Are you still there?") != null }
        assertEquals(listOf("Hello there", "Are you still there?"), stub.messages(conv.id).map { it.content })
        eventually("edited on screen") { "Are you still there?" in rows() }
        assertFalse("Are you there?" in rows())
    }

    // Reply; the quote jumps to the quoted message and the scroll button comes back.

    @Test
    fun aReplyQuotesTheMessageAndItsQuoteJumpsThereAndBack() {
        (1..8).forEach { stub.addOperatorMessage(conv.id, "op1", "Bob", "Question $it") }
        openChat()
        list.scrollToPosition(7)
        settle(300)
        choose("Question 1", "Reply")
        assertTrue("Question 1" in texts(view(R.id.reply_layout)))
        typeAndSend("Answer 1")
        eventually("reply sent") { onServer("Answer 1") != null }
        assertEquals(onServer("Question 1")!!.messageId, onServer("Answer 1")!!.replyTo)
        leaveAndReturn()
        (2..5).forEach { typeAndSend("More $it") }

        list.scrollToPosition(4)
        settle(300)
        tap(row("Answer 1")!!.findViewById<View>(R.id.message_reply))
        eventually("quoted message shown") { "Question 1" in rows() }
        tap(view<View>(R.id.scroll_to_bottom_button))
        eventually("back at the reply") { "Answer 1" in rows() }
        assertFalse("More 5" in rows())
    }

    // Older messages load at the top; the scroll-to-bottom button goes to the latest.

    @Test
    fun olderMessagesLoadAtTheTopAndTheButtonGoesToTheLatest() {
        System.setProperty("transcript_limit", "20")
        (1..30).forEach { stub.addOperatorMessage(conv.id, "op1", "Bob", "Line $it") }
        openChat()
        assertEquals(20, list.adapter!!.itemCount)

        list.scrollToPosition(19)
        eventually("older messages loaded") { list.adapter!!.itemCount == 30 }
        list.scrollToPosition(29)
        eventually("oldest shown") { "Line 1" in rows() }

        val button = view<View>(R.id.scroll_to_bottom_button)
        assertTrue(button.isShown)
        tap(button)
        eventually("latest shown") { "Line 30" in rows() }
    }

    // Rules and error paths the jobs rest on.

    @Test
    fun theActionSheetOffersOnlyWhatTheHostAllows() {
        stub.addOperatorMessage(conv.id, "op1", "Bob", "Hello there")
        allowEditAndDelete(false)
        openChat()
        assertEquals(listOf("Reply"), actionsOf("Hello there"))
        awaitDialog().dismiss()

        System.setProperty("is_mobilisten_reply_enabled", "false")
        row("Hello there")!!.performLongClick()
        settle(200)
        assertEquals(null, dialog())
    }
}
