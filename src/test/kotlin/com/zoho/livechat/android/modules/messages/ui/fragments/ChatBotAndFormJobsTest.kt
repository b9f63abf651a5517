package com.zoho.livechat.android.modules.messages.ui.fragments

import androidx.recyclerview.widget.ItemTouchHelper
import com.google.gson.JsonParser
import com.zoho.livechat.android.R
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jobs of the chat screen: quick replies, the forms, read receipts and the
 * draft; also swipe-to-reply.
 */
@RunWith(RobolectricTestRunner::class)
class ChatBotAndFormJobsTest : OpenConversationTestBase() {
    private fun openChat() {
        startApp()
        storeChat(conv, 2) { attenderName = "Bob" }
        open("chid" to conv.chatId, "convID" to conv.id)
        eventually("messages shown") { (list.adapter?.itemCount ?: 0) > 0 }
    }

    private fun onServer(text: String) = stub.messages(conv.id).firstOrNull { it.content == text }

    // The bot's quick replies show under its message; a tap sends the answer, which shows
    // instead of them.
    @Test
    fun aQuickReplyTappedIsSentAsTheAnswer() {
        val question = stub.addBotMessage(conv.id, "zia", "Zia", "What can I do for you?",
            JsonParser.parseString("""{"suggestions": ["Track my order", "Talk to someone"]}""").asJsonObject)
        openChat()
        eventually("the quick replies show") { "Track my order" in rows() && "Talk to someone" in rows() }
        tap(quickReplies("What can I do for you?").getChildAt(0))
        eventually("the server gets the answer") { onServer("Track my order")?.sender == VISITOR }
        assertTrue(onServer("Track my order")!!.respondedMessage!!.contains(question.messageId))
        eventually("the answer shows instead of the quick replies") { statusOf("Track my order") != null && "Talk to someone" !in rows() }
    }

    // The rule: a quick reply tapped in a chat that is no longer open sends nothing.
    @Test
    fun aQuickReplyInAnEndedChatSendsNothing() {
        stub.addBotMessage(conv.id, "zia", "Zia", "Was this helpful?",
            JsonParser.parseString("""{"suggestions": ["Yes"]}""").asJsonObject)
        startApp()
        storeChat(conv, 4) { attenderName = "Zia"; attenderid = "\$zia" }
        open("chid" to conv.chatId, "convID" to conv.id)
        eventually("the quick reply shows") { "Yes" in rows() }
        tap(quickReplies("Was this helpful?").getChildAt(0))
        settle(1000)
        assertEquals(1, stub.messages(conv.id).size)
    }

    private fun quickReplies(text: String) = row(text)!!.findViewById<android.view.ViewGroup>(R.id.message_suggestions)

    // The operator's message shown on screen is marked read on the server.
    @Test
    fun theOperatorsMessageIsMarkedReadOnTheServer() {
        prefs { putBoolean("read_receipts_enabled", true) }
        stub.addOperatorMessage(conv.id, "op1", "Bob", "Hello there")
        openChat()
        eventually("read on the server") { stub.messages(conv.id).single().isRead }
    }

    // The rule: where the host turned read receipts off, nothing is marked read.
    @Test
    fun withReadReceiptsOffNothingIsMarkedRead() {
        stub.addOperatorMessage(conv.id, "op1", "Bob", "Hello there")
        openChat()
        settle(1500)
        assertFalse(stub.messages(conv.id).single().isRead)
    }

    // The typed text is sent as the chat's draft and is back in the input when the chat is
    // opened again.
    @Test
    fun theDraftIsKeptWhenTheChatIsOpenedAgain() {
        stub.addOperatorMessage(conv.id, "op1", "Bob", "Hello there")
        openChat()
        input.text = "Half a thought"
        eventually("the server has the draft") { stub.chat(conv.chatId).get("draft")?.takeIf { !it.isJsonNull }?.asString == "Half a thought" }
        close()
        eventually("the draft is stored with the chat") { LiveChatUtil.getChat(conv.chatId)?.draft == "Half a thought" }
        open("chid" to conv.chatId, "convID" to conv.id)
        eventually("the draft is back in the input") { input.text.toString() == "Half a thought" }
    }

    /** The department form is on, with two departments to choose from. */
    private fun departmentForm() {
        setting("formEnabled", true)
        setting("departmentConfig", mapOf("name" to "Ada", "title" to "Which team can help?"))
        stub.addDepartment("1", "Sales", true)
        stub.addDepartment("2", "Support", true)
    }

    // Replying to a chat an operator started proactively brings up the department form,
    // whose answer goes to the server.
    @Test
    fun replyingToAProactiveChatShowsTheFormWhoseAnswerGoesToTheServer() {
        departmentForm()
        stub.addOperatorMessage(conv.id, "op1", "Bob", "Can I help you?")
        startApp()
        storeChat(conv, 7) { attenderName = "Bob" }
        open("chid" to conv.chatId, "convID" to conv.id)
        typeAndSend("Yes please")
        eventually("the form shows") { "Which team can help?" in rows() && "Your details" in rows() }
        assertTrue("Yes please" in rows())
        typeAndSend("Support")
        eventually("the server has the answer") { stub.chat(conv.chatId).getAsJsonArray("form").size() == 1 }
    }

    // In a waiting chat whose form is going on, the typed answer goes to the server as the form's answer.
    @Test
    fun aFormAnswerGoesToTheServer() {
        departmentForm()
        startApp()
        storeChat(conv, 1) { attenderName = "Ada"; question = "Hi" }
        LiveChatUtil.setFormContextStarted() // as the app keeps it while the form is asked
        open("chid" to conv.chatId, "convID" to conv.id)
        typeAndSend("Support")
        eventually("the server has the answer") { stub.chat(conv.chatId).getAsJsonArray("form").size() == 1 }
        assertEquals("Support", stub.chat(conv.chatId).getAsJsonArray("form")[0].asJsonObject.get("value").asString)
        eventually("the answer shows") { "Support" in rows() }
    }

    // Swipe-to-reply: a swiped row becomes the message the next text replies to.
    @Test
    fun aSwipedMessageIsRepliedTo() {
        stub.addOperatorMessage(conv.id, "op1", "Bob", "Which size?")
        openChat()
        val holder = list.getChildViewHolder(row("Which size?")!!)
        swipeCallback().onSwiped(holder, ItemTouchHelper.RIGHT)
        settle(200)
        assertTrue("Which size?" in texts(view(R.id.reply_layout)))
        typeAndSend("Medium")
        eventually("the reply is sent") { onServer("Medium") != null }
        assertEquals(onServer("Which size?")!!.messageId, onServer("Medium")!!.replyTo)
    }

    /** The callback of the ItemTouchHelper attached to the message list, as a swipe reaches it. */
    private fun swipeCallback(): ItemTouchHelper.Callback {
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        return ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
    }
}
