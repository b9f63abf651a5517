package com.zoho.livechat.android.modules.messages.ui.fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import app.messages.MessagesRepository
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.FileUtil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import media.PendingImageHolder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.ChatServerStub

/**
 * Jobs of the chat screen with media on an open conversation: a camera photo,
 * a voice note, a file shared into the chat, and the image viewers. What the camera, the recorder
 * and other apps give back is handed in as Android hands it: an activity result for a file the
 * test wrote, permission results through the activity.
 */
@RunWith(RobolectricTestRunner::class)
class ChatMediaJobsTest : OpenConversationTestBase() {
    @After
    fun clearPendingPhoto() {
        PendingImageHolder.isPending = false
        PendingImageHolder.imageFile = null
    }

    private fun openChat(vararg stored: Message) {
        startApp()
        storeChat(conv, 2) { attenderName = "Bob" }
        if (stored.isNotEmpty()) runBlocking { MessagesRepository.getInstance(app).addMessages(stored.toList(), null) }
        open("chid" to conv.chatId, "convID" to conv.id)
    }

    /** The file the server got, with its bytes. */
    private fun sentFile(): ChatServerStub.Attachment? = stub.messages(conv.id).firstNotNullOfOrNull { it.attachment }

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    // The camera is asked for once the permission is there; the photo it wrote is sent. No view
    // of the screen offers the camera (the attach sheet has screenshot, media and file), so the tests
    // start where the screen's permission flow does.

    @Test
    fun aPhotoTakenWithTheCameraIsSent() {
        openChat()
        // The file provider the camera writes through, as Android starts it from the manifest.
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(app.packageManager.resolveContentProvider("${app.packageName}.siqfileprovider", PackageManager.GET_META_DATA)!!)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        fragment.requestCameraPermission()
        eventually("the camera is opened") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = png()
        @Suppress("DEPRECATION")
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use { it.write(photo) }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        eventually("the server has the photo") { sentFile() != null }
        assertArrayEquals(photo, sentFile()!!.bytes)
        assertEquals("image", stub.messages(conv.id).single().messageType)
    }

    @Test
    fun aDeniedCameraPermissionTellsWhyThenPointsToTheSettings() {
        openChat()
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        fragment.requestCameraPermission()
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals(app.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast())

        // Asked again: the reason comes first, in the screen's own dialog.
        fragment.requestCameraPermission()
        settle(100)
        assertTrue(app.getString(R.string.livechat_gallery_camera_permission_request_text) in texts(dialog()!!.window!!.decorView))
        dialog()!!.dismiss()

        // Denied for good: the settings dialog.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        fragment.requestCameraPermission()
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertTrue(app.getString(R.string.camera_permission_settings) in texts(dialog()!!.window!!.decorView))
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivityForResult }.none { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE })
        assertTrue(stub.messages(conv.id).isEmpty())
    }

    // A photo the camera gave while the screen was away is sent when the screen comes back.
    @Test
    fun aPendingPhotoIsSentWhenTheScreenResumes() {
        openChat()
        eventually("the chat is loaded") { fragment.getChat() != null }
        val photo = png()
        PendingImageHolder.imageFile = File(app.cacheDir, "photo_1.jpg").apply { writeBytes(photo) }
        PendingImageHolder.isPending = true
        leaveAndReturn()
        eventually("the server has the photo") { sentFile() != null }
        assertArrayEquals(photo, sentFile()!!.bytes)
        assertFalse(PendingImageHolder.isPending)
    }

    // Holding the record button records with a running timer; letting go sends the voice note.

    @Test
    fun holdingTheRecordButtonRecordsAndReleasingSendsTheVoiceNote() {
        openChat()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val button = view<View>(R.id.send_button_layout)
        touch(button, MotionEvent.ACTION_DOWN, 300f)
        assertTrue(view<View>(R.id.recording_layout).isShown)
        val recorded = voiceNotes().single()
        recorded.writeBytes(byteArrayOf(1, 2, 3, 4, 5)) // what the recorder wrote
        val timer = view<TextView>(R.id.recording_timer_view)
        val started = timer.text.toString()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(timer.text.matches(Regex("\\d:\\d\\d\\.\\d+")))
        assertNotEquals(started, timer.text.toString())
        touch(button, MotionEvent.ACTION_UP, 300f)
        eventually("the server has the voice note") { sentFile() != null }
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), sentFile()!!.bytes)
        assertEquals("audio", stub.messages(conv.id).single().messageType)
        assertFalse(view<View>(R.id.recording_layout).isShown)
    }

    @Test
    fun slidingAwayCancelsTheVoiceNote() {
        openChat()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val button = view<View>(R.id.send_button_layout)
        touch(button, MotionEvent.ACTION_DOWN, 300f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        touch(button, MotionEvent.ACTION_MOVE, 10f)
        touch(button, MotionEvent.ACTION_UP, 10f)
        settle(500)
        assertTrue(stub.messages(conv.id).isEmpty())
        assertFalse(view<View>(R.id.recording_layout).isShown)
    }

    @Test
    fun withoutTheMicrophonePermissionNothingIsRecorded() {
        openChat()
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        touch(view(R.id.send_button_layout), MotionEvent.ACTION_DOWN, 300f)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertFalse(view<View>(R.id.recording_layout).isShown)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false)
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertTrue(app.getString(R.string.record_audio_permission_required) in texts(dialog()!!.window!!.decorView))
        assertTrue(voiceNotes().isEmpty())
    }

    // A file shared into the chat is previewed; its save button sends it, close sends nothing.

    @Test
    fun aSharedPhotoIsPreviewedAndSentOnSave() {
        openChat()
        val photo = png()
        fragment.shareConfirmation("receipt.png", "image/png", ByteArrayInputStream(photo), photo.size.toLong())
        val preview = waitFor { overlay() }
        assertEquals(app.getString(R.string.share_media_text), preview.findViewById<TextView>(R.id.caption_text).text.toString())
        eventually("the photo is shown") { preview.findViewById<ImageView>(R.id.preview_image).drawable != null }
        tap(preview.findViewById<View>(R.id.save_button_container))
        assertFalse(preview.isAttachedToWindow)
        eventually("the server has the photo") { sentFile() != null }
        assertEquals("receipt.png", sentFile()!!.fileName)
        assertArrayEquals(photo, sentFile()!!.bytes)
    }

    @Test
    fun aSharedFileIsSentOnSaveAndClosingSendsNothing() {
        openChat()
        val text = "order 1234".toByteArray()
        fragment.shareConfirmation("order.txt", "text/plain", ByteArrayInputStream(text), text.size.toLong())
        val first = waitFor { overlay() }
        assertEquals(app.getString(R.string.share_file_text), first.findViewById<TextView>(R.id.caption_text).text.toString())
        assertTrue("Close" in texts(first))
        assertEquals(listOf("Send"), texts(first.findViewById(R.id.save_button_container)))
        tap(first.findViewById<View>(R.id.close_button))
        assertFalse(first.isAttachedToWindow)
        settle(300)
        assertTrue(stub.messages(conv.id).isEmpty())

        fragment.shareConfirmation("order.txt", "text/plain", ByteArrayInputStream(text), text.size.toLong())
        val second = waitFor { overlay()?.takeIf { it !== first } }
        tap(second.findViewById<View>(R.id.save_button_container))
        eventually("the server has the file") { sentFile() != null }
        assertEquals("order.txt", sentFile()!!.fileName)
        assertArrayEquals(text, sentFile()!!.bytes)
    }

    // Tapping a picture opens the viewer over the chat; a card's image opens its own screen.

    @Test
    fun tappingAPictureOpensTheViewerAndCloseLeavesIt() {
        val picture = File(app.cacheDir, "receipt.png").apply { writeBytes(png()) }
        openChat(stored(Message.MessageType.Image, "m1", attachment = Message.Attachment(fileName = "receipt.png"),
            extras = Message.Extras(localFilePath = picture.absolutePath)))
        eventually("the picture is shown") { pictureOf("receipt.png") != null }
        tap(pictureOf("receipt.png")!!)
        settle(200)
        val viewer = activity.supportFragmentManager.findFragmentByTag(ImageViewerFragment::class.java.name)!!
        assertEquals("m1", viewer.requireArguments().getString("message_id"))
        assertEquals("Bob", viewer.requireView().findViewById<TextView>(R.id.image_viewer_title).text.toString())
        eventually("the picture is shown full screen") { viewer.requireView().findViewById<ImageView>(R.id.image_viewer_image).drawable != null }
        tap(viewer.requireView().findViewById<View>(R.id.image_viewer_close))
        settle(200)
        assertNull(activity.supportFragmentManager.findFragmentByTag(ImageViewerFragment::class.java.name))
    }

    @Test
    fun aCardImageAndACarouselImageOpenTheirScreenWithTheirExtras() {
        val card = Message.Meta(displayCard = Message.Meta.DisplayCard(image = "https://example.com/card.png"))
        val carousel = Message.Meta(displayCard = Message.Meta.DisplayCard(elements = listOf(
            Message.Meta.DisplayCard.Element("e1", "https://example.com/shoe.png"),
            Message.Meta.DisplayCard.Element("e2", "https://example.com/boot.png")
        )))
        openChat(stored(Message.MessageType.Text, "m2", content = "Our offer", meta = card),
            stored(Message.MessageType.Text, "m3", content = "Our range", meta = carousel))
        eventually("the cards are shown") { pictureOf("Our offer") != null && row("Our range") != null }
        shadowOf(app).checkActivities(true) // as Android, which starts only activities the manifest declares
        scrollToRow("Our offer")
        tap(pictureOf("Our offer")!!)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ViewBotCardImageActivity::class.java.name, started.component?.className)
        assertEquals("https://example.com/card.png", started.getStringExtra("IMAGEURI"))
        assertEquals("m2", started.getStringExtra("IMAGEID"))
        assertEquals("Bob", started.getStringExtra("IMAGEDNAME"))
        assertEquals(5000L, started.getLongExtra("IMAGETIME", 0L))

        scrollToRow("Our range")
        tap(row("Our range")!!.findViewById<ViewGroup>(R.id.message_carousel).getChildAt(1))
        val element = shadowOf(activity).nextStartedActivity
        assertEquals(ViewBotCardImageActivity::class.java.name, element.component?.className)
        assertEquals("https://example.com/boot.png", element.getStringExtra("IMAGEURI"))
        assertEquals("e2", element.getStringExtra("id"))
        assertEquals(1, element.getIntExtra("position", -1))
        assertEquals("m3", element.getStringExtra("IMAGEID"))
    }

    private fun stored(
        type: Message.MessageType, id: String, content: String? = null, attachment: Message.Attachment? = null,
        extras: Message.Extras? = null, meta: Message.Meta? = null
    ) = Message(conv.id, VISITOR, conv.chatId, type, Message.MessageStatus.Sent, id, content, sender = "op1",
        displayName = "Bob", attachment = attachment, extras = extras, meta = meta, clientTime = 5000L, serverTime = 5000L)

    /** The picture in the row showing [text], if it shows one. */
    /** Scrolls the list, as the visitor does, until the row showing [text] is wholly in sight. */
    private fun scrollToRow(text: String) {
        list.scrollToPosition(list.getChildAdapterPosition(row(text)!!))
        settle(100)
    }

    private fun pictureOf(text: String): View? = row(text)?.findViewById<View>(R.id.message_image)?.takeIf { it.isShown }

    /** The share preview the screen put over the window, while it is there. */
    private fun overlay(): View? = Shadow.extract<ShadowWindowManagerImpl>(activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .views.lastOrNull { it.isAttachedToWindow && it.findViewById<View>(R.id.save_button_container) != null }

    private fun <T : Any> waitFor(find: () -> T?): T {
        var found: T? = null
        eventually("shown") { find().also { found = it } != null }
        return found!!
    }

    private fun voiceNotes(): List<File> = FileUtil.fileCache.getDirectory().listFiles().orEmpty().toList()

    /** The answer to the permission the screen asked for, as Android hands it to the activity. */
    private fun answerPermission(result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        settle(100)
    }

    /**
     * A touch on the record button, handed to the screen's touch listener for it. The screen sets that
     * listener only while voice notes are on, and they are off (isVoiceEnabled), so the button itself
     * has none to pass the touch to.
     */
    private fun touch(target: View, action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        fragment.onTouch(target, MotionEvent.obtain(now, now, action, x, 10f, 0))
        settle(50)
    }
}
