package com.zoho.livechat.android.modules.messages.ui.fragments

import adapters.MessageAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import com.zoho.livechat.android.utils.CustomTypefaceSpan
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtil
import connection.ConnectionManager
import extensions.DimensionUtil
import extensions.DrawableUtil
import extensions.FileUtil
import extensions.ObjectUtil
import fragments.BaseFragment
import fragments.ChatDetailsFragment
import images.ImageLoader
import listeners.AttachmentListener
import listeners.BotCardListener
import listeners.ChatActionListener
import listeners.ChatInfoListener
import listeners.ConversationListener
import listeners.MessageActionListener
import resources.Attrs
import resources.Drawables
import resources.Ids
import resources.Layouts
import resources.Strings
import sdk.ChatSession
import sdk.DeviceConfig
import tasks.PostQuestionThread
import text.TextFormatter
import views.ChatViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import java.io.File
import java.io.InputStream

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, ChatActionListener, AttachmentListener,
    View.OnTouchListener, MessageActionListener, BotCardListener, ConversationListener, ChatInfoListener {
    lateinit var chatViewHolder: ChatViewHolder
    var adapter: MessageAdapter? = null
    var chat: SalesIQChat? = null
    var messageCount = 0
    var isChatLoaded = false
    var chatId: String? = null
    var conversationId: String? = null
    var isMenuOpen = false
    var isChatClosed = false
    var draftText = ""

    val permissionLauncher: ActivityResultLauncher<String>
    var attachmentLauncher2: ActivityResultLauncher<Intent>? = null

    val layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    val chatBroadcastReceiver: BroadcastReceiver

    companion object

    /**
     * The lookup runs off the main thread. A null trigger id falls back to the temporary trigger
     * chat id, and the rest only runs when a chat is found.
     */
    suspend fun loadTriggeredChat(triggerChatId: String?) {
        withContext(Dispatchers.IO) {
            chat = LiveChatUtil.getChat(triggerChatId ?: "trigger_temp_chid")
        }
        if (ObjectUtil.isNotNull(chat)) {
            adapter?.updateChat(chat)
            conversationId = chat?.convID
            chatId = chat?.chid
            // The raw trigger id, possibly null, goes first and the id with its fallback goes
            // second.
            getChatViewModel().setAndRefreshCurrentConversationData(
                triggerChatId,
                triggerChatId ?: "trigger_temp_chid"
            )
            doOnResume()
        }
    }

    fun shareConfirmation(fileName: String?, mimeType: String?, stream: InputStream, fileSize: Long) {
        lifecycleScope.launch {
            runCatching {
                val view: View = layoutInflater.inflate(Layouts.sharePreview, null)

                val previewImage = view.findViewById<ZoomableImageView>(Ids.previewImage)
                val closeButton: ImageView = view.findViewById(Ids.closeButton)
                val layCaptureBack: FrameLayout = view.findViewById(Ids.saveButtonContainer)
                val layCaptureBackParam = layCaptureBack.layoutParams as ConstraintLayout.LayoutParams
                // 16dp is added on top of the bottom inset so the save button sits clear of the
                // system navigation area.
                layCaptureBackParam.bottomMargin = DimensionUtil.toPx(16) + DeviceConfig.getBottomInset()
                layCaptureBack.layoutParams = layCaptureBackParam
                val layCaptureParam = previewImage.layoutParams as ConstraintLayout.LayoutParams
                layCaptureParam.bottomMargin = DeviceConfig.getBottomInset()
                previewImage.layoutParams = layCaptureParam

                layCaptureBack.background = ThemeUtil.createBackground(
                    1,
                    ThemeUtil.getColorAttribute(layCaptureBack.context, Attrs.saveButtonBackground)
                )

                val imgSave: ImageView = view.findViewById(Ids.saveButtonIcon)
                imgSave.setImageDrawable(LiveChatUtil.changeDrawableColor(layCaptureBack.context, Drawables.saveIcon, -1))

                val textView = view.findViewById<TextView>(Ids.captionText)
                var textFont = DeviceConfig.getRegularFont()
                var typefaceSpan = CustomTypefaceSpan(textFont)
                var spannableString = SpannableString(textView.context.getString(Strings.shareCaption))
                spannableString.setSpan(typefaceSpan, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                textView.text = spannableString

                // These holders are shared between the IO copy and the save click listener, which
                // reassigns both the file and the time.
                val file = Ref.ObjectRef<File?>()
                val saveTime = Ref.LongRef()
                saveTime.element = ChatSession.currentTime()

                textFont = DeviceConfig.getRegularFont()
                typefaceSpan = CustomTypefaceSpan(textFont)

                // A null MIME type counts as neither image nor video, so the share falls into the
                // generic file branch with an icon preview.
                val isImage = mimeType?.contains("image") == true
                val isVideo = mimeType?.contains("video") == true

                if (!isImage && !isVideo) {
                    spannableString = SpannableString(textView.context.getString(Strings.shareFileText))
                    spannableString.setSpan(typefaceSpan, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    textView.text = spannableString
                    previewImage.setZoomable(true)
                    previewImage.setImageDrawable(
                        DrawableUtil.getTintedDrawable(requireContext(), Drawables.fileIcon, Color.parseColor("#333333"))
                    )
                } else {
                    spannableString = SpannableString(textView.context.getString(Strings.shareMediaText))
                    spannableString.setSpan(typefaceSpan, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    textView.text = spannableString
                    // Media is copied on the IO dispatcher into a temp file named from the
                    // timestamp prefix, random digits, then "_" and the file name, e.g.
                    // "1700000000000" + digits + "_a.png". The timestamp leads the name so the
                    // save handler can swap it later.
                    withContext(Dispatchers.IO) {
                        // Copies the shared content into a time-stamped file that the preview can show
                        val previewFile = File.createTempFile(saveTime.element.toString(), "_" + fileName.orEmpty())
                        previewFile.outputStream().use { stream.copyTo(it) }
                        file.element = previewFile
                    }
                    ImageLoader.loadImage(previewImage, file.element?.absolutePath)
                    previewImage.setZoomable(true)
                }

                val params = WindowManager.LayoutParams()
                params.height = DeviceConfig.getDisplayHeight()
                params.width = DeviceConfig.getDisplayWidth()
                // The overlay covers the full display. NOT_FOCUSABLE keeps key input with the
                // activity, and NOT_TOUCH_MODAL passes touches outside the overlay to the windows
                // behind.
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION
                params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                // With no activity or window manager, no overlay is added and the close and save
                // handlers remove nothing.
                val windowManager = activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                windowManager?.addView(view, params)
                closeButton.setOnClickListener {
                    windowManager?.removeViewImmediate(view)
                }
                layCaptureBack.setOnClickListener {
                    // The saved file gets a fresh timestamp in place of the preview's one
                    var origFileName: String
                    // Replacing the first timestamp text in the name gives the saved file the new
                    // time. Non-media shares have no file, so the name stays empty and the rename
                    // below is skipped.
                    if (file.element != null && file.element?.name != null) {
                        val timeAdded = saveTime.element.toString()
                        saveTime.element = ChatSession.currentTime()
                        origFileName =
                            file.element?.name!!.replace(timeAdded, saveTime.element.toString())
                    } else {
                        origFileName = ""
                    }
                    // The file reference moves to the new path only when the rename succeeds.
                    // Otherwise saving targets the preview file under its old name.
                    if (file.element != null && FileUtil.rename(file.element!!, origFileName)) {
                        file.element =
                            File(file.element!!.parent, origFileName)
                    }
                    // The overlay is removed before saving starts, so a save failure is only
                    // logged and the preview is already gone.
                    windowManager?.removeViewImmediate(view)
                    runCatching {
                        saveSharedFile(
                            stream = stream,
                            file = file.element,
                            mimeType = mimeType,
                            fileSize = fileSize,
                            fileName = fileName,
                            time = saveTime.element
                        )
                    }.exceptionOrNull()?.let {
                        LiveChatUtil.log(it)
                    }
                }
            }.exceptionOrNull()?.let {
                LiveChatUtil.log(it)
            }
        }
    }

    override fun openBotCardImage(message: Message, positionOfCarouseal: Int) {
        runCatching {
            LiveChatUtil.hideKeyboard(chatViewHolder.getInputView())
            with(Intent(context, ViewBotCardImageActivity::class.java)) {
                putExtra("IMAGEDNAME", TextFormatter.getInstance().format(message.displayName).toString())
                putExtra("IMAGETIME", message.serverTime)
                putExtra("IMAGEID", message.id)

                // An index outside the carousel elements throws. runCatching catches it, so it is
                // logged and no activity starts.
                val carouse = message.meta?.displayCard?.elements?.get(positionOfCarouseal)
                putExtra("IMAGEURI", carouse?.image)
                putExtra("position", positionOfCarouseal)
                putExtra("id", carouse?.id)
                startActivity(this)
            }
        }.exceptionOrNull()?.let {
            LiveChatUtil.log(it)
        }
    }

    /**
     * A question is posted only when both the chat and its department id are present.
     */
    fun sendProactiveQuestion(c: SalesIQChat?) {
        if (c != null) {
            if (c.deptid != null) {
                val questionTimeStr =
                    DeviceConfig.getPreferences()?.getString("proactive_question_time", "")
                val questionPosted = PostQuestionThread(
                    c.question,
                    questionTimeStr,
                    c.chid,
                    c.convID
                )
                if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED) {
                    questionPosted.start()
                } else {
                    // Not connected yet: the question is queued until the connection is up
                    ChatSession.connect()
                    ChatSession.queueTask(questionPosted)
                }
            }
        }
    }

    /**
     * The copy runs on the IO dispatcher. A null target file writes nothing.
     */
    fun saveSharedFile(stream: InputStream, file: File?, mimeType: String?, fileSize: Long, fileName: String?, time: Long?, forward: Boolean = false) {
        lifecycleScope.launch(Dispatchers.IO) {
            // Writes the shared content into the target file
            file?.let { target ->
                target.outputStream().use { stream.copyTo(it) }
            }
        }
    }

    override fun replaceWithDetailsFragment() {
        val detailsFragment: Fragment = ChatDetailsFragment()
        val args = Bundle()
        args.putString("chid", chat?.chid)
        detailsFragment.arguments = args
        // The fragment is added rather than replaced, so the chat stays underneath and Back pops
        // the details screen. Without an activity nothing happens.
        activity?.run {
            supportFragmentManager.beginTransaction()
                .add(Ids.fragmentContainer, detailsFragment, ChatDetailsFragment::class.java.name)
                .addToBackStack(ChatDetailsFragment::class.java.name)
                .commit()
        }
    }

    fun getPageNumber(): Int {
        // Integer division means 25 messages give page 2, and fewer than 10 give page 0.
        return messageCount / 10
    }

    class MessageScrollData(val message: Message, val position: Int)

    // Keeps only the latest scroll positions, dropping the oldest one when full
    class MessageScrollHistory {
        val items: MutableList<MessageScrollData> by lazy { ArrayList<MessageScrollData>() }

        fun push(messageScrollData: MessageScrollData) {
            // maxSize is 3, so pushing a fourth entry first drops the oldest one at index 0.
            if (items.size >= maxSize) {
                items.removeAt(0)
            }
            items.add(messageScrollData)
        }

        fun clear2() {
            items.clear()
        }

        val maxSize: Int
            get() = 3

        fun pop(): MessageScrollData? {
            // The most recently pushed entry is returned first. An empty history gives null.
            return takeIf { items.isNotEmpty() }?.let { items.removeAt(items.size - 1) }
        }
    }

    /**
     * Bound to the main looper, so refreshMessages always runs on the UI thread, whatever thread
     * sends the message. Every message triggers a refresh, whatever its content.
     */
    inner class MainThreadHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            refreshMessages()
        }
    }
}
