package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import app.messages.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ChatServerStub

/** Jobs of the chat screen: opening a conversation, sending in it, and the operator's reply arriving. */
@RunWith(RobolectricTestRunner::class)
class ChatConversationJobsTest : ChatScreenTestBase() {

    private fun openChat(): ChatServerStub.Conversation {
        val conv = stub.openConversation(SCREEN, VISITOR, "Ann Lee")
        startApp()
        storeChat(conv, 2) { attenderName = "Bob" }
        return conv
    }

    // Title, subtitle, the stored and the server's messages, input enabled for an open chat.
    @Test
    fun openingAnOpenChatShowsItsConversation() {
        val conv = openChat()
        runBlocking {
            MessagesRepository.getInstance(app).addMessages(listOf(
                Message(conv.id, VISITOR, conv.chatId, Message.MessageType.Text, Message.MessageStatus.Sent, "1",
                    "Stored question", sender = VISITOR, clientTime = 1000L, serverTime = 1000L)
            ), null)
        }
        stub.addOperatorMessage(conv.id, "op1", "Bob", "Hello from Bob")
        open("chid" to conv.chatId, "convID" to conv.id)
        eventually("the server's message is shown") { rows().contains("Hello from Bob") }
        assertTrue(rows().contains("Stored question"))
        assertEquals("Chat", activity.supportActionBar?.title)
        assertEquals("Bob", activity.supportActionBar?.subtitle.toString())
        assertTrue(input.isEnabled)
        assertEquals("Type a message", input.hint)
    }

    // The message shows at once as sending, the server stores it, then it shows as sent (the
    // server's event) and stays sent past the delivery check's wait.
    @Test
    fun sendingATextInAnOpenChat() {
        System.setProperty("wms_message_waiting_threshold_duration", "1500")
        val conv = openChat()
        open("chid" to conv.chatId, "convID" to conv.id)
        synchronized(stub) { // the server answers nothing while the test holds it
            typeAndSend("Where is my order?")
            eventually("the message shows as sending") { statusOf("Where is my order?")?.endsWith("Sending") == true }
            assertEquals("", input.text.toString())
        }
        eventually("the server stores it") { stub.messages(conv.id).any { it.content == "Where is my order?" && it.sender == VISITOR } }
        eventually("it shows as sent") { statusOf("Where is my order?")?.endsWith("Sent") == true }
        settle(2500)
        assertTrue(statusOf("Where is my order?")!!.endsWith("Sent"))
        assertEquals(1, rows().count { it == "Where is my order?" })
    }

    // The operator's reply shows while the screen is open (the server's event refreshes it).
    @Test
    fun theOperatorsReplyShowsWithoutLeavingTheScreen() {
        val conv = openChat()
        open("chid" to conv.chatId, "convID" to conv.id)
        stub.addOperatorMessage(conv.id, "op1", "Bob", "Your order has shipped")
        eventually("the new message is shown") { rows().contains("Your order has shipped") }
    }

    // Card-number prompt: confirming sends the text with the card number masked.
    @Test
    fun aCardNumberIsSentMaskedOnceConfirmed() {
        setting("creditCardMaskEnabled", true)
        val conv = openChat()
        open("chid" to conv.chatId, "convID" to conv.id)
        typeAndSend("Card 4111 1111 1111 1111")
        assertTrue(stub.messages(conv.id).isEmpty())
        tap(awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE))
        eventually("the masked text is stored") { stub.messages(conv.id).any { it.content == "Card **** **** **** 1111" } }
        assertFalse(stub.messages(conv.id).any { it.content!!.contains("4111") })
    }

    @Test
    fun decliningTheCardPromptSendsNothingAndKeepsTheText() {
        setting("creditCardMaskEnabled", true)
        val conv = openChat()
        open("chid" to conv.chatId, "convID" to conv.id)
        typeAndSend("Card 4111 1111 1111 1111")
        tap(awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE))
        settle(500)
        assertTrue(stub.messages(conv.id).isEmpty())
        assertEquals("Card 4111 1111 1111 1111", input.text.toString())
    }
}
