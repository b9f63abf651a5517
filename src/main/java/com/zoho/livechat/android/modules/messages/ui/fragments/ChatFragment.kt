package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import attachments.AttachmentOptionsAdapter
import base.BaseFragment
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.ChatDatabase
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionDialogUtil
import com.zoho.livechat.android.utils.ThemeUtil
import com.zoho.livechat.android.utils.UploadHelper
import databinding.ChatLoaderBinding
import dialogs.DialogOptionsAdapter
import helpers.ChatUiHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import listeners.ChatActionListener
import listeners.ChatViewListener
import listeners.ChatWidgetListener
import listeners.FileClickListener
import listeners.MessageClickListener
import listeners.MessageLongClickListener
import messages.ChatManager
import messages.MessagesAdapter
import state.ChatState
import swipe.SwipeItemTouchHelper
import swipe.SwipeReplyCallback
import ui.ContextChecks
import ui.KeyboardUtil
import viewholders.ChatFooterViewHolder
import viewholders.ChatHeaderViewHolder
import viewholders.ChatInputViewHolder
import viewholders.ChatViewHolder

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessageClickListener, ChatActionListener,
    View.OnTouchListener, MessageLongClickListener, FileClickListener, ChatWidgetListener, ChatViewListener {

    class MessageScrollData(val message: Message, val position: Int)

    /**
     * Bounded stack of recent scroll targets. add pushes, pop returns the newest entry or null
     * when empty, and at most getMaxSize() entries are kept.
     */
    class MessageScrollHistory {
        private val messageScrollDataList by lazy { ArrayList<MessageScrollData>() }

        /**
         * With a max of 3, adding D to [A, B, C] gives [B, C, D].
         */
        fun add(messageScrollData: MessageScrollData) {
            // Keeps only the most recent entries, dropping the oldest
            if (getList().size >= getMaxSize()) {
                getList().removeAt(0)
            }
            getList().add(messageScrollData)
        }

        fun clear() {
            getList().clear()
        }

        fun getList(): MutableList<MessageScrollData> = messageScrollDataList

        fun getMaxSize(): Int = 3

        fun pop(): MessageScrollData? =
            if (getList().isNotEmpty()) getList().removeAt(getList().size - 1) else null
    }

    /**
     * Bound to the main looper, so refreshChat runs on the UI thread whichever thread posts. Every
     * message triggers a refresh, whatever its what or contents.
     */
    inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            refreshChat()
        }
    }

    private lateinit var chatViewHolder: ChatViewHolder
    private var customInputView: View? = null
    private var layoutManager: LinearLayoutManager? = null
    private var firstVisiblePosition: Int? = null
    private var messagesAdapter: MessagesAdapter? = null
    private var lastVisiblePosition: Int? = null
    private var salesIQChat: SalesIQChat? = null
    private var isKeyboardVisible: Boolean? = null
    private var navigationCallback: k.a_2? = null
    private var isChatOpened: Boolean? = null
    private var toolbar: Toolbar? = null
    private var mainHandler: Handler? = null
    private var delayHandler: Handler? = null
    private var chatStartTime: Long? = null
    private var inputViewHolder: ChatInputViewHolder? = null
    private var footerViewHolder: ChatFooterViewHolder? = null
    private var isMessagesLoaded = false
    private var headerViewHolder: ChatHeaderViewHolder? = null
    private var isViewRestored = false
    private var uploadHelper: UploadHelper? = null
    private var capturedFileUri: Uri? = null
    private var isScrolling = false
    private var selectedMessage: Message? = null
    private var unreadCount = 0
    private var pendingScrollPosition: Int? = null
    private var scrollOffset = 0
    private var recordingStartTime = 0L
    private var recordingSeconds = 0
    private var isRecording = false
    private var chatHandler: ChatHandler? = null
    private var moreOptionsDialog: AlertDialog? = null
    private var pendingMessage: String? = null
    private var pendingFileName: String? = null
    private var pendingFilePath: String? = null
    private var pendingMimeType: String? = null
    private var chatViewModel: ChatViewModel? = null
    private var isAttachmentPending = false
    private var chatId: String? = null
    private var visitorId: String? = null
    private var isTypingSent = false
    private var pollingJob: Job? = null
    private var editingMessage: Message? = null
    private var isBotTyping = false
    private var isEndChatShown = false
    private var isQueuePositionShown = false
    private var isFromNotification = false
    private var currentInputText: String = ""
    /**
     * 3600 seconds caps a recording at one hour.
     */
    private val maxRecordingSeconds = 3600
    private var isFirstScroll = true
    private var scrollListener = MessagesScrollListener()

    /**
     * Launchers are registered at construction, because registerForActivityResult must be called
     * before the fragment reaches STARTED.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            onPermissionResult(this, isGranted)
        }

    private val recordAudioPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            onRecordAudioPermissionResult(this, isGranted)
        }

    private val pendingMessageIds by lazy { HashSet<String>() }

    private val attachmentOptionsAdapter by lazy {
        AttachmentOptionsAdapter { option -> onAttachmentOptionSelected(option) }
    }

    private var filePickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            onFilePickerResult(this, result)
        }

    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { onGlobalLayoutChanged(this) }

    private val swipeItemTouchHelper by lazy {
        SwipeItemTouchHelper(SwipeReplyCallback(0, if (MobilistenUtil.isRtl()) 4 else 8) { message ->
            onMessageSwiped(message)
        })
    }

    /**
     * Lazy caches the first result, including null. If a() is null on first access, no animation
     * is ever loaded afterwards.
     */
    private val fadeInAnimation: Lazy<Animation?> = lazy {
        if (a() != null) AnimationUtils.loadAnimation(a(), R.anim.fade_in) else null
    }

    private val fadeOutAnimation: Lazy<Animation?> = lazy {
        if (a() != null) AnimationUtils.loadAnimation(a(), R.anim.fade_out) else null
    }

    /**
     * onReceive returns at once. The work runs in lifecycleScope and is cancelled when the
     * fragment's lifecycle is destroyed.
     */
    private val mobilistenBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            lifecycleScope.launch { handleMobilistenBroadcast(intent) }
        }
    }

    private val cameraLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            onCameraResult(this, result)
        }

    private val mediaPreviewLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            onMediaPreviewResult(this, result)
        }

    private val uploadingMessageIds by lazy { HashSet<String>() }
    private val typingHandler by lazy { Handler(Looper.getMainLooper()) }
    private val scrollHandler by lazy { Handler(Looper.getMainLooper()) }
    private var shouldScrollToBottom = true
    private val messageScrollHistory by lazy { MessageScrollHistory() }

    /**
     * First access inflates the loader and, as a side effect, adds it to the fragment's view. If
     * the view is still null, the layout is built but never attached. The container background
     * must be a GradientDrawable, or the cast throws.
     */
    private val loaderLayout by lazy {
        val binding = ChatLoaderBinding.inflate(layoutInflater, view as? ViewGroup, false)
        val fragment: Fragment = this
        val drawable = binding.loaderContainer.background as GradientDrawable
        drawable.setColor(ThemeUtil.getColorAttribute(fragment.a(), R.attr.chat_loader_background))
        binding.loaderContainer.background = drawable
        binding.root.setBackgroundColor(
            ResourcesCompat.getColor(fragment.resources, R.color.chat_background, fragment.a()?.theme)
        )
        val layout: ConstraintLayout = binding.root
        (view as? ViewGroup)?.addView(layout)
        layout
    }

    companion object {
        /**
         * Held in the companion, so it is shared by every ChatFragment instance and outlives any
         * single one.
         */
        var lastKnownScrollPosition: Int? = null

        @JvmStatic
        fun onRecordAudioPermissionResult(fragment: ChatFragment, isGranted: Boolean) {
            if (!isGranted) {
                if (fragment.shouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO")) {
                    MobilistenUtil.showToast(R.string.record_audio_permission_denied, 0)
                } else {
                    PermissionDialogUtil.showSettingsDialog(
                        fragment.c(),
                        305,
                        fragment.resources.getString(R.string.record_audio_permission_required)
                    )
                }
            }
        }

        @JvmStatic
        fun getMimeTypes(extensions: List<String>): Array<String> {
            val mimeTypes = ArrayList<String>()
            for (extension in extensions) {
                val mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                if (mimeTypeFromExtension != null) {
                    mimeTypes.add(mimeTypeFromExtension)
                }
            }
            return mimeTypes.toTypedArray()
        }

        @JvmStatic
        fun onMoreOptionSelected(dialogAdapter: DialogOptionsAdapter, fragment: ChatFragment, position: Int) {
            val option = dialogAdapter.getOption(position)
            if (option.id == R.id.end_chat) {
                // The flag is global and set before endChat is called, so a second tap while the
                // request is pending shows the already-requested message instead of ending twice.
                if (ChatState.isEndChatRequested) {
                    ChatUiHelper.onEndChatAlreadyRequested()
                } else {
                    ChatState.isEndChatRequested = true
                    ChatManager.endChat(fragment.salesIQChat?.chid)
                    // endChat has already been sent at this point. Only closing the view and
                    // notifying the listener depend on the context still being active.
                    if (ContextChecks.isActive(fragment.c())) {
                        ChatUiHelper.closeChatView(fragment.A2())
                        LiveChatUtil.triggerChatListener("CHATVIEW_CLOSE", fragment.salesIQChat)
                    }
                }
            } else if (option.id == R.id.feedback) {
                fragment.showFeedbackView()
            } else if (option.id == R.id.chat_transcript) {
                fragment.sendChatTranscript()
            }
            fragment.moreOptionsDialog?.dismiss()
        }

        @JvmStatic
        fun onStartChatConfirmed(fragment: ChatFragment, enteredMessage: String, dialog: DialogInterface?, which: Int) {
            KeyboardUtil.hideKeyboard(fragment.customInputView)
            fragment.resetChatState()
            fragment.startChatWithMessage(enteredMessage)
        }

        @JvmStatic
        fun onBrandingClick(view: View?) {
            LiveChatUtil.openUrl("https://sdk-vendor.example/")
        }

        @JvmStatic
        fun onMessagesLayoutReady(fragment: ChatFragment) {
            // The recycler's measured width is pushed to the adapter first, then every row is
            // rebound so it can lay out with that width.
            MessagesAdapter.setRecyclerViewWidth(fragment.chatViewHolder.messagesRecyclerView.measuredWidth)
            fragment.messagesAdapter?.notifyDataSetChanged()
        }

        @JvmStatic
        fun onDepartmentSelected(
            deptListView: ListView,
            fragment: ChatFragment,
            isRetry: Boolean,
            respondedMessage: Message.RespondedMessage?,
            dialog: AlertDialog?,
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // The list must hold Department items, or this cast throws.
            val department = deptListView.getItemAtPosition(position) as Department
            fragment.salesIQChat?.setDeptid(department.id)
            fragment.salesIQChat?.setDepartmentName(department.name)
            // Sync runs on a first attempt, or on a retry whose chat has status 6. Status 6 is
            // rewritten to 5 before syncing. The chat is initiated with the chosen department
            // either way.
            if (!isRetry || fragment.salesIQChat?.status == 6) {
                if (fragment.salesIQChat?.status == 6) {
                    fragment.salesIQChat?.status = 5
                }
                ChatDatabase.syncConversation(fragment.salesIQChat)
            }
            val chat = fragment.salesIQChat
            fragment.initiateChat(
                chat,
                chat?.question,
                LiveChatUtil.getChatConsentConfig(),
                department.isAvailable,
                respondedMessage
            )
            dialog?.dismiss()
        }

        @JvmStatic
        fun onPermissionDialogDismissed(fragment: ChatFragment, dialog: DialogInterface?) {
            // A dismissed permission dialog is replayed through onActivityResult with request 302
            // and result code 0 (Activity.RESULT_CANCELED), so it takes the cancelled path.
            fragment.onActivityResult(302, 0, null)
        }

        @JvmStatic
        fun onBrandingLogoClick(view: View?) {
            LiveChatUtil.openUrl("https://sdk-vendor.example/")
        }

        @JvmStatic
        fun onInputFocusChanged(fragment: ChatFragment, view: View?, hasFocus: Boolean) {
            // Scrolling needs a layout manager, so focus before the list is set up does nothing.
            if (hasFocus && fragment.layoutManager != null) {
                fragment.scrollToBottom()
            }
        }

        @JvmStatic
        fun onDepartmentDialogDismissed(fragment: ChatFragment, dialog: DialogInterface?) {
            // The question is restored only into the built-in EditText. With a custom input view,
            // the text is left alone.
            if (fragment.customInputView == null) {
                val msgEditText: EditText = fragment.chatViewHolder.msgEditText
                fragment.setInputText(msgEditText, fragment.salesIQChat?.question)
            }
            // Any status other than 5 or 6 drops the conversation: its row is deleted and the chat
            // reference cleared. The early return skips clearing the question, since no chat is
            // left to hold it.
            if (fragment.salesIQChat?.status != 6 && fragment.salesIQChat?.status != 5) {
                fragment.updateInputState(false)
                val contentResolver = fragment.c()?.contentResolver
                if (contentResolver != null) {
                    ChatDatabase.delete(
                        contentResolver,
                        ChatContract.Conversations.CONTENT_URI,
                        "CHATID=?",
                        arrayOf(fragment.salesIQChat?.chid)
                    )
                }
                fragment.salesIQChat = null
                return
            }
            // Reached only for status 5 or 6. The chat is kept, and its question is emptied so it
            // is not restored again.
            fragment.salesIQChat?.question = ""
        }

        @JvmStatic
        fun onMessagesContainerClick(fragment: ChatFragment, view: View?) {
            if (fragment.layoutManager != null) {
                fragment.scrollToBottom()
            }
        }

        @JvmStatic
        fun onRestoreMessageClick(fragment: ChatFragment, text: String?, dialog: DialogInterface, which: Int) {
            if (fragment.customInputView == null) {
                val msgEditText: EditText = fragment.chatViewHolder.msgEditText
                fragment.setInputText(msgEditText, text)
            }
            dialog.dismiss()
        }
    }
}
