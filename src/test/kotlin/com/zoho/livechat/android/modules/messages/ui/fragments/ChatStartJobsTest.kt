package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import android.widget.ListView
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: starting a chat with the visitor's first question, and the dialogs that may come first. */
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
        typeAndSend("Do you ship abroad?")
        eventually("the server starts the chat with the question") { startedQuestion() == "Do you ship abroad?" }
        assertEquals("Sales", stub.chat("chat1").get("departmentName").asString)
        eventually("the chat is stored as started") { LiveChatUtil.getChat("chat1")?.status == 1 }
        println("rows=" + rows())
        assertTrue(rows().contains("Do you ship abroad?"))
    }

    @Test
    fun severalDepartmentsAskForOneFirst() {
        stub.addDepartment("2", "Support", true)
        open("chid" to ChatFragment.TEMP_CHAT_ID)
        typeAndSend("My parcel is late")
        val chooser = dialog()
        assertNotNull("department chooser", chooser)
        assertEquals(null, startedQuestion())
        val list = texts(chooser!!.window!!.decorView)
        println("chooser=" + list)
        val listView = chooser.findViewById<ListView>(android.R.id.list) ?: findList(chooser.window!!.decorView)
        listView.performItemClick(listView.getChildAt(1), 1, 1)
        eventually("the server starts the chat in the chosen department") { startedQuestion() == "My parcel is late" }
        assertEquals("Support", stub.chat("chat1").get("departmentName").asString)
    }

    @Test
    fun dismissingTheDepartmentChooserKeepsTheQuestion() {
        stub.addDepartment("2", "Support", true)
        open("chid" to ChatFragment.TEMP_CHAT_ID)
        typeAndSend("My parcel is late")
        dialog()!!.cancel()
        settle(500)
        assertEquals("My parcel is late", input.text.toString())
        assertEquals(null, startedQuestion())
    }

    @Test
    fun consentIsAskedFirstAndDecliningSendsNothing() {
        setting("chatConsentConfig", 1)
        open("chid" to ChatFragment.TEMP_CHAT_ID)
        typeAndSend("Hello?")
        val consent = dialog()
        assertNotNull("consent dialog", consent)
        println("consent=" + texts(consent!!.window!!.decorView))
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle(1000)
        assertEquals(null, startedQuestion())
        println("input after decline=" + input.text)
    }

    @Test
    fun consentGivenStartsTheChat() {
        setting("chatConsentConfig", 1)
        open("chid" to ChatFragment.TEMP_CHAT_ID)
        typeAndSend("Hello?")
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(200)
        println("after accept dialog=" + dialog()?.let { texts(it.window!!.decorView) })
        eventually("the server starts the chat") { startedQuestion() == "Hello?" }
    }

    private fun findList(v: android.view.View): ListView = when (v) {
        is ListView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOf { runCatching { findList(v.getChildAt(it)) }.getOrNull() }
        else -> error("no list")
    }
}
