package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import android.widget.ListView
import app.messages.MessagesRepository
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import stubs.ChatServerStub

/** Starting a chat with the visitor's first question, and the dialogs that may come first. */
@RunWith(RobolectricTestRunner::class)
class ChatStartJobsTest : ChatScreenTestBase() {

    @Before
    fun portal() {
        setting("portalId", SCREEN)
        stub.addDepartment("1", "Sales", true)
    }

    /** The question the server started chat1 with, if it did. */
    private fun startedQuestion(): String? =
        runCatching { stub.chat("chat1").get("question").asString }.getOrNull()

    @Test
    fun firstQuestionIsStoredAndStartsAChat() {
        open("chid" to ChatFragment.TEMP_CHAT_ID)
        assertEquals(listOf("Send"), texts(view(R.id.send_button_layout)))
        typeAndSend("Do you ship abroad?")
        eventually("the server starts the chat with the question") { startedQuestion() == "Do you ship abroad?" }
        assertEquals("Sales", stub.chat("chat1").get("departmentName").asString)
        eventually("the chat is stored as started") { LiveChatUtil.getChat("chat1")?.status == 1 }
        assertTrue(rows().contains("Do you ship abroad?"))
    }

    @Test
    fun theStartedChatBecomesTheScreensChat() {
        open("chid" to ChatFragment.TEMP_CHAT_ID)
        typeAndSend("Do you ship abroad?")
        eventually("the screen goes on with the started chat") { fragment.getChat()?.chid == "chat1" }
        typeAndSend("To Norway?")
        eventually("the second message reaches the server") { stub.messages("conv1").any { it.content == "To Norway?" } }
        assertEquals(1, rows().count { it == "Do you ship abroad?" })
        assertEquals("Convert to ticket", activity.getToolbar()!!.menu.getItem(0).title.toString())
        stub.acceptChat("conv1", "op1", "Bob") // the server's turn reaches the started chat
        eventually("the operator shows") { activity.supportActionBar?.subtitle.toString() == "Bob" }
    }

    // What was stored under the placeholder goes with the started chat: the next new chat opens empty.
    @Test
    fun aNewChatAfterAStartedOneOpensEmpty() {
        open("chid" to ChatFragment.TEMP_CHAT_ID)
        typeAndSend("Do you ship to Oslo?")
        eventually("the chat is stored as started") { LiveChatUtil.getChat("chat1")?.status == 1 }
        stub.closeConversation("conv1")
        eventually("the chat is stored as closed") { LiveChatUtil.getChat("chat1")?.status == 4 }
        close()
        open("chid" to ChatFragment.TEMP_CHAT_ID)
        assertEquals(emptyList<String>(), rows())
    }

    // The server's queue place shows as soon as the chat is started behind another one.
    @Test
    fun aChatStartedBehindAnotherShowsItsPlace() {
        stub.queueChat(stub.openConversation(SCREEN, "visitor9", null).id, "1")
        open("chid" to ChatFragment.TEMP_CHAT_ID)
        typeAndSend("Is it in stock?")
        eventually("the queue view shows") { view<android.view.View>(R.id.queue_layout).isShown }
        assertEquals("02", view<android.widget.TextView>(R.id.queue_position_view).text.toString())
    }

    @Test
    fun severalDepartmentsAskForOneFirst() {
        stub.addDepartment("2", "Support", true)
        open("chid" to ChatFragment.TEMP_CHAT_ID)
        typeAndSend("My parcel is late")
        val chooser = awaitDialog()
        assertEquals(listOf("Choose a department", "Sales", "Support"), texts(chooser.window!!.decorView))
        assertEquals(null, startedQuestion())
        val departments = findList(chooser.window!!.decorView)
        tap(departments.getChildAt(1))
        eventually("the server starts the chat in the chosen department") { startedQuestion() == "My parcel is late" }
        assertEquals("Support", stub.chat("chat1").get("departmentName").asString)
    }

    @Test
    fun dismissingTheDepartmentChooserKeepsTheQuestion() {
        stub.addDepartment("2", "Support", true)
        open("chid" to ChatFragment.TEMP_CHAT_ID)
        typeAndSend("My parcel is late")
        awaitDialog().cancel()
        settle(500)
        assertEquals("My parcel is late", input.text.toString())
        assertEquals(null, startedQuestion())

        // A second send goes as the first did: the chooser again, then the chat in the chosen department.
        tap(view<android.view.View>(R.id.send_button_layout))
        val departments = findList(awaitDialog().window!!.decorView)
        tap(departments.getChildAt(0))
        eventually("the server starts the chat") { startedQuestion() == "My parcel is late" }
    }

    @Test
    fun consentIsAskedFirstAndDecliningSendsNothing() {
        setting("chatConsentConfig", 1)
        open("chid" to ChatFragment.TEMP_CHAT_ID)
        typeAndSend("Hello?")
        val consent = awaitDialog()
        assertEquals(null, startedQuestion())
        tap(consent.getButton(DialogInterface.BUTTON_NEGATIVE))
        settle(1000)
        assertEquals(null, startedQuestion())
        assertEquals("Hello?", input.text.toString())
    }

    @Test
    fun consentGivenStartsTheChat() {
        setting("chatConsentConfig", 1)
        open("chid" to ChatFragment.TEMP_CHAT_ID)
        typeAndSend("Hello?")
        tap(awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE))
        eventually("the server starts the chat") { startedQuestion() == "Hello?" }
        assertEquals(null, dialog()) // consent is asked once
    }

    // A chat whose question was kept while it could not start (visitor id not yet known) is started when opened.
    @Test
    fun openingAPendingChatPostsItsQuestion() {
        val conv = stub.openConversation(SCREEN, "visitor2", null)
        startApp()
        storePendingChat(conv)
        open("chid" to conv.chatId, "convID" to conv.id)
        eventually("the question is posted") { runCatching { stub.chat(conv.chatId).get("question").asString }.getOrNull() == "Is it in stock?" }
        assertTrue(stub.messages(conv.id).any { it.content == "Is it in stock?" })
    }

    // With the department's operators away and a waiting time set, the pending question is left as a missed chat.
    @Test
    fun anUnavailableDepartmentWithAWaitingTimeLeavesAMissedChat() {
        stub.addDepartment("1", "Sales", false)
        setting("chatWaitingTime", 60)
        val conv = stub.openConversation(SCREEN, "visitor2", null)
        startApp()
        storePendingChat(conv)
        open("chid" to conv.chatId, "convID" to conv.id)
        eventually("the chat is missed on the server") { runCatching { stub.chat(conv.chatId).get("status").asInt }.getOrNull() == 3 }
    }

    // No operator of the department is available and a waiting time is set: the wait counts down
    // on the screen, then the chat is left on the server as missed.
    @Test
    fun theWaitForAnUnavailableDepartmentCountsDownThenTheChatIsMissed() {
        stub.addDepartment("1", "Sales", false)
        setting("chatWaitingTime", 30)
        open("chid" to ChatFragment.TEMP_CHAT_ID, "department_id" to "1", "department_name" to "Sales")
        typeAndSend("Anyone there?")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(view<android.view.View>(R.id.countdown_layout).isShown)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        eventually("the chat is missed on the server") { runCatching { stub.chat("chat1").get("status").asInt }.getOrNull() == 3 }
        screenGoesOnWithTheMissedChat("Anyone there?")
    }

    // A chat with no department goes to the only one, even when it is offline: after the wait it is missed there.
    @Test
    fun aChatWithNoDepartmentGoesToTheOnlyOne() {
        stub.addDepartment("1", "General", false)
        setting("chatWaitingTime", 4)
        open("chid" to ChatFragment.TEMP_CHAT_ID)
        typeAndSend("Is anyone there?")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        eventually("the chat is missed in General") { runCatching { stub.chat("chat1").get("status").asInt }.getOrNull() == 3 }
        assertEquals("General", stub.chat("chat1").get("departmentName").asString)
        screenGoesOnWithTheMissedChat("Is anyone there?")
    }

    /** The screen's chat is the missed chat1, its transcript with [question] is shown and the countdown is gone. */
    private fun screenGoesOnWithTheMissedChat(question: String) {
        eventually("the screen goes on with the missed chat") { fragment.getChat()?.let { it.chid == "chat1" && it.status == 3 } == true }
        eventually("its question is shown") { rows().contains(question) }
        assertFalse(view<android.view.View>(R.id.countdown_layout).isShown)
    }

    // A triggered chat opened to be started: the trigger's question starts a chat on the server, which the app then keeps.
    @Test
    fun aTriggeredChatIsStartedWhenOpened() {
        startApp()
        ConversationProvider.syncConversation(SalesIQChat("tconv", "trigger1", VISITOR, 1L, 1).apply {
            isTriggeredChat = true; question = "Need help choosing?"; departmentName = "Sales"
        })
        open("chid" to "trigger1", "convID" to "tconv", "is_triggered_chat" to true, "initiate_trigger_api" to true)
        eventually("the server starts the chat") { startedQuestion() == "Need help choosing?" }
        eventually("the started chat is stored") { LiveChatUtil.getChat("chat1")?.convID == "conv1" }
        assertEquals(null, LiveChatUtil.getChat("trigger1"))
    }

    private fun storePendingChat(conv: ChatServerStub.Conversation) {
        storeChat(conv, 1) { visitorid = null; deptid = "1"; departmentName = "Sales"; question = "Is it in stock?" }
        runBlocking {
            MessagesRepository.getInstance(app).addMessages(listOf(
                Message(conv.id, VISITOR, conv.chatId, Message.MessageType.Question, Message.MessageStatus.Sending, "1",
                    "Is it in stock?", sender = VISITOR, clientTime = 1000L)
            ), null)
        }
    }

    private fun findList(v: android.view.View): ListView = when (v) {
        is ListView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOf { runCatching { findList(v.getChildAt(it)) }.getOrNull() }
        else -> error("no list")
    }
}
