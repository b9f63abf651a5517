package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextWatcher
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.AudioRecorder
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.FileUtil
import com.zoho.livechat.android.utils.LiveChatPrefs
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.LogUtil
import extensions.isNotNull
import extensions.orZero
import extensions.removeView
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.ChatActionListener
import listeners.ChatBackListener
import listeners.ChatEventListener
import listeners.ChatScrollListener
import listeners.FileOpenListener
import listeners.ReplyListener
import resources.R
import session.ChatSession
import viewholders.ChatViewHolder

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    ChatActionListener, ChatEventListener, View.OnTouchListener, FileOpenListener,
    ChatScrollListener, ReplyListener, ChatBackListener {

    private lateinit var chatViewHolder: ChatViewHolder

    private var overlayView: View? = null
    private var layoutManager: LinearLayoutManager? = null
    private var chat: SalesIQChat? = null

    private var audioDuration: Long? = null
    private var attachmentHelper: AudioRecorder? = null
    private var attachmentUri: Uri? = null
    private var isRecording = false
    private var lastActivityTime: Long = 0
    private var messageCount = 0
    private var isChatLoaded: Boolean = false
    private var scrollHandler: ElapsedTimerHandler? = null

    companion object

    class MessageScrollData(val message: Message, val position: Int)

    // Remembers the latest scroll positions so the list can return to a reply after jumping to its original message
    class MessageScrollHistory {
        val history: MutableList<MessageScrollData> by lazy { mutableListOf<MessageScrollData>() }

        val maxSize: Int
            get() = 3

        /**
         * Holds at most 3 entries. A fourth push drops the oldest one at index 0.
         */
        fun push(data: MessageScrollData) {
            if (history.size >= maxSize) {
                history.removeAt(0)
            }
            history.add(data)
        }

        /**
         * Returns the newest entry first, or null when empty.
         */
        fun pop(): MessageScrollData? {
            if (history.isNotEmpty()) {
                return history.removeAt(history.size - 1)
            }
            return null
        }

        fun clear() {
            history.clear()
        }
    }

    fun startNewConversation(chat: SalesIQChat?, message: Message?, isNew: Boolean)  {
        // Any overlay is removed before the new conversation is set up.
        overlayView?.run { removeView(this) }
        overlayView = null
        lifecycleScope.launch {
            chatViewHolder.messageInput.setText("")
            if (chat.isNotNull()) {
                // The message is added only for a new chat.
                if (isNew && message != null) {
                    chatViewModel.addMessage(message)
                }
                val dept = DepartmentUtil.getDepartment(chat.deptid)
                var firstMessage = message ?: chatViewModel.getFirstMessage(null, chat.chid)
                // If the department is unavailable and a waiting time is set, a timer is shown
                // instead of opening the chat. The form is marked complete first.
                if (dept.isNotNull() && !dept.isAvailable && LiveChatUtil.getChatWaitingTime() > 0) {
                    LiveChatUtil.setFormContextCompleted()
                    showChatWaitingTimer(chat.chid)
                } else if (firstMessage.isNotNull()) {
                    // With no department, a known portal id shows the forward option. Otherwise,
                    // once the form configuration syncs, a single department opens the chat
                    // directly.
                    if (chat.deptid == null) {
                        if (LiveChatPrefs.getPortalId().isNotNull()) {
                            forwardVisibility(chat.isTriggeredChat)
                        } else if (LiveChatUtil.isFormEnabled()) {
                            LiveChatUtil.syncFormConfiguration {
                                if (LiveChatPrefs.getPortalId().isNotNull()) {
                                    val providedChat = getChat()
                                    if (LiveChatUtil.hasOnlySingleDepartment(
                                            providedChat?.convID,
                                            LiveChatPrefs.getPortalId()
                                        )
                                    ) {
                                        openConversation(chat)
                                    } else {
                                        forwardVisibility(chat.isTriggeredChat)
                                    }
                                }
                            }
                        }
                    } else {
                        val last = chatViewModel.getLastMessage(null, chat.chid)
                        // The conversation opens unless the last message failed. A null last
                        // message also opens it.
                        if (last?.status != Message.MessageStatus.Failure) {
                            LiveChatUtil.setFormContextCompleted()
                            openConversation(chat)
                        }
                    }
                }
            }
        }
    }

    override fun onRequestLog() {
        runCatching {
            lifecycleScope.launch(Dispatchers.IO) {
                if (getChat().isNotNull()) {
                    val chat = getChat()
                    if (chat != null && chat.status == 2) {
                        val logFiles: ArrayList<String> = LogUtil.getLogFiles()
                        // Log files are gathered on IO, but the upload is started from the main
                        // thread. This happens only when the chat status equals 2.
                        withContext(context = Dispatchers.Main.immediate) {
                            uploadLogs(logFiles)
                        }
                    }
                }
            }
        }.onFailure {
            LiveChatUtil.log(it)
        }
    }

    fun resetInputState() {
        lastActivityTime = System.currentTimeMillis()
        messageCount = 0
        isChatLoaded = true
        chatViewHolder.textInput.setText("")
        scrollHandler?.sendEmptyMessage(0)
    }

    override fun onReplyMessage(message: Message) {
        if (message.replyTo?.uniqueID != null) {
            val chatListY = chatViewHolder.chatList.let { list ->
                list.height - list.paddingBottom
            }
            val replyToViewY = layoutManager?.findViewByPosition(
                chatViewModel.getMessagePositionUID(message.uniqueID)
            )?.bottom.orZero()
            // The saved offset is the list's visible bottom minus the reply view's bottom. For
            // example, height 1000, bottom padding 40 and view bottom 700 give 260. If the view is
            // not laid out, its bottom counts as 0 and the offset becomes 960.
            scrollHistory.push(MessageScrollData(message, chatListY - replyToViewY))
            highlightMessage(message = message.replyTo)
        } else {
            LiveChatUtil.log("Replied message UID must be non-null")
        }
    }

    fun applyWindowInsets() {
        rootView?.run {
            // The insets listener is installed only while the keyboard is not visible.
            if (!isImeVisible) {
                ViewCompat.setOnApplyWindowInsetsListener(this) { view: View, insets: WindowInsetsCompat ->
                    onApplyWindowInsets(view, insets)
                }
            }
        }
    }

    fun startVoiceRecording() {
        isRecording = true
        resetInputState()
        audioDuration = ChatSession.generateId()
        val file = "Voice_note_${audioDuration}.mp3"
        val chatDirectory = FileUtil.fileCache.getDirectory()
        var audioFile = File(chatDirectory, file)
        // A failure to create the file is only logged. The recorder still receives the path.
        if (!audioFile.exists()) {
            try {
                audioFile.createNewFile()
            } catch (excp: IOException) {
                LiveChatUtil.log(excp)
            }
        }
        attachmentUri = Uri.fromFile(audioFile)
        // The URI is set before recording begins. The recorder is prepared and locked before it
        // starts.
        attachmentHelper = AudioRecorder.create(chatViewHolder.recordButton, activity)
        attachmentHelper?.setOutputPath(audioFile.absolutePath)
        attachmentHelper?.prepare()
        attachmentHelper?.setLocked(true)
        attachmentHelper?.start()
    }

    override fun openFile(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri = if (Build.VERSION.SDK_INT >= 24) {
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            activity?.run {
                FileProvider.getUriForFile(
                    this,
                    activity?.packageName + ".siqfileprovider",
                    file
                )
            }
        } else {
            Uri.fromFile(file)
        }

        val fileName = file.name
        var type: String? = MimeTypeMap.getSingleton().run {
            getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName))
        }.run {
            if (this == null) "*/*" else if (startsWith("text/")) "text/*" else this
        }
        intent.setDataAndType(uri, type)

        try {
            activity?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                activity,
                R.string.no_app_to_open_file,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun startChatWithConsent(chat: SalesIQChat?, message: Message?, isNew: Boolean) {
        if (LiveChatUtil.requireChatGDPRConsent()) {
            // When consent is required, the conversation starts only from the dialog's callback.
            showChatConsentDialog(message?.content) { _, _ ->
                startNewConversation(chat, message, isNew)
            }
        } else {
            startNewConversation(chat, message, isNew)
        }
    }
}
