package com.zoho.livechat.android.modules.messages.ui.fragments

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.api.ChatServerUrl
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zoho.livechat.android.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Jobs of the chat screen: attaching a file from the picker, its upload and
 * cancel, opening a sent file, and the files a bot's input card asks for. The picker's answer is
 * handed back as Android does: an activity result with a content URI of a file the test made.
 */
@RunWith(RobolectricTestRunner::class)
class ChatAttachmentJobsTest : OpenConversationTestBase() {
    /** The app started, the open chat stored as the app keeps it, and the screen opened on it. */
    private fun openChat() {
        startApp()
        storeChat(conv, 2) { attenderName = "Bob"; rchatid = conv.chatId } // the server's chat id, as a started chat keeps it
        open("chid" to conv.chatId, "convID" to conv.id)
        settle(1000) // the syncs the screen starts on opening answer first
    }

    /** A file of [size] bytes (or [bytes]) in the picker's folder, as the content URI a picker gives. */
    private fun picked(name: String, size: Long = 0, bytes: ByteArray? = null): Uri {
        val file = File(app.filesDir, "picked/$name").apply { parentFile!!.mkdirs() }
        if (bytes != null) file.writeBytes(bytes) else RandomAccessFile(file, "rw").use { it.setLength(size) }
        return FileProvider.getUriForFile(app, "${app.packageName}.siqfileprovider", file)
    }

    /** Taps attach and gives the labels of the options the dialog offers. */
    private fun attachOptions(): List<String> {
        tap(view<View>(R.id.attach_button))
        settle(200)
        return texts(dialog()!!.window!!.decorView)
    }

    private fun chooseAttachOption(label: String) {
        val options = findRecycler(dialog()!!.window!!.decorView)!!
        tap((0 until options.childCount).map { options.getChildAt(it) }.first { label in texts(it) })
        settle(200)
    }

    private fun findRecycler(view: View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRecycler(view.getChildAt(it)) }
        else -> null
    }

    /** The picker the screen started, answered with [uris] (several in ClipData, one as data). */
    private fun pickerReturns(vararg uris: Uri): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        val data = Intent()
        if (uris.size == 1) {
            data.data = uris[0]
        } else {
            data.clipData = ClipData.newRawUri("files", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        settle(300)
        return started.intent
    }

    private fun attachFile(uri: Uri): Intent {
        assertTrue("File" in attachOptions())
        chooseAttachOption("File")
        return pickerReturns(uri)
    }

    private fun dialogSays(text: String) = texts(dialog()!!.window!!.decorView).any { it.startsWith(text) }

    private fun onServer() = stub.messages(conv.id).filter { it.attachment != null }

    /** The bot's input card asking for [minimum] to [maximum] files of the [extensions], then the chat opened. */
    private fun openChatWithFileCard(minimum: Int, maximum: Int, vararg extensions: String) {
        val card = JsonObject().apply {
            addProperty("type", "file")
            addProperty("minimumLimit", minimum)
            addProperty("maximumLimit", maximum)
            add("allowedFileExtensions", JsonArray().apply { extensions.forEach { add(it) } })
        }
        stub.addBotMessage(conv.id, "bot1", "Bot", "widget_file_upload", CARD, JsonObject().apply { add("inputCard", card) })
        openChat()
        eventually("the card is shown") { row(CARD) != null }
    }

    /** Taps the card, as the visitor does to answer it, and hands the picker it opens [uris]. */
    private fun answerCard(vararg uris: Uri): Intent {
        tap(row(CARD)!!)
        settle(200)
        return pickerReturns(*uris)
    }

    // The picked file is copied, shown as uploading, and sent to the server.

    @Test
    fun anAttachedFileIsUploadedAndSent() {
        val bytes = ByteArray(300_000) { (it % 251).toByte() }
        openChat()
        assertEquals(listOf("Screenshot", "Photos and videos", "File"), attachOptions())
        dialog()!!.dismiss()
        synchronized(stub) { // the server answers nothing while the test holds it
            val picker = attachFile(picked("report.pdf", bytes = bytes))
            assertEquals(Intent.ACTION_GET_CONTENT to "*/*", picker.action to picker.type)
            eventually("the file shows as uploading") { statusOf("report.pdf")?.endsWith("Uploading") == true }
        }
        eventually("the server stores the file") { onServer().isNotEmpty() }
        val sent = onServer().single()
        assertEquals("report.pdf", sent.attachment.fileName)
        assertArrayEquals(bytes, sent.attachment.bytes)
        assertEquals(VISITOR, sent.sender)
        eventually("the upload is done") { statusOf("report.pdf")?.endsWith("Uploading") == false }
    }

    // Cancelling an upload under way marks the file as not sent.

    @Test
    fun cancellingAnUploadMarksItFailed() {
        openChat()
        val network = StalledServer()
        try {
            System.setProperty(ChatServerUrl.PROPERTY, network.url)
            attachFile(picked("archive.zip", size = 16_000_000))
            eventually("the upload shows its progress") {
                row("archive.zip")?.findViewById<View>(R.id.message_progress_layout)?.isShown == true
            }
            System.setProperty(ChatServerUrl.PROPERTY, stub.url())
            assertTrue(statusOf("archive.zip")!!.endsWith("Uploading"))
            tap(row("archive.zip")!!.findViewById<View>(R.id.message_cancel))
            eventually("the file shows as not sent") { statusOf("archive.zip")?.endsWith("Not sent. Tap to retry.") == true }
            assertFalse(row("archive.zip")!!.findViewById<View>(R.id.message_progress_layout).isShown)
        } finally {
            network.close()
        }
        settle(300)
        assertTrue(onServer().isEmpty())
    }

    // Tapping a file the chat holds opens it in another app through the FileProvider.

    @Test
    fun tappingASentFileOpensItThroughTheFileProvider() {
        openChat()
        attachFile(picked("notes.pdf", bytes = "Minutes".toByteArray()))
        eventually("sent") { onServer().isNotEmpty() }
        shadowOf(activity).clearNextStartedActivities()
        tap(row("notes.pdf")!!)
        settle(200)
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
        assertEquals("${app.packageName}.siqfileprovider", viewer.data!!.authority)
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("Minutes", app.contentResolver.openInputStream(viewer.data!!)!!.use { String(it.readBytes()) })
    }

    // The rules attaching rests on: the options the settings allow, the size limits.

    @Test
    fun theAttachMenuOffersWhatTheSettingsAllow() {
        setting("screenshotOption", false)
        setting("fileShareOption", false)
        openChat()
        assertEquals(listOf("Photos and videos"), attachOptions())
    }

    @Test
    fun fileSharingOffHidesTheAttachButton() {
        setting("fileSharingEnabled", false)
        openChat()
        assertFalse(view<View>(R.id.attach_button).isShown)
    }

    @Test
    fun aFileOverTheSizeLimitShowsTheSizeDialogAndSendsNothing() {
        openChat()
        attachFile(picked("photo.jpg", size = 10_485_761))
        assertTrue(dialogSays("Images must be smaller than"))
        tap(dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE))

        attachFile(picked("film.zip", size = 50_000_001))
        assertTrue(dialogSays("Files must be smaller than"))
        settle(500)
        assertTrue(onServer().isEmpty())
        assertFalse(rows().any { it == "photo.jpg" || it == "film.zip" })
    }

    // The files a bot's input card asks for go to the server as one message.

    @Test
    fun theFilesAnInputCardAsksForAreSentAsOneMessage() {
        openChatWithFileCard(1, 3, "pdf", "png")
        val picker = answerCard(picked("receipt1.pdf", bytes = "one".toByteArray()), picked("receipt2.png", bytes = "two".toByteArray()))
        assertEquals(listOf("application/pdf", "image/png"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        eventually("both files are stored") { onServer().size == 2 }
        assertEquals(listOf("receipt1.pdf", "receipt2.png"), onServer().map { it.attachment.fileName })
        assertEquals(listOf("one", "two"), onServer().map { String(it.attachment.bytes) })
    }

    // The input card's rules: the card's minimum and maximum counts and the size of each file.

    @Test
    fun tooFewOrTooManyFilesShowTheirDialogAndReopenThePicker() {
        openChatWithFileCard(2, 3, "pdf")
        answerCard(picked("a.pdf", bytes = byteArrayOf(1)))
        assertTrue(dialogSays("Choose at least 2 files."))
        tap(dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE))
        settle(200)
        val again = pickerReturns(*(1..4).map { picked("f$it.pdf", bytes = byteArrayOf(it.toByte())) }.toTypedArray())
        assertEquals(Intent.ACTION_GET_CONTENT, again.action)
        assertTrue(dialogSays("Choose at most 3 files."))
        settle(500)
        assertTrue(onServer().isEmpty())
    }

    @Test
    fun oneFileOverTheLimitStopsTheWholeUpload() {
        openChatWithFileCard(1, 3, "pdf")
        answerCard(picked("small.pdf", bytes = byteArrayOf(1)), picked("large.pdf", size = 10_485_761))
        assertTrue(dialogSays("Files must be smaller than"))
        settle(500)
        assertTrue(onServer().isEmpty())
    }

    private companion object {
        const val CARD = "Please upload your receipts"
    }

    /** A server on loopback that takes connections and never reads them: an upload to it stalls part way. */
    private class StalledServer {
        private val socket = ServerSocket().apply {
            receiveBufferSize = 4096
            bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        }
        private val accepted = ArrayList<Socket>()
        val url = "http://localhost:${socket.localPort}"

        init {
            Thread {
                runCatching { while (true) socket.accept().also { synchronized(accepted) { accepted.add(it) } } }
            }.apply { isDaemon = true }.start()
        }

        fun close() {
            socket.close()
            synchronized(accepted) { accepted.forEach { it.close() } }
        }
    }
}
