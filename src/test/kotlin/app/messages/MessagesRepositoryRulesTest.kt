package app.messages

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageStatus
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sync.MessageSync.SyncType

/** The rules, branches and error paths the repository's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class MessagesRepositoryRulesTest : RepositoryTestBase() {

    @Test
    fun withoutAScreenNameNothingIsStoredOrSentAndListenersAreTold() = runBlocking {
        prefs { remove("screen_name").putString("app_id", "app1") }

        assertFalse(send("1001", "Hello").isSuccess)
        assertFalse(repo.sendAsSingleMessage(ACK, conv.chatId, conv.id, listOf(message("1002")), null).isSuccess)
        assertFalse(repo.readMessage(conv.chatId, "1001").isSuccess)

        assertTrue(stored().isEmpty())
        assertTrue(stub.messages(conv.id).isEmpty())
        assertEquals("Error", stub.payloads("app1").single()["type"].asString)
    }

    @Test
    fun sendErrorsLeadToAMessageSyncAConversationSyncOrFailure() = runBlocking {
        // Out of sync: the id is on the server already, so the transcript is synced and the row is the server's.
        send("2001", "Hello")
        send("2001", "Hello again")
        assertEquals(MessageStatus.Sent, storedMessage("2001").status)
        assertTrue(repo.getTopAndBottomSyncCompletionData(conv.chatId).data!!.isTopSyncCompleted)

        // Closed conversation: the conversation syncs again from scratch; the message is not failed.
        stub.closeConversation(conv.id)
        assertFalse(send("2002", "Anyone?").isSuccess)
        assertEquals(MessageStatus.Sending, storedMessage("2002").status)
        assertFalse(repo.getTopAndBottomSyncCompletionData(conv.chatId).data!!.isTopSyncCompleted)

        // Any other error: the message is failed.
        System.setProperty("force_fail_message_sending", "true")
        assertFalse(send("2003", "Hello?").isSuccess)
        assertEquals(MessageStatus.Failure, storedMessage("2003").status)
    }

    @Test
    fun aFailedChainMarksEveryMessageFailed() = runBlocking {
        stub.closeConversation(conv.id)

        val result = repo.sendAsSingleMessage(ACK, conv.chatId, conv.id, listOf(message("3001"), message("3002")), null)

        assertFalse(result.isSuccess)
        assertEquals(listOf(MessageStatus.Failure, MessageStatus.Failure), stored().map { it.status })
    }

    @Test
    fun aFileOfTheSizeLimitIsStoredAsFailed() = runBlocking {
        val f = file("big.bin", 1000)
        fun extras(size: Long) = Message.Extras(localFilePath = f.path, localFileSize = size)
        val attachment = Message.Attachment("big.bin", "application/octet-stream")

        send("4001", null, attachment, extras(51_199_999))
        send("4002", null, attachment, extras(51_200_000))

        assertEquals(MessageStatus.Uploading, storedMessage("4001").status)
        assertEquals(MessageStatus.Failure, storedMessage("4002").status)
    }

    @Test
    fun transcriptLimitIsKeptWithin20And99() = runBlocking {
        repeat(120) { stub.addOperatorMessage(conv.id, "op1", "Bob", "m$it") }
        suspend fun latestPage(limit: String): Int {
            System.setProperty("transcript_limit", limit)
            repo.deleteMessages(conv.chatId)
            repo.syncMessages(ACK, conv.id, conv.chatId, null, null, null, null, false, SyncType.Bottom, false, false)
            return stored().size
        }

        assertEquals(20, latestPage("5"))
        assertEquals(99, latestPage("500"))
    }

    @Test
    fun anEmptyPageKeepsTheStoredSyncPosition() = runBlocking {
        System.setProperty("transcript_limit", "20")
        repeat(2) { stub.addOperatorMessage(conv.id, "op1", "Bob", "m$it") }
        syncBottom()
        syncBottom()
        repeat(25) { stub.addOperatorMessage(conv.id, "op1", "Bob", "n$it") }

        syncBottom()
        syncBottom()

        assertEquals(27, stored().size)
    }

    @Test
    fun aSentMessageNotConfirmedInTimeBecomesWmsFailure() = runBlocking {
        System.setProperty("wms_message_waiting_threshold_duration", "1000")
        send("5001", "one")
        eventually { storedMessage("5001").status == MessageStatus.WmsFailure }

        send("5002", "two")
        syncBottom()
        delay(1500)
        assertEquals(MessageStatus.Sent, storedMessage("5002").status)
    }

    @Test
    fun progressUpdatesOfManyMessagesAreAllKept() = runBlocking {
        val ids = (1..30).map { "p$it" }
        ids.forEach { repo.setMessageStatus(conv.chatId, it, 10) }
        eventually { progress().size == ids.size }

        ids.forEach { repo.setMessageStatus(conv.chatId, it, null) }
        delay(300)
        assertEquals(emptyList<MessageProgress>(), progress())
    }

    @Test
    fun feedbackCardsStayWhileShowFeedbackAfterSkipIsSet() = runBlocking {
        prefs { putBoolean("show_feedback_after_skip", true) }
        storeConversation(conv, endTime = 1L)
        repo.addMessages(listOf(message("6001", MessageType.Feedback)), null)

        assertFalse(repo.deleteFeedbackCardsIfExpired(conv.chatId, true).isSuccess)
        assertTrue(repo.isMessageExists(conv.chatId, MessageType.Feedback).data!!)
    }

    // Fetching changed and older messages, by type, and deleting them

    @Test
    fun messagesChangedOnTheServerAreFetchedUnderTheScreenName() = runBlocking {
        prefs { putString("app_id", "app1") }
        repeat(2) { stub.addOperatorMessage(conv.id, "op1", "Bob", "m$it") }
        syncBottom()
        repo.deleteMessageFromRemote(conv.chatId, stored()[0].id)

        syncBottom()

        assertEquals(listOf(null, "m1"), stored().map { it.content })
    }

    @Test
    fun loadMoreFromTheOldestRowShownStoresTheOlderPage() = runBlocking {
        System.setProperty("transcript_limit", "20")
        repeat(30) { stub.addOperatorMessage(conv.id, "op1", "Bob", "m$it") }
        syncBottom()

        val oldestShown = stub.messages(conv.id)[10].serverTime
        repo.syncMessages(ACK, conv.id, conv.chatId, null, null, oldestShown, null, false, SyncType.LoadMore, true, false)

        assertEquals((0 until 30).map { "m$it" }, stored().map { it.content })
    }

    @Test
    fun fetchMessagesByTypeGivesTheChatsMessageOfThatType() = runBlocking {
        repo.addMessages(listOf(message("7001", MessageType.Feedback), message("7002")), null)

        assertEquals(listOf("7001"), repo.fetchMessagesByType(conv.chatId, "7001", MessageType.Feedback).data!!.first().map { it.id })
        assertTrue(repo.fetchMessagesByType(conv.chatId, "7002", MessageType.Feedback).data!!.first().isEmpty())
    }

    @Test
    fun deleteMessagesRemovesTheRowWhoseFileWasDeleted() = runBlocking {
        val photo = file("photo.jpg", 10)
        repo.addMessages(listOf(message("8001", MessageType.Image, extras = Message.Extras(localFilePath = photo.path, localFileSize = 10))), null)

        repo.deleteMessages(conv.chatId, "8001")

        assertFalse(photo.exists())
        assertTrue(stored().isEmpty())
    }
}
