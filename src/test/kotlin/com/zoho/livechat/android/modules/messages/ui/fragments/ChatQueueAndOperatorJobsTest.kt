package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil
import java.time.Duration
import listeners.ChatTransferListener
import listeners.DepartmentSelectionListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ChatServerStub

/**
 * Jobs of the chat screen: transfers and switching department, the queue and the
 * waiting countdown, the operator joining and the bot's hand-off, the offline banner and the branding link.
 * The operator's side is played on the stand-in server; the screen hears of it through the session's events.
 */
@RunWith(RobolectricTestRunner::class)
class ChatQueueAndOperatorJobsTest : ChatScreenTestBase() {
    private lateinit var conv: ChatServerStub.Conversation

    private val support = Department("2", "Support", true)

    @Before
    fun departments() {
        setting("portalId", SCREEN)
        stub.addDepartment("1", "Sales", true)
        stub.addDepartment("2", "Support", true)
        conv = stub.openConversation(SCREEN, VISITOR, "Ann Lee")
    }

    /** The app started, the chat stored as the app keeps it, and the screen opened on it. */
    private fun openChat(status: Int, block: SalesIQChat.() -> Unit = {}) {
        startApp()
        storeChat(conv, status) { deptid = "1"; departmentName = "Sales"; question = "Is it in stock?"; block() }
        open("chid" to conv.chatId, "convID" to conv.id)
    }

    private fun departmentOnServer(): String? = stub.chat(conv.chatId).get("departmentName").takeUnless { it.isJsonNull }?.asString

    private fun shown(id: Int) = view<View>(id).isShown

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun advanceClock(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    // A transfer card moves the open chat into the chosen department's queue on the server.
    @Test
    fun aTransferMovesTheChatIntoTheDepartmentsQueue() {
        openChat(2) { attenderName = "Bob" }
        (fragment as ChatTransferListener).transferToDepartment(support, conv.chatId)
        eventually("the server moves the chat") { departmentOnServer() == "Support" }
        assertEquals(1, stub.chat(conv.chatId).get("status").asInt)
        assertEquals(1, stub.chat(conv.chatId).get("queuePosition").asInt)
    }

    // Choosing another department transfers the chat and shows the choice as the visitor's message.
    @Test
    fun choosingAnotherDepartmentTransfersTheChat() {
        setting("transferAllowed", true)
        openChat(2) { attenderName = "Bob" }
        (fragment as DepartmentSelectionListener).onDepartmentSelected(support)
        eventually("the server moves the chat") { departmentOnServer() == "Support" }
        assertEquals("Support", stub.messages(conv.id).last().content)
        assertEquals("2", LiveChatUtil.getChat(conv.chatId)!!.deptid)
        eventually("the choice is shown") { "Support" in rows() }
    }

    // Switching department on a new chat starts the typed question in that department.
    @Test
    fun switchingDepartmentStartsTheQuestionThere() {
        open("chid" to ChatFragment.TEMP_CHAT_ID)
        input.text = "Is my order late?"
        fragment.onDepartmentSwitchConfirmed(support, null, 0)
        eventually("the server starts the chat in Support") {
            runCatching { stub.chat("chat2").get("departmentName").asString }.getOrNull() == "Support"
        }
        assertEquals("Is my order late?", stub.chat("chat2").get("question").asString)
    }

    // Refusals: no transfer where the host forbids it, nor while no department is available.
    @Test
    fun transfersAreRefusedWhenNotAllowedOrNoOneIsAvailable() {
        stub.addDepartment("1", "Sales", false)
        stub.addDepartment("2", "Support", false)
        openChat(2) { attenderName = "Bob" }
        (fragment as DepartmentSelectionListener).onDepartmentSelected(support)
        settle(200)
        assertEquals(app.getString(R.string.department_transfer_failed), ShadowToast.getTextOfLatestToast())
        (fragment as ChatTransferListener).transferToDepartment(support, conv.chatId)
        settle(300)
        assertEquals(app.getString(R.string.chat_unavailable_message), ShadowToast.getTextOfLatestToast())
        assertTrue(stub.messages(conv.id).isEmpty())
        assertEquals(null, departmentOnServer())
    }

    // A chat the server queues shows its place and the queue text; when its expected turn is due
    // (the server's 60 s for each place) it leaves the queue view.
    @Test
    fun aQueuedChatShowsItsPlaceUntilItsTurnIsDue() {
        stub.queueChat(stub.openConversation(SCREEN, "visitor9", null).id, "1")
        openChat(1)
        stub.queueChat(conv.id, "1")
        eventually("the queue view shows") { shown(R.id.queue_layout) }
        assertEquals("02", text(R.id.queue_position_view))
        assertEquals(app.getString(R.string.chat_queue_message), text(R.id.queue_message_view))
        advanceClock(100)
        assertTrue(shown(R.id.queue_layout))
        advanceClock(21)
        assertFalse(shown(R.id.queue_layout))
    }

    // The wait for an operator counts down on the screen.
    @Test
    fun theWaitForAnOperatorCountsDown() {
        setting("chatWaitingTime", 90)
        stub.queueChat(conv.id, "1")
        val start = System.currentTimeMillis()
        openChat(1) { waitingTimerStartTime = start; timerEndTime = start + 90_000 }
        leaveAndReturn()
        advanceClock(1)
        assertTrue(shown(R.id.countdown_layout))
        val first = text(R.id.countdown_text)
        advanceClock(30)
        assertEquals(first.replace(Regex("\\d+")) { (it.value.toInt() - 30).toString() }, text(R.id.countdown_text))
    }

    // A chat whose wait has run out is left on the server as a missed chat.
    @Test
    fun aChatWhoseWaitRanOutIsMissed() {
        setting("chatWaitingTime", 60)
        stub.queueChat(conv.id, "1")
        openChat(1) { waitingTimerStartTime = System.currentTimeMillis() - 61_000 }
        leaveAndReturn()
        eventually("the server marks it missed") { stub.chat(conv.chatId).get("status").asInt == 3 }
    }

    // When an operator takes the queued chat, the queue view goes and the connected-to banner shows a while.
    @Test
    fun anOperatorJoiningShowsTheConnectedBanner() {
        openChat(1)
        stub.queueChat(conv.id, "1")
        eventually("the queue view shows") { shown(R.id.queue_layout) }
        stub.acceptChat(conv.id, "op1", "Bob")
        eventually("the banner shows") { shown(R.id.connected_to_banner_layout) }
        assertEquals(app.getString(R.string.connected_to, "Bob"), text(R.id.connected_to_banner_text))
        assertFalse(shown(R.id.queue_layout))
        assertEquals("Bob", activity.supportActionBar?.subtitle.toString())
        advanceClock(5)
        assertFalse(shown(R.id.connected_to_banner_layout))
    }

    // A bot offering a hand-off shows its banner; connecting sends the visitor's request into the chat.
    @Test
    fun theBotsHandOffBannerSendsTheConnectRequest() {
        setting("handOffEnabled", true)
        stub.addBotMessage(conv.id, "helper", "Helper", "Anything else?", JsonObject().apply {
            addProperty("canHandOff", true)
            add("handOffConfiguration", JsonObject().apply {
                addProperty("text", "Talk to a person")
                addProperty("acknowledgement", "An operator will join you.")
            })
        })
        openChat(2)
        stub.acceptChat(conv.id, "\$helper", "Helper") // a bot takes the chat
        eventually("the hand-off banner shows") { shown(R.id.hand_off_layout) }
        assertEquals("Talk to a person", text(R.id.hand_off_text_view))
        assertEquals("An operator will join you.", text(R.id.hand_off_acknowledgement_text_view))
        tap(view<View>(R.id.hand_off_button))
        eventually("the request reaches the chat") { stub.messages(conv.id).any { it.content == "Talk to a person" && it.sender == VISITOR } }
        assertFalse(shown(R.id.hand_off_layout))
    }

    // With the embed offline, a chat not yet open shows the offline message; an open one does not.
    @Test
    fun anOfflineEmbedShowsTheOfflineMessageOutsideOpenChats() {
        setting("embedStatus", false)
        setting("offlineMessageEnabled", true)
        setting("offlineMessage", "We are away until Monday.")
        stub.queueChat(conv.id, "1")
        openChat(1)
        assertTrue(shown(R.id.offline_message_text_view))
        assertEquals("We are away until Monday.", text(R.id.offline_message_text_view))
        stub.acceptChat(conv.id, "op1", "Bob")
        eventually("the operator shows") { activity.supportActionBar?.subtitle.toString() == "Bob" }
        leaveAndReturn()
        assertFalse(shown(R.id.offline_message_text_view))
    }

    // The branding badge opens the vendor's site in the browser.
    @Test
    fun theBrandingBadgeOpensTheVendorsSite() {
        setting("advertiseBadge", true)
        openChat(2) { attenderName = "Bob" }
        tap(view<View>(R.id.advertise_badge_button))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://sdk-vendor.example/", started.dataString)
    }
}
