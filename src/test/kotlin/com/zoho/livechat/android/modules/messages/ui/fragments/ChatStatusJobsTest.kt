package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import app.messages.MessagesRepository
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import fragments.ChatDetailsFragment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.ChatServerStub

/** Jobs of the chat screen: feedback and rating, the menu, title and subtitle by status, the details screen, reopening. */
@RunWith(RobolectricTestRunner::class)
class ChatStatusJobsTest : ChatScreenTestBase() {

    /** A chat the operator has ended on the server (which adds its feedback card), stored with [status]. */
    private fun endedChat(status: Int = 4): ChatServerStub.Conversation {
        val conv = stub.openConversation(SCREEN, VISITOR, "Ann Lee")
        stub.closeConversation(conv.id)
        startApp()
        storeChat(conv, status) { attenderName = "Bob"; attenderid = "op1"; departmentName = "Sales"; question = "Where is my order?" }
        return conv
    }

    private fun openChat(conv: ChatServerStub.Conversation) = open("chid" to conv.chatId, "convID" to conv.id)

    /** An open conversation on the server, stored with [status] and what [fill] sets, and its screen opened. */
    private fun openStoredChat(status: Int, fill: SalesIQChat.() -> Unit): ChatServerStub.Conversation {
        val conv = stub.openConversation(SCREEN, VISITOR, "Ann Lee")
        startApp()
        storeChat(conv, status, fill)
        openChat(conv)
        return conv
    }

    /** Presses Back and confirms the "Leave this chat?" question; returns the feedback view it leads to. */
    private fun leaveAndConfirm(): androidx.appcompat.app.AlertDialog {
        activity.onBackPressed()
        val confirm = awaitDialog()
        assertTrue(texts(confirm.window!!.decorView).contains(app.getString(R.string.livechat_chat_onbackpress_msg)))
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE))
        eventually("the feedback view shows") { dialog()?.let { texts(it.window!!.decorView) }?.contains("Rate this chat") == true }
        return dialog()!!
    }

    private fun storedFeedbackCard(conv: ChatServerStub.Conversation): Message? = runBlocking {
        MessagesRepository.getInstance(app).getMessages(conv.id, conv.chatId).data?.first()
    }?.firstOrNull { it.messageType == Message.MessageType.Feedback }

    private fun menuTitles(): List<String> = activity.getToolbar()!!.menu.let { menu ->
        (0 until menu.size()).map { menu.getItem(it).title.toString() }
    }

    // Leaving an ended chat that can still be rated asks first; confirming leads to the feedback view,
    // whose rating and comment reach the server; the card keeps the rating and the chat is left.
    @Test
    fun leavingAnEndedChatLeadsToTheFeedbackViewWhoseRatingReachesTheServer() {
        val conv = endedChat()
        openChat(conv)
        eventually("the feedback card is shown") { rows().contains("Rate this chat") }
        val feedback = leaveAndConfirm()
        feedback.findViewById<RatingBar>(R.id.feedback_rating)!!.rating = 4f
        feedback.findViewById<EditText>(R.id.feedback_comment)!!.setText("Quick and kind")
        tap(feedback.getButton(DialogInterface.BUTTON_POSITIVE))
        eventually("the server has the rating") { stub.chat(conv.chatId).get("rating").let { !it.isJsonNull && it.asInt == 4 } }
        assertEquals("Quick and kind", stub.chat(conv.chatId).get("feedback").asString)
        assertTrue(activity.isFinishing)
        eventually("the card keeps the rating") { storedFeedbackCard(conv)?.attachment?.rating == "4" }
    }

    // Skipping the feedback view sends nothing and still leaves.
    @Test
    fun skippingTheFeedbackViewSendsNothingAndLeaves() {
        val conv = endedChat()
        openChat(conv)
        eventually("the feedback card is shown") { rows().contains("Rate this chat") }
        tap(leaveAndConfirm().getButton(DialogInterface.BUTTON_NEGATIVE))
        settle(300)
        assertTrue(activity.isFinishing)
        assertTrue(stub.chat(conv.chatId).get("rating").isJsonNull)
        assertTrue(stub.chat(conv.chatId).get("feedback").isJsonNull)
    }

    // Back on an open chat asks first, and confirming leads to the feedback view.
    @Test
    fun leavingAnOpenChatAsksAndLeadsToTheFeedbackView() {
        openStoredChat(2) { attenderName = "Bob"; attenderid = "op1" }
        leaveAndConfirm()
        assertFalse(activity.isFinishing)
    }

    // The more-options dialog of an open chat opens the feedback view; the rating reaches the server
    // and the visitor stays in the chat.
    @Test
    fun feedbackFromTheMoreOptionsDialogOfAnOpenChat() {
        val conv = openStoredChat(2) { attenderName = "Bob"; attenderid = "op1" }
        tapMoreOption("Rate this chat")
        val feedback = awaitDialog()
        feedback.findViewById<RatingBar>(R.id.feedback_rating)!!.rating = 5f
        tap(feedback.getButton(DialogInterface.BUTTON_POSITIVE))
        eventually("the server has the rating") { stub.chat(conv.chatId).get("rating").let { !it.isJsonNull && it.asInt == 5 } }
        assertFalse(activity.isFinishing)
    }

    // An ended chat with no feedback card to rate is left at once.
    @Test
    fun anEndedChatWithoutAFeedbackCardIsLeftWithoutAsking() {
        openStoredChat(4) { attenderName = "Bob"; attenderid = "op1" }
        activity.onBackPressed()
        settle(300)
        assertNull(dialog())
        assertTrue(activity.isFinishing)
    }

    // The subtitle and the menu follow the chat's status as the server's turns reach the screen:
    // waiting in the queue, accepted by an operator, ended by the operator.
    @Test
    fun subtitleAndMenuFollowTheChatsStatus() {
        val conv = openStoredChat(1) { question = "Where is my order?" }
        assertEquals("Chat", activity.supportActionBar?.title)
        assertEquals(app.getString(R.string.chat_queue_message), activity.supportActionBar?.subtitle.toString())
        assertEquals(listOf("Convert to ticket", "More options"), menuTitles())

        stub.acceptChat(conv.id, "op1", "Bob")
        eventually("the operator shows") { activity.supportActionBar?.subtitle.toString() == "Bob" }
        assertEquals(listOf("Convert to ticket", "More options"), menuTitles())

        stub.closeConversation(conv.id)
        eventually("the menu offers the transcript") { menuTitles() == listOf("Email transcript", "More options") }
        assertFalse(input.isShown)
    }

    // The menu's "Convert to ticket" item of an open chat asks, then the server turns the chat into a ticket.
    @Test
    fun theConvertToTicketItemTurnsAnOpenChatIntoATicket() {
        val conv = openStoredChat(2) { attenderName = "Bob" }
        activity.getToolbar()!!.menu.performIdentifierAction(2, 0)
        val ask = awaitDialog()
        assertTrue(texts(ask.window!!.decorView).contains(app.getString(R.string.livechat_chat_screen_clear_bottomsheet_title)))
        tap(ask.getButton(DialogInterface.BUTTON_POSITIVE))
        eventually("the server makes the ticket") { stub.chat(conv.chatId).get("ticketId").let { !it.isJsonNull && it.asString == "ticket1" } }
        eventually("the visitor is told") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.livechat_ticket_created) }
    }

    // Tapping the title opens the chat's details; Back returns to the chat.
    @Test
    fun tappingTheTitleOpensTheChatDetails() {
        openStoredChat(2) { attenderName = "Bob"; attenderEmail = "bob@shop.example"; departmentName = "Sales"; question = "Where is my order?" }
        tap(activity.getToolbar()!!)
        eventually("the details show") {
            (activity.supportFragmentManager.findFragmentById(R.id.chat_fragment_container) as? ChatDetailsFragment)?.view
                ?.let { texts(it) } == listOf("Operator: Bob", "Email: bob@shop.example", "Department: Sales", "Question: Where is my order?")
        }
        activity.onBackPressed()
        settle(300)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.chat_fragment_container) is ChatFragment)
        assertFalse(activity.isFinishing)
    }

    // The reopen bar of an ended chat shows the input; the next message reopens the chat on the server,
    // which queues it again, and the old feedback card goes.
    @Test
    fun reopeningAnEndedChatFromTheReopenBar() {
        setting("reopenEnabled", true)
        val conv = endedChat()
        openChat(conv)
        eventually("the feedback card is shown") { rows().contains("Rate this chat") }
        val bar = view<View>(R.id.reopen_layout)
        eventually("the reopen bar shows") { bar.isShown }
        tap(view<View>(R.id.reopen_button))
        settle(100)
        assertFalse(bar.isShown)
        assertTrue(input.isShown)
        typeAndSend("One more thing")
        eventually("the server reopens the chat with the question") {
            stub.chat(conv.chatId).let { it.get("status").asInt == 1 && it.get("question").asString == "One more thing" }
        }
        eventually("the chat is stored as waiting") { LiveChatUtil.getChat(conv.chatId)?.status == 1 }
        eventually("the old feedback card is gone") { !rows().contains("Rate this chat") }
        assertTrue(rows().contains("One more thing"))
    }

    // No reopen bar for a missed chat while another chat of the visitor is still active.
    @Test
    fun noReopenBarWhileAnotherChatIsActive() {
        setting("reopenEnabled", true)
        val conv = endedChat(3)
        storeChat(stub.openConversation(SCREEN, VISITOR, "Ann Lee"), 2)
        openChat(conv)
        eventually("the chat's messages are synced") { rows().contains("Rate this chat") }
        settle(500)
        assertFalse(view<View>(R.id.reopen_layout).isShown)
    }
}
