package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.view.menu.MenuBuilder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ZohoSalesIQ
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Jobs of the chat screen: ending a chat and mailing its transcript. */
@RunWith(RobolectricTestRunner::class)
class ChatLifecycleJobsTest : ChatScreenTestBase() {

    // "End chat" in the more-options dialog ends it on the server, closes the view and tells the listener;
    // a second tap while the first is pending shows the already-requested message.
    @Test
    fun endingAChatFromTheMoreOptionsDialog() {
        val conv = stub.openConversation(SCREEN, VISITOR, "Ann Lee")
        startApp()
        storeChat(conv, 2) { attenderName = "Bob" }
        open("chid" to conv.chatId, "convID" to conv.id)
        val events = mutableListOf<String>()
        ZohoSalesIQ.setListener(object : ZohoSalesIQ.Listener {
            override fun onChatEvent(event: String, chat: SalesIQChat?) { events.add(event) }
            override fun onBadgeChange(count: Int) {}
        })
        synchronized(stub) { // the server answers nothing while the test holds it
            tapMoreOption("End chat")
            tapMoreOption("End chat")
            assertEquals(app.getString(R.string.livechat_end_chat_requested), ShadowToast.getTextOfLatestToast())
        }
        eventually("the server ends the chat") { stub.chat(conv.chatId).get("status").asInt == 4 }
        eventually("the chat is stored as ended") { LiveChatUtil.getChat(conv.chatId)?.status == 4 }
        assertTrue(activity.isFinishing)
        eventually("the listener hears it") { events == listOf("CHATVIEW_CLOSE") }
        ZohoSalesIQ.setListener(null)
    }

    // An ended chat's menu offers the transcript; sending with no address gives the toast, a valid one once
    // confirmed is mailed by the server.
    @Test
    fun mailingTheTranscriptOfAnEndedChat() {
        val conv = stub.openConversation(SCREEN, VISITOR, "Ann Lee")
        stub.addOperatorMessage(conv.id, "op1", "Bob", "Glad to help")
        startApp()
        storeChat(conv, 4) { attenderName = "Bob"; attenderid = "op1" }
        open("chid" to conv.chatId, "convID" to conv.id)
        tap(openTranscriptDialog().getButton(DialogInterface.BUTTON_POSITIVE))
        settle(100)
        assertEquals(app.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast())
        val mailDialog = openTranscriptDialog()
        findEditText(mailDialog.window!!.decorView)!!.setText("ann@example.com")
        tap(mailDialog.getButton(DialogInterface.BUTTON_POSITIVE))
        settle(200)
        tap(awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE))
        // The mail file may still be being written when it first shows in the outbox.
        eventually("the server mails it") { mail()?.contains("Bob: Glad to help") == true }
        assertEquals(1L, Files.list(stub.outbox()).use { it.count() })
        val mail = mail()!!
        assertTrue(mail.contains("To: ann@example.com"))
        assertTrue(mail.contains("Bob: Glad to help"))
    }

    // Error path: the server does not know the conversation, so its dialog shows and closes the chat.
    @Test
    fun mailingTheTranscriptOfAnUnknownConversationClosesTheChat() {
        startApp()
        SalesIQChat("conv-gone", "chid-gone", VISITOR, System.currentTimeMillis(), 4).apply { attenderid = "op1" }
            .also { ConversationProvider.syncConversation(it) }
        open("chid" to "chid-gone", "convID" to "conv-gone")
        val mailDialog = openTranscriptDialog()
        findEditText(mailDialog.window!!.decorView)!!.setText("ann@example.com")
        tap(mailDialog.getButton(DialogInterface.BUTTON_POSITIVE))
        settle(200)
        tap(awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE))
        eventually("the invalid-conversation dialog shows") { dialog()?.let { texts(it.window!!.decorView) }
            ?.contains(app.getString(R.string.invalid_conversation_message)) == true }
        tap(awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE))
        settle(100)
        assertTrue(activity.isFinishing)
        assertEquals(0L, Files.list(stub.outbox()).use { it.count() })
    }

    private fun mail(): String? = Files.list(stub.outbox()).use { it.findFirst().orElse(null) }?.let { Files.readString(it) }

    /** Opens the toolbar menu's "Email transcript" item as the visitor taps it; returns the address dialog. */
    private fun openTranscriptDialog(): androidx.appcompat.app.AlertDialog {
        val menu = MenuBuilder(activity)
        fragment.onCreateOptionsMenu(menu, activity.menuInflater)
        assertEquals("Email transcript", menu.findItem(1)!!.title.toString())
        fragment.onOptionsItemSelected(menu.findItem(1))
        settle(200)
        return awaitDialog()
    }

    private fun findEditText(v: android.view.View): EditText? = when (v) {
        is EditText -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEditText(v.getChildAt(it)) }
        else -> null
    }
}
