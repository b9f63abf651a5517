package com.zoho.livechat.android.modules.messages.ui.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import chatview.ChatViewHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.AudioPlayerUtil
import com.zoho.livechat.android.utils.ContextUtil
import com.zoho.livechat.android.utils.FileUtil
import com.zoho.livechat.android.utils.LiveChatPrefs
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionUtil
import com.zoho.livechat.android.utils.SwipeHelper
import config.ChatConfig
import config.ChatSession
import connection.ConnectionManager
import extensions.ObjectUtil
import extensions.getThemeColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.ChatStatusListener
import listeners.ChatTimerListener
import listeners.ConversationListener
import listeners.MediaActionListener
import listeners.MessageActionListener
import listeners.MessageClickListener
import java.io.File
import kotlin.math.abs

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessageActionListener,
    ChatTimerListener, View.OnTouchListener, MessageClickListener, ConversationListener, MediaActionListener, ChatStatusListener {

    private lateinit var chatViewHolder: ChatViewHolder

    private var layoutManager: LinearLayoutManager? = null

    private var lastLineCount: Int? = null
    private var lastState: Int? = null

    private var chat: SalesIQChat? = null
    private var handler: Handler? = null
    private var audioDuration: Long? = null
    private var chatListener: CountDownTimer? = null
    private var holdTimer: CountDownTimer? = null
    private var countdownTimer: CountDownTimer? = null
    private var attachmentHelper: SwipeHelper? = null
    private var attachmentUri: Uri? = null
    private var isRecording = false
    private var firstVisible = 0
    private var lastVisible = 0

    private var isChatLoaded = false
    private var conversationId: String? = null

    private var draftText = ""

    private lateinit var permissionLauncher: ActivityResultLauncher<String>
    private lateinit var audioPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private lateinit var deferredValue: Lazy<Any?>

    companion object

    class MessageScrollData(val message: Message, val position: Int)

    /**
     * Keeps only the last maxSize (3) scroll positions. Pushing a fourth entry drops the oldest,
     * so pushes A, B, C, D leave B, C, D.
     */
    class MessageScrollHistory {
        /**
         * The list is created on first access through items.
         */
        private val history = lazy { mutableListOf<MessageScrollData>() }
        val maxSize: Int get() = 3

        fun push(item: MessageScrollData) {
            if (items.size >= maxSize) {
                items.removeAt(0) // Remove the oldest item
            }
            items.add(item)
        }

        fun clear() {
            items.clear()
        }

        /**
         * Returns the most recent entry first. Returns null instead of throwing when the history
         * is empty.
         */
        fun pop(): MessageScrollData? {
            return if (items.isNotEmpty()) {
                items.removeAt(items.size - 1)
            } else {
                null
            }
        }

        val items: MutableList<MessageScrollData> get() = history.value
    }

    fun clearPendingId() {
        conversationId = null
    }

    override fun onPause() {
        super.onPause()
        LiveChatUtil.hideKeyboard(chatViewHolder.messageInput())
        chatViewHolder.messageInput().clearFocus()
        // Hides the chat while the fragment is off screen, and cancels every running timer so none
        // ticks against a paused view.
        ChatConfig.updateChatVisibility(false, "temp_chid")
        countdownTimer?.cancel()
        chatListener?.cancel()
        holdTimer?.cancel()
        persistDraft()
        AudioPlayerUtil.stop()
    }

    override fun onResume() {
        super.onResume()
        doOnResume()
    }

    fun resetSwipeState() {
        updateSendButtonState(false)
        chatViewHolder.slidingContainer().x = 0f
        chatViewHolder.slidingContainer().alpha = 1f
        chatViewHolder.recordingLayout().visibility = View.GONE
        chatViewHolder.inputActions().visibility = View.VISIBLE
        // A zero duration makes the scale reset take effect at once instead of animating back.
        chatViewHolder.sendIcon().animate().scaleX(1f).setDuration(0L).start()
        chatViewHolder.sendIcon().animate().scaleY(1f).setDuration(0L).start()
    }

    fun takePicture() {
        lifecycleScope.launch(Dispatchers.IO) {
            kotlin.runCatching {
                val file = FileUtil.getFileFromDisk("photo_${ChatSession.getCurrentTime()}.jpg")
                // An earlier file with the same name is removed, so the camera always writes into
                // a fresh, empty file.
                if (file.exists()) file.delete()
                file.createNewFile()
                val photoURI = if (Build.VERSION.SDK_INT >= 24) activity?.let {
                    FileProvider.getUriForFile(it, "${activity?.packageName}.siqfileprovider", file)
                } else Uri.fromFile(file)
                LiveChatPrefs.cameraImageUri = photoURI
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // Lets the camera app read the content URI it is given as EXTRA_OUTPUT.
                takePictureIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                getLocationLauncher(this@ChatFragment).launch(takePictureIntent)
            }.onFailure { e ->
                LiveChatUtil.log(e)
                if (e is SecurityException) {
                    if (ObjectUtil.isNotNull(context)) {
                        // Runtime permissions exist only from API 23. On older devices a
                        // SecurityException cannot be resolved by asking, so nothing is requested.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            if (ContextCompat.checkSelfPermission(
                                    requireContext(), Manifest.permission.CAMERA
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                requestCameraPermission(this@ChatFragment)
                            }
                        }
                    }
                } else MobilistenUtil.showToast(R.string.mobilisten_camera_failure, 0)
            }
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        updateSendButtonState(false)
        if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) ChatSession.reconnect()
        else {
            if (ObjectUtil.isNotNull(chat)) {
                // Removing before sending keeps at most one message 0 queued on the handler. It
                // only fires while the stored draft is empty.
                if (chat?.status == 2 && draftText.isEmpty() && ObjectUtil.isNotNull(handler)) {
                    handler?.removeMessages(0)
                    handler?.sendEmptyMessage(0)
                }
            }
        }
        val lineCount = chatViewHolder.messageInput().lineCount
        // The list follows a growing or shrinking input only if it was showing the latest item
        // (position 0) at the previous text change.
        if (lastLineCount == null || lineCount != lastLineCount) {
            if (lastState == 0)
                scrollToLatest()
        }
        lastLineCount = lineCount
        lastState = getFirstVisiblePosition()
    }

    override fun onTick(seconds: Int) {
        if (chat != null && chat?.timerEndTime != 0L) {
            val lastFirstVisiblePosition = getFirstVisiblePosition()
            // Worked out before the layout is made visible, so the list scrolls only when the
            // countdown first appears and the user is already at the latest item.
            val shouldScroll = lastFirstVisiblePosition == 0 && chatViewHolder.countdownLayout().visibility != View.VISIBLE

            chatViewHolder.countdownLayout().visibility = View.VISIBLE
            val string = resources.getString(R.string.countdown_timer_text)
            // Text before the placeholder is unchanged by formatting, so this index also marks
            // where the seconds start in conv. The span colours the seconds and everything after
            // them.
            val start = string.indexOf("%1\$s")
            val conv = String.format(string, seconds.toString())

            val sp = SpannableString(conv)
            val color = getThemeColor(
                chatViewHolder.rootView().context,
                R.attr.countdown_timer_highlight_color
            )
            sp.setSpan(ForegroundColorSpan(color), start, sp.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            chatViewHolder.countdownText().text = sp

            if (shouldScroll) {
                scrollToLatest()
            }
        }
    }

    override fun startChatResumeTimer(start: Long) {}

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Gestures are consumed only while the input is blank. With text present, returning false
        // leaves the touch to other handlers.
        if (isInputBlank()) {
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    if (ObjectUtil.isNotNull(attachmentHelper)) {
                        if (event.rawX - event.rawX.toInt() > 0.5) {
                            attachmentHelper?.setSwipeEnabled(false)
                        } else {
                            attachmentHelper?.setSwipeEnabled(true)
                        }
                    }
                    // The distance slid from the touch-down point. Its sign shows the direction,
                    // and the cancelling direction flips for RTL layouts.
                    val diff = (firstVisible - event.rawX).toInt()
                    val isRtl = MobilistenUtil.isRtl()
                    if (isRtl && diff < 0 || !isRtl && diff > 0) {
                        chatViewHolder.slidingContainer().x = -diff.toFloat()
                        // The fade runs from 1 down to 0 over a quarter of the screen width. With
                        // lastVisible 270 (a 1080 px screen), sliding 135 px gives alpha 0.5, and
                        // 270 px gives 0.
                        val value = (lastVisible - abs(diff)).toFloat() / lastVisible.toFloat()
                        // Sliding past the threshold (or an ended chat) cancels the recording
                        if (value <= 0 || ObjectUtil.isNotNull(chat) && chat?.status == 4) {
                            if (isRecording) {
                                try {
                                    if (ObjectUtil.isNotNull(context)) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            (context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(
                                                VibrationEffect.createOneShot(150, 10)
                                            )
                                        } else {
                                            (context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(
                                                150
                                            )
                                        }
                                    }
                                } catch (e: Exception) {
                                    LiveChatUtil.log(e)
                                }
                                stopVoiceRecording()
                                releaseRecordingState()
                                // The synthetic ACTION_UP ends the gesture through the up/cancel
                                // branch, which resets the swipe UI.
                                val upEvent = MotionEvent.obtain(
                                    SystemClock.uptimeMillis(),
                                    SystemClock.uptimeMillis() + 100,
                                    MotionEvent.ACTION_UP,
                                    0f, 0f, 0
                                )
                                chatViewHolder.recordTouchTarget().dispatchTouchEvent(upEvent)
                            }
                        } else {
                            chatViewHolder.slidingContainer().alpha = value
                        }
                    } else {
                        chatViewHolder.slidingContainer().x = 0f
                        chatViewHolder.slidingContainer().alpha = 1f
                    }
                }

                MotionEvent.ACTION_DOWN -> {
                    if (ObjectUtil.isNotNull(context)) {
                        val permission = Manifest.permission.RECORD_AUDIO
                        // Without the audio permission, the touch is consumed and recording never
                        // starts. The user first sees either the rationale dialog or the system
                        // request.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                            ContextCompat.checkSelfPermission(
                                requireContext(),
                                permission
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            if (PermissionUtil.shouldShowRationale(permission)) {
                                PermissionUtil.showPermissionDialog(
                                    context,
                                    305,
                                    resources.getString(R.string.audio_permission_rationale)
                                ).setOnDismissListener { di: DialogInterface -> onDialogCancelled(this, di) }
                            } else {
                                audioPermissionLauncher.launch(permission)
                            }
                            return true
                        }
                    }
                    chatViewHolder.recordingLayout().visibility = View.VISIBLE
                    chatViewHolder.micIcon().setColorFilter(
                        ContextUtil.getAttributeColor(
                            chatViewHolder.micIcon().context,
                            R.attr.recording_mic_tint
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                    // INVISIBLE rather than GONE keeps the space of the input actions, so the bar
                    // layout does not shift during recording.
                    chatViewHolder.inputActions().visibility = View.INVISIBLE
                    firstVisible = event.rawX.toInt()
                    // The slide distance at which the recording is cancelled.
                    lastVisible = ChatConfig.getScreenWidth() / 4
                    startVoiceRecording()
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Read before stopVoiceRecording, so the decision reflects whether this
                    // gesture was actually recording.
                    val wasRecording = isRecording
                    stopVoiceRecording()
                    if (wasRecording && getPageNumber() >= 1) {
                        if (ObjectUtil.isNotNull(chat)) {
                            // A recording made while the chat has status 4 is discarded rather
                            // than sent.
                            if (chat?.status == 4) {
                                resetSwipeState()
                                releaseRecordingState()
                                return true
                            }
                        }
                        val tempFile = if (ObjectUtil.isNotNull(attachmentUri?.path)) {
                            val recordedFile = attachmentUri?.path?.let { File(it) }
                            MediaScannerConnection.scanFile(
                                context, arrayOf(
                                    recordedFile?.absolutePath
                                ), null
                            ) { str, uri -> onUriReceived(str, uri) }
                            recordedFile
                        } else {
                            null
                        }
                        val mimeType = MobilistenUtil.FileType.getMimeType(attachmentUri)
                        val fileName = FileUtil.getFileNameFromUri(attachmentUri)
                        // The display name drops everything from the last underscore. "rec_42"
                        // becomes "rec.mp3", and a name without an underscore keeps its full text.
                        val _index = fileName.lastIndexOf("_")
                        val end = if (_index < 0) fileName.length else {
                            _index
                        }
                        val name = "${fileName.substring(0, end)}.mp3"
                        try {
                            val file = tempFile?.let { File("${it.parentFile?.absolutePath}/$fileName") }
                            file?.createNewFile()
                            if (ObjectUtil.isNotNull(file) && tempFile != null && tempFile.exists()) tempFile.renameTo(file)
                            // With no recorded file, the size passed is 0.
                            saveSharedFile(null, file, mimeType, file?.length() ?: 0L, name, audioDuration, true)
                        } catch (e: Exception) {
                            LiveChatUtil.log(e)
                        }
                    }
                    releaseRecordingState()
                    resetSwipeState()
                }
            }
            return true
        }
        return false
    }
}
