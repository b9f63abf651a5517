package com.zoho.livechat.android.modules.messages.ui.fragments

import actions.MessageAction
import actions.MessageActionHost
import adapters.AttachmentAdapter
import adapters.DepartmentAdapter
import adapters.MessageAdapter
import display.DisplayUtil as DisplayUtils
import android.Manifest
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Base64
import android.util.Patterns
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.action.MessageActionType
import async.CoroutineScopes
import attachments.AttachmentOptionsAdapter
import base.BaseFragment
import chat.ChatListener
import chatview.ChatCountDownTimer
import chatview.QueueTimer
import chatview.WaitingCountdownTimer
import checks.isNotNullOrEmpty
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.AttenderDetails
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.modules.messages.domain.entities.toPreviewText;
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.ChatDatabase
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.provider.ConversationProviderUtil
import com.zoho.livechat.android.provider.ConversationsProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ProviderUtil
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import com.zoho.livechat.android.utils.AudioPlayerUtil
import com.zoho.livechat.android.utils.AudioRecorder
import com.zoho.livechat.android.utils.ColorUtil
import com.zoho.livechat.android.utils.ContextUtil
import com.zoho.livechat.android.utils.CustomTypefaceSpan
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.FileUtil
import com.zoho.livechat.android.utils.LiveChatPrefs
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.LogUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionDialogUtil
import com.zoho.livechat.android.utils.PermissionUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.ThemeUtil
import com.zoho.livechat.android.utils.UploadHelper
import com.zoho.salesiqembed.ZohoSalesIQ
import com.zoho.salesiqembed.android.tracking.UTSUtil
import common.DateUtil
import common.FileSizeUtil
import common.NameUtil
import common.ServerTime
import common.ViewUtil
import config.ChatConfig
import configs.ConversationMeta
import connection.ConnectionManager
import connectivity.ConnectionWaiter
import core.Chat
import core.ChatPreferences
import core.ChatStateUtil
import core.SdkState
import databinding.ChatLoaderBinding
import dialogs.AlertDialogUtil
import dialogs.DialogOptionsAdapter
import dialogs.DialogOption
import display.DisplayUtil
import enums.ExtrasType
import errors.ChatErrorCode
import errors.ErrorCode
import extensions.DimensionUtil
import extensions.DrawableUtil
import extensions.GsonUtil
import extensions.JsonUtil
import extensions.ObjectUtil
import extensions.StringUtil
import extensions.getThemeColor
import extensions.hide
import extensions.isNotNull
import extensions.isNotNullAndNotEmpty
import extensions.isNull
import extensions.isValid
import extensions.makeGone
import extensions.makeVisible
import extensions.orZero
import extensions.removeView
import extensions.transferData
import factories.MessageFactory
import flags.ScreenshotConfig
import fonts.FontUtil
import formatting.MessageFormatter
import fragments.ChatDetailsFragment
import sync.SyncMessagesTranscript
import handlers.ChatActionHandler
import helpers.ChatUiHelper
import helpers.CommonUtil
import holders.ChatViewHolder
import actions.MessageActionEvent.MessageActionArgs
import imageloading.ImageLoader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import extensions.isNotNullAndNotEmpty as isNotNullAndEmpty
import extensions.orZero as orDefault
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.AdapterEventListener
import listeners.AttachmentActionListener
import listeners.AttachmentListener
import listeners.BackPressListener
import listeners.BotCardListener
import listeners.ChatActionListener
import listeners.ChatAttachmentListener
import listeners.ChatBackListener
import listeners.ChatBannerListener
import listeners.ChatEventListener
import listeners.ChatFormListener
import listeners.ChatInfoListener
import listeners.ChatInputListener
import listeners.ChatInteractionListener
import listeners.ChatItemListener
import listeners.ChatMediaListener
import listeners.ChatMenuListener
import listeners.ChatMessageListener
import listeners.ChatOptionsListener
import listeners.ChatScrollListener
import listeners.ChatSessionListener
import listeners.ChatStateListener
import listeners.ChatStatusListener
import listeners.ChatTimerListener
import listeners.ChatTransferListener
import listeners.ChatViewListener
import listeners.ChatWidgetListener
import listeners.ConsentListener
import listeners.ConversationActionListener
import listeners.ConversationListener
import listeners.DepartmentSelectionListener
import listeners.FeedbackFormListener
import listeners.FileClickListener
import listeners.FileOpenListener
import listeners.FileTransferListener
import listeners.FormListener
import listeners.KeyboardListener
import listeners.MediaActionListener
import listeners.MessageActionCallback
import listeners.MessageActionListener
import listeners.MessageActionsListener
import listeners.MessageClickListener
import listeners.MessageEventListener
import listeners.MessageFormListener
import listeners.MessageInteractionListener
import listeners.MessageItemListener
import listeners.MessageListener
import listeners.MessageLongClickListener
import listeners.MessageRetryListener
import listeners.MessageSelectionListener
import listeners.MessageSuggestionsListener
import listeners.QueueTimerListener
import listeners.ReplyListener
import listeners.SalesIQActionObserver
import listeners.SalesIQCannedResponseObserver
import listeners.SalesIQChatObserver
import listeners.SalesIQInputHandler
import listeners.ScrollEventListener
import listeners.TaskResultListener
import listeners.TimerListener
import listeners.VisitorListener
import listeners.WaitingCountdownListener
import listeners.WidgetListener
import logging.DebugInfo
import media.PendingImageHolder
import messages.ChatManager
import messages.MessagesAdapter
import model.VisitorDetailType
import options.AttachmentOption
import requests.StartChatRequest
import requests.WaitingTimeEndedRequest
import resources.Attrs
import resources.Drawables
import resources.Ids
import resources.Layouts
import resources.Strings
import result.SalesIQResult
import scopes.AppCoroutineScopes
import sdk.DeviceConfig
import session.ChatClock
import session.ChatServer
import session.ChatSession
import session.ChatSessionHelper
import session.ServerChat
import state.ChatScreenState
import state.ChatState
import status.StatusMessages
import store.ConversationStore
import swipe.SwipeItemTouchHelper
import swipe.SwipeReplyCallback
import sync.ChatConfigSyncThread
import sync.TranscriptSync
import tasks.ChatActionTask
import tasks.PostQuestionThread
import text.DisplayNameFormatter
import text.TextFormatter
import time.TimeUtil
import transcript.EmailTranscriptTask
import ui.ContextChecks
import ui.KeyboardUtil
import usecases.SyncMessagesTranscriptUseCase
import util.MessageTextUtil
import util.ViewHelper
import viewholders.ChatFooterViewHolder
import viewholders.ChatHeaderViewHolder
import viewholders.ChatInputViewHolder
import visitor.VisitorRequest
import visitor.updateVisitorDetail
import waiting.WaitingChatStore
import waitingchats.WaitingChatUtil
import tasks.DraftUpdateTask
import text.EmojiProcessor

// This excerpt holds the message-scroll helpers, the chat data collectors and the send paths of the fragment.
// It relies on these members declared in other parts of the class:
//   val chatViewModel: ChatViewModel
//   val firstVisiblePosition: Int
//   fun saveGdprConsent()
//   fun sendProactiveQuestion(chat: SalesIQChat)
//   fun startChat(chat: SalesIQChat?, text: String, message: Message.RespondedMessage?)
//   fun showConfirmDialog()
//   fun sendProactiveForm(flag: Boolean)
//   fun startChatWithConsent(chat: SalesIQChat?, message: Message?, flag: Boolean)

/*
 * Chat screen that sends text and question messages, shows the consent and waiting-time dialogs,
 * opens the file picker and keeps the queue layout and queue timer up to date.
 */

/**
 * Handles all the operations involved in a conversation
 */

/**
 * [ChatFragment] shows a live chat conversation and sends the visitor's messages and forms.
 **/
class ChatFragment :
    BaseFragment(),
    View.OnClickListener,
    TextWatcher,
    MessageClickListener,
    ChatActionListener,
    View.OnTouchListener,
    MessageLongClickListener,
    FileClickListener,
    ChatWidgetListener,
    ChatViewListener,
    MessageActionListener,
    WidgetListener,
    ChatMessageListener,
    ChatInputListener,
    ChatAttachmentListener,
    ChatEventListener,
    MessageEventListener,
    ChatItemListener,
    MessageItemListener,
    ChatFormListener,
    ChatScrollListener,
    ChatBannerListener,
    ChatMediaListener,
    AttachmentListener,
    BotCardListener,
    ConversationListener,
    ChatInfoListener,
    DepartmentSelectionListener,
    ChatTransferListener,
    FileTransferListener,
    MessageInteractionListener,
    MessageSelectionListener,
    MessageRetryListener,
    MessageFormListener,
    com.zoho.livechat.android.modules.messages.ui.fragments.MessageScrollListener,
    MessageActionCallback,
    MessageSuggestionsListener,
    MessageActionsListener,
    TimerListener,
    BackPressListener,
    ChatStateListener,
    ChatMenuListener,
    ChatStatusListener,
    QueueTimerListener,
    FileOpenListener,
    ReplyListener,
    ChatBackListener,
    ChatSessionListener,
    FeedbackFormListener,
    AttachmentActionListener,
    ConversationActionListener,
    ChatTimerListener,
    MediaActionListener,
    VisitorListener,
    SalesIQChatObserver,
    SalesIQActionObserver,
    SalesIQCannedResponseObserver,
    SalesIQInputHandler,
    WaitingCountdownListener,
    KeyboardListener,
    FormListener,
    ScrollEventListener,
    ConsentListener,
    TaskResultListener,
    AdapterEventListener,
    MessageListener,
    ChatListener,
    ChatOptionsListener, ChatInteractionListener {

    data class MessageScrollData(
        val message: Message,
        val position: Int
    ) {
        @JvmName("messageOf")
        public fun getMessage(): Message {
            return message
        }

        @JvmName("positionOf")
        public fun getPosition(): Int {
            return position
        }
    }

    /**
     * Bounded stack of recent scroll targets. add pushes, pop returns the newest entry or null
     * when empty, and at most getMaxSize() entries are kept.
     */
    class MessageScrollHistory {
        val history: MutableList<MessageScrollData> by lazy { mutableListOf<MessageScrollData>() }

        @get:JvmName("itemsList")
        val items: MutableList<MessageScrollData>
            get() = history

        val messageScrollDataList: MutableList<MessageScrollData>
            get() = history

        val scrollDataList: MutableList<MessageScrollData>
            get() = history

        val scrollData: MutableList<MessageScrollData>
            get() = history

        /**
         * Fixed capacity of 3 entries, read on every push.
         */
        @get:JvmName("maxSizeValue")
        val maxSize: Int
            get() = 3

        fun push(messageScrollData: MessageScrollData) {
            // Keeps at most maxSize (3) entries: a fourth push drops the oldest (index 0) before
            // adding, so the history holds only the latest scroll targets.
            if (items.size >= maxSize) {
                items.removeAt(0)
            }
            items.add(messageScrollData)
        }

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

        fun clear2() {
            items.clear()
        }

        /**
         * Returns the most recently pushed entry and removes it; null when the history is empty.
         */
        fun pop(): MessageScrollData? =
            if (getList().isNotEmpty()) getList().removeAt(getList().size - 1) else null

        fun getList(): MutableList<MessageScrollData> = messageScrollDataList

        /**
         * Returns the backing list itself, so changes made by the caller also change the history.
         */
        fun getItems(): MutableList<MessageScrollData> = history

        fun getMaxSize(): Int = 3

        fun maxSize() = 3

        companion object {
            private const val MAX_SIZE = 3
        }
    }

    /**
     * Runs refreshMessages on the main thread for every message it receives, whatever its what
     * code.
     */
    inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            refreshMessages()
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

    /**
     * Bound to the main looper, so refreshMessages runs on the main thread whichever thread posts
     * the message.
     */
    inner class MessagesRefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            refreshMessages()
        }
    }

    // Bound to the main looper, so the queue layout is always updated on the UI thread whatever
    // message arrives.
    inner class QueueLayoutHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            updateQueuePositionLayout()
        }
    }

    private inner class MessageScrollListener : RecyclerView.OnScrollListener() {
        private var firstVisibleItem = 0

        private var totalItemCount = 0

        private var lastVisibleItem = 0
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val firstVisibleItemPosition = getFirstVisiblePosition()
            // Position 0 counts as the bottom of the list, so reaching it discards any saved
            // scroll history.
            if (firstVisibleItemPosition == 0) {
                scrollHistory.clear()
                if (isTyping) {
                    if (recyclerView.childCount > 0) {
                        val firstChildView = recyclerView.getChildAt(0)
                        val firstChildHeight = firstChildView.height
                        val recyclerViewHeight = recyclerView.height
                        // While typing, if the first child is taller than the list, scroll by the
                        // overflow. For example, a 1200 px child in a 900 px list scrolls by 300.
                        // isTyping is then cleared, so this happens once.
                        if (firstChildHeight > recyclerViewHeight) {
                            val diff = firstChildHeight - recyclerViewHeight
                            recyclerView.scrollBy(0, diff)
                        }
                    }
                    isTyping = false
                }
            }
            // The first scroll after the menu opened with scrolling enabled detaches the keyboard
            // layout listener and resets both flags.
            if (menuOpen && scrollingEnabled) {
                chatViewHolder.getMessageEditText().viewTreeObserver.removeOnGlobalLayoutListener(keyboardLayoutListener)
                scrollingEnabled = false
                menuOpen = false
            }
            if (scrollTarget != null) {
                val firstPos =
                    layoutManager?.findLastCompletelyVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION } ?: layoutManager?.findLastVisibleItemPosition()
                        .takeIf { it != RecyclerView.NO_POSITION }.orDefault()
                LiveChatUtil.log("$scrollTarget ${layoutManager?.findLastCompletelyVisibleItemPosition()} ${layoutManager?.findFirstCompletelyVisibleItemPosition()} ${layoutManager?.findLastVisibleItemPosition()} ${layoutManager?.findFirstVisibleItemPosition()} final: $firstPos $firstVisibleItemPosition")
                val range =
                    layoutManager?.findFirstVisibleItemPosition()?.toInt().orDefault()..layoutManager?.findLastVisibleItemPosition()?.toInt().orDefault()
                // The pending target counts as reached once it lies in the visible range or equals
                // firstPos. The input bar is then hidden and the target is dropped.
                if (scrollTarget != null && range.contains(scrollTarget!!)) {
                    inputBar.hide()
                    scrollTarget = null
                } else if (scrollTarget == firstPos) {
                    inputBar.hide()
                    scrollTarget = null
                }
            }
            // An empty adapter or a first visible position of 0 or below, including NO_POSITION
            // (-1), counts as being at the bottom.
            if (chatAdapter?.itemCount == 0 || (firstVisibleItemPosition).orDefault() <= 0) {
                atBottom = true
                chatViewHolder.getScrollToBottomButton().hide()
            } else if (layoutPending) {
                atBottom = false
                chatViewHolder.getScrollToBottomButton().show()
            }
            if (chatViewModel.isMessagesReceivedAfterFirstApi == true) {
                firstVisibleItem = layoutManager?.itemCount.orDefault()
                totalItemCount = layoutManager?.childCount.orDefault()
                lastVisibleItem = layoutManager?.findLastVisibleItemPosition().orDefault()
                val messagesList = chatViewModel.messagesStateFlow.value
                // lastOrNull of a descending sort picks the message with the smallest serverTime.
                // Its time is where the top sync starts.
                val message = messagesList?.sortedWith(compareByDescending { it.serverTime })?.lastOrNull()
                // Requests older messages once the list is scrolled to its top end
                val shouldSync = !chatViewModel.messagesSyncDataStateFlow.value.isAllMessagesReceivedFromTop && ((chat?.visitorid.isNotNullAndEmpty() || chat?.status == 7) && ((lastVisibleItem == firstVisibleItem - 1) || (lastVisibleItem == firstVisibleItem - 10)) && (message?.serverTime.isNotNull() && ((message?.sequenceId ?: -1) == -1L || (message?.sequenceId ?: -1) > 1) || !keyboardVisible))
                if (shouldSync) {
                    chatViewModel.syncMessagesTranscript(
                        chat?.convID,
                        chat?.visitorid,
                        chat!!.chid!!,
                        chat?.rchatid,
                        fromTime = message?.serverTime,
                        isProactiveChat = chat?.status == 7,
                        showLoader = !keyboardVisible,
                        direction = SyncMessagesTranscript.Direction.Top
                    )
                    // After one top sync, later syncs run without a loader, and the
                    // !keyboardVisible branch no longer satisfies the condition alone.
                    keyboardVisible = true
                }
            }
        }
    }

    private inner class DraftSaveHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            // Polls every 3 s for the whole lifetime of the handler, even while there is no chat
            // yet.
            if (chat == null) {
                sendEmptyMessageDelayed(0, 3000L)
            } else {
                val text = chatViewHolder.getMessageEditText().text.toString().trim()
                // Skips saving while a message is being edited, or when the text matches draftText
                // ignoring case, or matches the stored draft.
                if (!draftText.equals(text, ignoreCase = true) && chatViewModel.currentEditMessage.value == null) {
                    if (text != chat?.draft?.trim()) {
                        DraftUpdateTask(
                            chat?.visitorid,
                            text,
                            LiveChatUtil.getSID(),
                            chat?.chid
                        ).execute()
                        lastSearch = text
                    }
                }
                sendEmptyMessageDelayed(0, 3000L)
            }
        }

    }

    private inner class ElapsedTimerHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            // Ticks every 100 ms. scrollPosition counts ticks, and sessionTimeout is the tick
            // limit.
            if (scrollPosition <= sessionTimeout && sending) {
                // UTC keeps the local offset out of the elapsed duration. For example, 65230 ms is
                // shown as "1:05.230".
                val tz = TimeZone.getTimeZone("UTC")
                val df = SimpleDateFormat("m:ss.SS", Locale.getDefault())
                df.timeZone = tz
                val currentTimestamp = System.currentTimeMillis() - lastScrollTime
                val time = df.format(Date(currentTimestamp))
                chatViewHolder.getRecordingTimerView().text = time
                scrollPosition += 1
                timeoutHandler?.sendEmptyMessageDelayed(0, 100L)
            }
            // At the limit, a synthetic ACTION_UP is sent to the record button, as if the user
            // released it.
            if (scrollPosition >= sessionTimeout) {
                try {
                    val event = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis() + 100,
                        MotionEvent.ACTION_UP,
                        0f,
                        0f,
                        0
                    )
                    chatViewHolder.getAudioRecordButton().dispatchTouchEvent(event)
                }catch (e: Exception){
                    LiveChatUtil.log(e)
                }
            }
        }

    }

    private lateinit var chatViewHolder: ChatViewHolder
    private var customInputView: View? = null
    private var layoutManager: LinearLayoutManager? = null
    private var firstVisiblePosition: Int? = null

    private var adapter: MessageAdapter? = null
    private var messagesAdapter: MessageAdapter?
        get() = adapter
        set(value) {
            adapter = value
        }

    private var lastVisiblePosition: Int? = null
    private var salesIQChat: SalesIQChat? = null

    private var chat: SalesIQChat?
        get() = salesIQChat
        set(value) {
            salesIQChat = value
        }

    private var isKeyboardVisible: Boolean = false
    private var navigationCallback: ActionBar? = null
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
    private var pendingScrollPosition: Int? = null
    private var scrollOffset = 0
    private var recordingStartTime = 0L
    private var recordingSeconds = 0
    private var isRecording = false
    private var chatHandler: ChatHandler? = null
    private var moreOptionsDialog: AlertDialog? = null
    private var pendingMessage: Message? = null
    private var pendingFileName: String? = null
    private var pendingFilePath: String? = null
    private var pendingMimeType: String? = null
    lateinit var chatViewModel: ChatViewModel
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

    private lateinit var audioPermissionLauncher: ActivityResultLauncher<String>

    private val pendingMessageIds by lazy { HashSet<String>() }

    private val attachmentOptionsAdapter by lazy {
        AttachmentOptionsAdapter { option -> onAttachmentOptionSelected(option) }
    }

    private var filePickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            onFilePickerResult(this, result)
        }

    lateinit var attachmentLauncher: ActivityResultLauncher<Intent>

    private val layoutListener =
        ViewTreeObserver.OnGlobalLayoutListener {
            // The listener runs on every global layout pass. Messages get half the screen width on
            // wide screens (at least 600) or in landscape (orientation 2), and the full width
            // otherwise. For example, a width of 1080 in landscape gives 540.
            val maxWidth: Int =
                if (
                    ContextUtil.getScreenWidth(requireContext()) >= 600 || resources.configuration.orientation == 2
                ) ContextUtil.getScreenWidth(requireContext()) / 2
                else ContextUtil.getScreenWidth(requireContext())
            // The width is written only when it differs, since this block repeats on every layout
            // pass.
            if (maxWidth != adapter?.maxMessageWidth) {
                adapter?.maxMessageWidth = maxWidth
            }
            if (isKeyboardOpened()) {
                if ((activity is ChatActivity)) {
                    (activity as ChatActivity?)?.onKeyboardVisibilityChanged(true)
                } else {
                    ActivityCompat.invalidateOptionsMenu(requireActivity())
                }
                // The list is reversed, so position 0 is the newest message at the bottom. Opening
                // the keyboard pulls the list back to it unless it is already fully visible.
                if (ObjectUtil.orZero(layoutManager?.findLastCompletelyVisibleItemPosition()) != 0) {
                    scrollToPosition(chatViewHolder.chatRecyclerView, 0, null, true, null)
                }
                isKeyboardVisible2 = true
            } else {
                if ((activity is ChatActivity)) {
                    (activity as ChatActivity?)?.onKeyboardVisibilityChanged(false)
                } else {
                    ActivityCompat.invalidateOptionsMenu(requireActivity())
                }
                // isKeyboardVisible2 holds the state from the previous pass, so this scroll
                // happens only on the pass where the keyboard has just closed.
                if (ObjectUtil.orZero(layoutManager?.findLastCompletelyVisibleItemPosition()) != 0 &&
                    isKeyboardVisible2
                ) {
                    scrollToPosition(chatViewHolder.chatRecyclerView, 0, null, true, null)
                }
                isKeyboardVisible2 = false
            }
            inputHelper.handleAttachLayout()
        }
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
        get() = layoutListener
    private val onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
        get() = layoutListener

    private val swipeItemTouchHelper by lazy {
        SwipeItemTouchHelper(SwipeReplyCallback(0, if (MobilistenUtil.isRtl()) 4 else 8) { message ->
            onMessageSwiped(message)
        })
    }

    /**
     * Lazy caches the first result, including null. If context is null on first access, no animation
     * is ever loaded afterwards.
     */
    private val fadeInAnimation: Lazy<Animation?> = lazy {
        if (context != null) AnimationUtils.loadAnimation(context, R.anim.fade_in) else null
    }

    private val fadeOutAnimation: Lazy<Animation?> = lazy {
        if (context != null) AnimationUtils.loadAnimation(context, R.anim.fade_out) else null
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

    val chatBroadcastReceiver: BroadcastReceiver
        get() = mobilistenBroadcastReceiver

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
    private var scrollHandler: ElapsedTimerHandler? = null
    private var shouldScrollToBottom = true

    private val messageScrollHistory by lazy { MessageScrollHistory() }

    /**
     * With LazyThreadSafetyMode.NONE the history is created on first access without locking, so it
     * must only be touched from one thread.
     */
    private val scrollHistoryLazy: Lazy<MessageScrollHistory> = lazy(LazyThreadSafetyMode.NONE) { MessageScrollHistory() }
    private val scrollHistory: MessageScrollHistory
        get() = scrollHistoryLazy.value

    /**
     * First access inflates the loader and, as a side effect, adds it to the fragment's view. If
     * the view is still null, the layout is built but never attached. The container background
     * must be a GradientDrawable, or the cast throws.
     */
    private val loaderLayout by lazy {
        val binding = ChatLoaderBinding.inflate(layoutInflater, view as? ViewGroup, false)
        val fragment: Fragment = this
        val drawable = binding.loaderContainer.background as GradientDrawable
        drawable.setColor(ThemeUtil.getColorAttribute(fragment.context, R.attr.chat_loader_background))
        binding.loaderContainer.background = drawable
        binding.root.setBackgroundColor(
            ResourcesCompat.getColor(fragment.resources, R.color.chat_background, fragment.context?.theme)
        )
        val layout: ConstraintLayout = binding.root
        (view as? ViewGroup)?.addView(layout)
        layout
    }

    private var overlayView: View? = null
    private var attachIconState: Boolean? = null
    private var chatListener: ChatCountDownTimer? = null
    private var isChatLoaded = false
    private var conversationId: String? = null
    var currentMessage: Message? = null
    val gson: Gson by lazy { Gson() }
    val isVoiceEnabled: Boolean by lazy { false }
    val isAttachmentEnabled: Boolean by lazy { LiveChatUtil.isFileSharingEnabled() }
    val inputBar: ConstraintLayout by lazy { ConstraintLayout(requireContext()) }
    private var isPendingReset: Boolean? = null
    private var actionBar: ActionBar? = null
    private var departmentId: String? = null
    private var departmentName: String? = null
    private var isChatClosed = false
    private val chatInfoHolder: MessageActionHost by lazy { MessageActionHost(this) }
    private val inputHelper: ChatActionHandler by lazy { ChatActionHandler(this) }
    private var conversationHandler: Job? = null
    private var messageCount = 0
    var isMenuOpen = false
    private var draftText = ""
    private var widgetFilePickerLauncher: ActivityResultLauncher<Intent>
    private var isKeyboardVisible2 = false
    val cachedTitleDelegate: Lazy<String>

    val cachedTitle: String
        get() = cachedTitleDelegate.value

    private var refreshHandler: Handler? = null

    val rootView: View?
        get() = activity?.window?.decorView?.rootView

    private var isClickListenerAttached = false
    private var hasPendingInput = false
    private lateinit var activityResultLauncher: ActivityResultLauncher<String>
    private val pickerResultLauncher: ActivityResultLauncher<Intent>
    private var hasHandOff: Boolean = false
    private var handOffText: String? = null
    private var handOffAcknowledgement: String? = null
    private var handler: Handler? = null
    private var holdTimer: QueueTimer? = null
    private var audioDuration: Long? = null
    private var attachmentHelper: AudioRecorder? = null
    private var attachmentUri: Uri? = null
    private var lastActivityTime = 0L
    private var dialog: AlertDialog? = null
    private val galleryLauncher: ActivityResultLauncher<Intent>
    private var lastLineCount: Int? = null
    private var lastState: Int? = null
    var countdownTimer: WaitingCountdownTimer? = null
    private var firstVisible = 0
    private var lastVisible = 0
    private lateinit var deferredValue: Lazy<Any?>

    /**
     * The animation is created on first use only.
     */
    val animation: Lazy<Animation> = lazy { createAnimation() }

    var isTyping = false
    private var pendingCount: Int? = null
    private val pulseAnimation: Animation by lazy { AnimationUtils.loadAnimation(requireContext(), R.anim.pulse_animation) }

    fun onDepartmentSwitchConfirmed(department: Department, dialog: DialogInterface?, which: Int) {
        overlayView.makeGone()
        resetChatView()
        startChatWithDepartment(department)
    }

    fun onEditDismissClick(viewHolder: ChatViewHolder, view: View?) {
        viewHolder.container.elevation = 0f
        updateAdvertiseBadge()

        setChatViewHeightRatio(0f)
        viewHolder.bottomLayout.visibility = View.VISIBLE
        // The original text is restored only when an edit was in progress.
        if (chatViewModel.currentEditMessage.value != null) {
            val text = chatViewHolder.msgEditText
            text.setText(chatViewModel.originalMessageContent.value.toString())
            text.setSelection(text.length())
        }
        // Reset last, after the edit state above has been read.
        chatViewModel.resetMessageActionState()
    }

    // Puts the text back into the input only while no edit overlay is shown
    fun restoreInputOnDismiss(text: String?, dialog: DialogInterface?) {
        if (overlayView == null) {
            setTextAndMoveCursor(chatViewHolder.msgEditText, text)
        }
    }

    // Hides the keyboard on the "done" IME action or the enter key
    fun onMessageEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // 6 is IME_ACTION_DONE, 0 is ACTION_DOWN and 66 is KEYCODE_ENTER, so the key-up of the
        // same press is ignored.
        if (actionId == 6 || event?.action == 0 && event.keyCode == 66) {
            val manager = context?.getSystemService("input_method") as InputMethodManager?
            manager?.hideSoftInputFromWindow(chatViewHolder.msgEditText.windowToken, 0)
        }
        // Returning false does not consume the action, so the editor's default handling still
        // runs.
        return false
    }

    fun onInputLayoutHeightAnimationUpdate(
        layout: ConstraintLayout,
        targetHeight: Int,
        initialHeight: Int,
        viewHolder: ChatViewHolder,
        animator: ValueAnimator
    ) {
        val height = animator.animatedValue as Int
        val layoutParams = layout.layoutParams
        layoutParams.height = height
        layout.layoutParams = layoutParams
        // With a target of 0 the list is kept at the bottom on every animation frame.
        if (targetHeight == 0) {
            scrollToBottom()
        }
        // Taken when the keyboard is closed and the layout height differs from the height at the
        // start of the animation.
        if (getKeyboardHeight() == 0f && initialHeight != layout.measuredHeight) {
            setChatViewHeightRatio(0.1f)
            viewHolder.bottomLayout.makeGone()
        }
    }

    fun onWidgetFilePickerResult(result: ActivityResult) {
        val currentMessage = currentMessage
        // -1 is RESULT_OK. Results are used only while the current message is a widget file
        // upload.
        if (result.resultCode == -1 && currentMessage?.messageType == Message.Type.WidgetFileUpload) {
            if (result.data?.clipData == null && result.data?.data == null) {
                MobilistenUtil.showToast(R.string.file_upload_error, 0)
                return
            }
            val clipData = result.data?.clipData
            // Multiple selections arrive in clipData, and a single pick arrives only in data.
            val uris = if (clipData != null) {
                (0 until clipData.itemCount).map { clipData.getItemAt(it).uri }
            } else {
                // Not null here, because the check above returns when both clipData and data are
                // null.
                listOf(result.data?.data!!)
            }
            val minimumLimit = currentMessage.meta?.inputCard?.minimumLimit ?: -1
            val maximumLimit = currentMessage.meta?.inputCard?.maximumLimit ?: -1
            val size = uris.size
            // Both bounds are inclusive, so limits 1 and 3 accept 1, 2 or 3 files. An absent limit
            // becomes -1.
            if (minimumLimit <= size && size <= maximumLimit) {
                var time = ServerTime.getCurrentTime()
                val messages = ArrayList<Message>()
                val files = ArrayList<File>()
                // Any rejected file (too large, no path, or an exception) cancels the whole batch,
                // but the loop still runs over the remaining files.
                var isValid = true
                for (uri in uris) {
                    runCatching {
                        val fileSize = getFileSize(uri!!)
                        // 10 MB per file
                        if (fileSize <= 10485760L) {
                            if (uri.path != null) {
                                val stream = openStream(uri)
                                val fileName = FileUtil.getFileNameFromUri(uri)
                                val file = FileUtil.writeFileToCacheDirectory(stream, FileUtil.getFileName(fileName, time))!!
                                files.add(file)
                                val type = context?.contentResolver?.getType(uri)
                                createFileMessage(file, type, fileSize, fileName, time)?.let { messages.add(it) }
                            } else {
                                MobilistenUtil.showToast(R.string.file_upload_error, 0)
                                isValid = false
                            }
                        } else {
                            // Dismissing the dialog reopens the picker for the same message, so
                            // the user can choose again.
                            showFileSizeLimitDialog(context?.contentResolver?.getType(uri)?.startsWith("image") == true) { dialog, _ ->
                                dialog?.dismiss()
                                onWidgetFileUploadClick(currentMessage)
                            }
                            isValid = false
                        }
                    }.onFailure {
                        LiveChatUtil.log(it)
                        isValid = false
                    }
                    // Each file gets its own timestamp
                    time += 1L
                }
                // Copied to a local value so the null check holds for the calls below.
                val salesIQChat = chat
                if (salesIQChat != null && isValid) {
                    // All three ids must be present, although only chid and visitorid are passed
                    // on.
                    if (salesIQChat.chid.isNotNull() && salesIQChat.visitorid.isNotNull() && salesIQChat.rchatid.isNotNull()) {
                        // Every message in the batch carries the ids of all messages in it, so
                        // three files give three messages that each list all three ids.
                        val messageIds = messages.map { it.id }
                        chatViewModel.sendAllAsSingleMessage(
                            salesIQChat.convID,
                            salesIQChat.chid,
                            salesIQChat.visitorid!!,
                            messages.map { message ->
                                message.copy(extras = message.extras?.copy(attachmentMessageIds = messageIds))
                            }
                        )
                    }
                }
            } else if (minimumLimit > uris.size) {
                showMinimumFilesDialog(minimumLimit) { dialog, _ ->
                    dialog.dismiss()
                    onWidgetFileUploadClick(currentMessage)
                }
            } else {
                showMaximumFilesDialog(maximumLimit) { dialog, _ ->
                    dialog.dismiss()
                    onWidgetFileUploadClick(currentMessage)
                }
            }
        }
    }

    fun onEmailTranscriptSubmitClick(input: EditText, dialog: DialogInterface?, which: Int) {
        LiveChatUtil.hideKeyboard(input)
        val email = input.text.toString()
        if (email.trim().isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).find()) {
            AlertDialogUtil.showAlertDialog(
                context = context,
                message = getString(R.string.transcript_email_confirmation, email),
                positiveButtonText = getString(R.string.transcript_email_positive),
                positiveButtonListener = { _, _ ->
                    val emails = ArrayList<String>()
                    emails.add(email)
                    EmailTranscriptTask(chat?.chid, chat?.visitorid, emails) { message, code, _ ->
                        handleTranscriptResponse(message, code)
                    }.start()
                },
                negativeButtonText = getString(R.string.transcript_email_negative),
                negativeButtonListener = { _, _ -> showEmailTranscriptDialog() }
            )
        } else {
            // 0 is Toast.LENGTH_SHORT.
            Toast.makeText(context, R.string.invalid_email, 0).show()
        }
    }

    // Shows the local file, else the card image, else the blurred preview of the attachment
    fun loadMessageImage(message: Message?, viewHolder: ChatViewHolder) {
        // A missing local file reports length 0, so it falls through to the card images just like
        // an empty one.
        val image: Any? = message?.extras?.localFilePath?.let { File(it) }?.takeIf { it.length() > 0L }
            ?: message?.meta?.displayCard?.image
            ?: message?.meta?.cardData?.value?.image
        if (image != null) {
            val imageView = viewHolder.previewImageView
            val listener = object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    viewHolder.previewImageView.makeVisible()
                    // Returning false lets Glide set the loaded drawable on the view as usual.
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    viewHolder.previewImageView.makeGone()
                    // Returning true marks the failure as handled here, so Glide does not apply
                    // its own error handling to the target.
                    return true
                }
            }
            ImageLoader.loadImage(
                imageView = imageView,
                image = image,
                requestListener = listener,
                errorPlaceholder = null
            )
        } else {
            val blurImage = message?.attachment?.blurImage
            if (blurImage.isNotNullAndNotEmpty()) {
                // 0 is Base64.DEFAULT. Undecodable bytes give a null bitmap, which leaves the view
                // empty but visible.
                val bytes = Base64.decode(message?.attachment?.blurImage, 0)
                val reference = WeakReference(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
                viewHolder.previewImageView.setImageBitmap(reference.get())
                viewHolder.previewImageView.makeVisible()
            } else {
                viewHolder.previewImageView.makeGone()
            }
        }
    }

    fun onTranscriptResponseCode(code: Int) {
        // Only an invalid conversation leads to a dialog. Every other code leaves the message
        // empty, so nothing is shown.
        val invalidConversationCode = ChatErrorCode.INVALID_CONVERSATION_ID.code
        var title = ""
        val message: String
        if (code == invalidConversationCode) {
            title = getString(R.string.invalid_conversation_title)
            message = getString(R.string.invalid_conversation_message)
            chat?.status = 4
        } else {
            message = ""
        }
        if (title.isNotEmpty() && message.isNotEmpty()) {
            if (view.isNotNull()) {
                LiveChatUtil.hideKeyboard(view)
            }
            showDialog(
                title,
                message,
                { _, _ -> activity?.finish() },
                { dialog -> onInvalidConversationDialogDismissed(dialog) }
            )
        }
    }

    fun onCameraPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            openCamera()
        } else if (shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
            MobilistenUtil.showToast(R.string.camera_permission_denied, 0)
        } else {
            PermissionUtil.showPermissionSettingsDialog(activity, 305, resources.getString(R.string.camera_permission_settings))
        }
    }

    fun onEmailTranscriptDialogShow(
        alertDialog: AlertDialog,
        linearLayout: LinearLayout,
        input: EditText,
        dialog: DialogInterface?
    ) {
        // -1 is BUTTON_POSITIVE.
        alertDialog.getButton(-1).setTextColor(ColorUtil.getAttributeColor(context, R.attr.dialog_positive_button_color))
        // Deferred by 80 ms so focus and the keyboard are requested after the dialog is on screen.
        linearLayout.postDelayed({ focusAndShowKeyboard(input) }, 80L)
    }

    fun onScrollToBottomClick(view: View?) {
        if (layoutManager?.findFirstCompletelyVisibleItemPosition() == 0) {
            ViewHelper.hide(view)
        } else {
            chatViewHolder.chatRecyclerView.stopScroll()
            // Each click walks back one saved position, newest first. Once the history is empty,
            // the click falls back to a plain scroll.
            val scrollData = getScrollHistory().pop()
            if (scrollData != null) {
                showMessageAt(scrollData.message, offset = scrollData.position)
            } else {
                scrollHelper(chatViewHolder.chatRecyclerView, offset = null, callback = null)
            }
        }
    }

    fun sendTextMessage(text: String?, respondedMessage: Message.RespondedMessage?) {
        when {
            ObjectUtil.isNotEmpty(text) -> {
                when {
                    // While a message is being edited, the list keeps its current position instead
                    // of jumping to the latest message.
                    chatViewModel.currentEditMessage.value == null -> {
                        scrollToLatest()
                    }
                }
                val ct = ContextUtil.currentTime()
                // Meta is built only when replying to a message. It stays null otherwise.
                val meta = respondedMessage?.let {
                    GsonUtil.fromJson(gson, JsonObject().apply {
                        add("card_data", gson.toJsonTree(it))
                    }, Message.Meta::class.java)
                }
                val question = MessageFactory.createTextMessage(
                    chat,
                    text,
                    ct,
                    LiveChatUtil.getAnnonID(),
                    LiveChatUtil.getVisitorName()
                )?.copy(
                    meta = meta,
                    respondedMessage = respondedMessage,
                    textMeta = MessageTextUtil.getTextMeta(text)
                )
                if (question != null) {
                    // The second argument is true only when the first visible position is 0.
                    chatViewModel.addMessageAsync(question, getFirstVisiblePosition() == 0)
                }
                chat?.lastmsgtime = (ct)
                if (question != null) {
                    sendMessage(chat, question)
                }
            }
        }
    }

    override fun onMessageRetry(message: Message) {
        lifecycleScope.launch {
            chatViewModel.retrySendingMessage(
                message,
                chat,
                onInvalid = {
                    LiveChatUtil.log("${message.chatId} | ${message.id} | invalid")
                    onResume()
                },
                onFailure = {
                    LiveChatUtil.log(it)
                    onResume()
                }
            )
        }
    }

    fun getKeyboardHeight(): Float {
        return (chatViewHolder.root.layoutParams as ConstraintLayout.LayoutParams).matchConstraintPercentHeight
    }

    fun isImeVisible() : Boolean {
        return ObjectUtil.isTrue(getRootView()?.let { Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && it.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true })
    }

    fun createAttachmentMessage(file: File, mimeType: String?, fileSize: Long, fileName: String?, time: Long?): Message? {
        val messageTime = time ?: ContextUtil.currentTime()
        // Dimensions are read only for image types up to 51,200,000 bytes. Larger files and
        // non-images get null.
        val dimensions = if (fileSize <= 51200000L && mimeType?.contains("image") == true) {
            // Only the bounds are decoded to read the image size
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            options.inInputShareable = false
            options.inPurgeable = true
            options.inPreferredConfig = Bitmap.Config.ALPHA_8
            options.inDither = true
            // Because inJustDecodeBounds is set, this returns null and only fills outWidth and
            // outHeight. On an undecodable file both stay -1.
            BitmapFactory.decodeFile(file.absolutePath, options)
            FileUtil.getDimensions(options.outWidth, options.outHeight)
        } else {
            null
        }
        var duration = -1L
        var durationText: String? = null
        if ((mimeType?.contains("video") == true || mimeType?.contains("audio") == true) && ObjectUtil.isNotEmpty(context)) {
            val retriever = MediaMetadataRetriever()
            // A failure to open the file is ignored here, and the duration then stays -1.
            runCatching {
                retriever.setDataSource(context, Uri.fromFile(file))
            }
            // -1 means unknown. A missing or non-numeric value also ends up as -1.
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: -1L
            if (duration != -1L) {
                // Formats the duration as mm:ss
                val totalSeconds = duration / 1000
                val minutes = totalSeconds / 60
                val seconds = totalSeconds % 60
                durationText = (if (minutes < 10L) "0" else "") + minutes + ":" + (if (seconds >= 10L) "" else "0") + seconds
            }
        }
        // Order matters. A mime type containing more than one of these words takes the first
        // match.
        val type = when {
            mimeType?.contains("image") == true -> Message.Type.Image
            mimeType?.contains("video") == true -> Message.Type.Video
            mimeType?.contains("audio") == true -> Message.Type.Audio
            else -> Message.Type.File
        }
        // Returns null whenever createMessage returns null.
        return createMessage(chat, null, messageTime, type)?.let { message ->
            val attachment = Message.Attachment(
                type = mimeType,
                contentType = mimeType,
                size = fileSize,
                fileName = fileName,
                url = file.absolutePath,
                dimension = dimensions,
                mimeType = mimeType
            )
            message.copy(
                attachment = attachment,
                extras = Message.Extras(file.absolutePath, file.name, fileSize, duration, durationText, ExtrasType.Attachment)
            )
        }
    }

    fun isInputBlank(): Boolean {
        // Trimming every char at or below a space also drops control characters, so input made
        // only of spaces or control characters counts as blank.
        return chatViewHolder.input.text.toString().trim { it <= ' ' }.isEmpty()
    }

    fun updateSendButtonState(){
        if (isChatInProgress()) {
            chatViewHolder.input.apply {
                val padding = ViewUtil.dpToPx(12F)
                setPadding(padding, paddingTop, paddingEnd, paddingBottom)
            }
            chatViewHolder.sendButton.layoutParams.width = ViewUtil.dpToPx(50F)
            val enabled = isInputEnabled()
            when(enabled){
                true -> {
                    chatViewHolder.sendButton.setOnClickListener(this)
                    LiveChatUtil.applySelectableItemBackground(chatViewHolder.sendButton)
                    chatViewHolder.sendIcon.alpha = 1F
                }
                else -> {
                    // Setting a listener, even null, makes the view clickable again, so
                    // isClickable is cleared right after.
                    chatViewHolder.sendButton.setOnClickListener(null)
                    chatViewHolder.sendButton.isClickable = false
                    chatViewHolder.sendButton.setBackgroundResource(0)
                    chatViewHolder.sendIcon.alpha = 0.38F
                }
            }
            when {
                ObjectUtil.isNotEmpty(context) -> chatViewHolder.sendIcon.drawable.setColorFilter(
                    ColorUtil.getColor(
                        context,
                        if(enabled) R.color.siq_chat_send_button_text else R.color.siq_chat_send_button_disabled
                    ),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
        } else {
            chatViewHolder.input.apply {
                val padding = ViewUtil.dpToPx(16F)
                setPadding(padding, paddingTop, paddingEnd, paddingBottom)
            }
            chatViewHolder.sendButton.run {
                // Width 0 hides the button. requestLayout is needed because layoutParams was
                // changed in place.
                layoutParams.width = ViewUtil.dpToPx(0F)
                requestLayout()
                setOnClickListener(null)
                isClickable = false
                setBackgroundResource(0)
            }
        }
    }

    override fun onMessageUpdate(message: Message) {
        // The extras are written only when the local size is positive, so a zero or null size
        // causes no update.
        if(ObjectUtil.getLong(message.extras?.localFileSize) > 0) {
            chatViewModel.updateMessageExtras(message.id,
                message.extras?.copy(localFileSize = 0L)
            )
        }
    }

    /**
     * When findFirstCompletelyVisibleItemPosition() gives -1, the result of
     * findFirstVisibleItemPosition() is used instead.
     */
    fun getFirstVisiblePosition() = layoutManager?.findFirstCompletelyVisibleItemPosition()?.takeIf { it != -1 } ?: ObjectUtil.getInt(layoutManager?.findFirstVisibleItemPosition())

    fun hasMessages(): Boolean {
        return ObjectUtil.getInt(adapter?.itemCount) > 0
    }

    fun saveChatConsent() {
        // apply() writes the flag asynchronously. The conversation is synced only when a chat is
        // set.
        ViewUtil.getSharedPreferences()?.edit()?.let { editor ->
            editor.putBoolean("chat_gdpr_consent", true)
            editor.apply()
        }
        chat?.let { ConversationProvider.syncConversation(it) }
    }

    override fun openChat(chatId: String) {
        // Lookup order is the given id, then "temp_chid", then this.chatId or "trigger_temp_chid".
        // The first chat found wins.
        chat = LiveChatUtil.getChat(chatId)
        if (chat == null) {
            chat = LiveChatUtil.getChat("temp_chid")
        }
        if (chat == null) {
            chat = LiveChatUtil.getChat(this.chatId ?: "trigger_temp_chid")
        }

        when {
            ObjectUtil.isNotEmpty(chat) -> {
                val dept = DepartmentUtil.get(chat?.deptid)
                when {
                    // Status 7 is checked before department availability, so such a chat always
                    // goes through the consent check.
                    chat?.status == 7 -> {
                        checkChatConsent(chat, LiveChatUtil.getChatConsentConfig())
                    }
                    // A missed conversation is left only when the department is unavailable and
                    // the waiting time is positive.
                    !dept.isAvailable && LiveChatUtil.getChatWaitingTime() > 0L -> {
                        leaveMissedConversation(chat!!.chid)
                    }
                    else -> {
                        // A proactive question is sent for a real, non-triggered chat whose chid
                        // differs from its convID. It returns early, so startChatWithConsent is
                        // skipped.
                        if (ObjectUtil.isNotEmpty(chat?.chid) && !chat?.chid.equals("temp_chid", ignoreCase = true) && chat?.isTriggeredChat == false && chat?.chid != chat?.convID) {
                            sendProactiveQuestion(chat)
                            return
                        }
                        // getQuestionBlocking runs on the calling thread and blocks it until the
                        // question is returned.
                        startChatWithConsent(chat, chatViewModel.getQuestionBlocking(chat!!.chid), false)
                    }
                }
            }
        }
    }

    override fun onBotCardOpen(message: Message) {
        // Any Throwable while building or starting the intent is logged, so opening a card never
        // propagates an exception.
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.input)
            val intentImage =
                Intent(context, ViewBotCardImageActivity::class.java)
            intentImage.putExtra("IMAGEDNAME", DisplayNameFormatter.getInstance().format(message.displayName).toString())
            intentImage.putExtra("IMAGETIME", message.serverTime)
            intentImage.putExtra("IMAGEID", message.id)
            intentImage.putExtra("IMAGEURI", message.meta?.displayCard?.image)
            startActivity(intentImage)
        } catch (customCardException: Throwable) {
            LiveChatUtil.log(customCardException)
        }
    }

    private fun loadChat() {
        chat = LiveChatUtil.getChat(chatId)
        checkChatConsent(chat, LiveChatUtil.getChatConsentConfig())
    }

    private fun updateTitle() {
        if (!ZohoSalesIQ.Chat.getTitle().isNullOrEmpty()) {
            actionBar?.title = ZohoSalesIQ.Chat.getTitle()
        } else {
            actionBar?.setTitle(R.string.livechat_chat_title)
        }
    }

    override fun onRetryMessage(message: Message) {
        // For statuses 1 or 5 while a form context is running, the failed message is sent again as
        // plain text. Its id is reused as a Long, or null if the id is not numeric.
        if (chat != null && (chat!!.status == 1 || chat!!.status == 5) && LiveChatUtil.isFormContextStarted()) {
            sendTextMessage(message.content ?: "", false, ObjectUtil.toLongOrNull(message.id))
            return
        }

        // Status 7 takes the same resend path, but only while a proactive form context is running.
        if (chat != null && chat!!.status == 7 && LiveChatUtil.isProActiveFormContextStarted()) {
            sendTextMessage(message.content ?: "", false, ObjectUtil.toLongOrNull(message.id))
            return
        }

        // In every other case the view model retries. showAlertDialog(false) is called only on
        // success.
        chatViewModel.retrySendingMessage(message) { success ->
            if (success) {
                showAlertDialog(false)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first so that rebuilding the menu never stacks duplicate items.
        menu.clear()
        try {
            val customTypeFaceSpan: CustomTypefaceSpan = CustomTypefaceSpan(FontUtil.getTypeface())

            // Item 2 is offered only for statuses other than 3, 4, 6 and 7, and only when a
            // visitor id exists.
            if (chat != null && chat!!.status != 7 && chat!!.status != 6 && chat!!.status != 4 && chat!!.status != 3) {
                if (ObjectUtil.isNotNull(chat!!.visitorid)) {
                    val visitorChatText = SpannableString(
                        context?.getString(
                            R.string.livechat_chat_menu_item
                        )
                    )
                    visitorChatText.setSpan(
                        customTypeFaceSpan,
                        0,
                        visitorChatText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    menu.add(0, 2, 0, visitorChatText)
                }
            } else if (ObjectUtil.isNotNull(chat)) {
                // Item 1 (email transcript) needs status 4, a non-empty attender, a non-empty
                // visitor id, and both transcript settings enabled.
                if (chat!!.status == 4) {
                    val chatAttender = LiveChatUtil.getString(chat!!.attenderid)
                    if (chatAttender.isNotEmpty() && !TextUtils.isEmpty(chat!!.visitorid)
                        && LiveChatUtil.isEmailTranscriptOptionEnabled() && LiveChatUtil.showEmailTranscript()
                    ) {
                        val emailTranscriptText =
                            SpannableString(
                                context?.getString(
                                    R.string.livechat_email_transcript
                                )
                            )
                        emailTranscriptText.setSpan(
                            customTypeFaceSpan,
                            0,
                            emailTranscriptText.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        menu.add(0, 1, 0, emailTranscriptText)
                    }
                }
            }

            // "More options" opens the dialog of the options the chat's state allows, while it allows one.
            if (moreOptions().isNotEmpty()) {
                val moreOptionsText = SpannableString(getString(R.string.livechat_more_options))
                moreOptionsText.setSpan(customTypeFaceSpan, 0, moreOptionsText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                menu.add(0, R.id.more_options, 0, moreOptionsText)
            }

            if (activity?.window != null)
                activity?.window?.statusBarColor = ColorUtil.getColor(
                    activity,
                    R.color.livechat_status_bar
                )
            if (ObjectUtil.isNotNull(context)) {
                val colorDrawable = ColorDrawable(
                    ColorUtil.getColor(
                        context,
                        R.color.livechat_action_bar
                    )
                )
                actionBar?.setBackgroundDrawable(colorDrawable)
            }

            updateSubtitle()
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The options the chat's state allows: ending a chat that waits or is open, the feedback view
     * where leaving leads to it, and the transcript where item 1 offers it.
     */
    private fun moreOptions(): List<DialogOption> {
        val current = chat ?: return emptyList()
        val transcript = current.status == 4 && LiveChatUtil.getString(current.attenderid).isNotEmpty() &&
            !TextUtils.isEmpty(current.visitorid) && LiveChatUtil.isEmailTranscriptOptionEnabled() && LiveChatUtil.showEmailTranscript()
        return listOfNotNull(
            DialogOption(R.id.end_chat, getString(R.string.livechat_end_chat), android.R.drawable.ic_menu_close_clear_cancel)
                .takeIf { current.status == 1 || current.status == 2 },
            DialogOption(R.id.feedback, getString(R.string.feedback_title), android.R.drawable.btn_star_big_off)
                .takeIf { canSendFeedback || isChatInProgress() },
            DialogOption(R.id.chat_transcript, getString(R.string.livechat_email_transcript), android.R.drawable.ic_dialog_email)
                .takeIf { transcript }
        )
    }

    // A tap on an option runs it through onMoreOptionSelected, which dismisses the dialog.
    private fun showMoreOptionsDialog() {
        val options = DialogOptionsAdapter(moreOptions())
        moreOptionsDialog = AlertDialogUtil.getAlertDialogBuilder(context ?: return)
            .setTitle(R.string.livechat_more_options)
            .setAdapter(options) { _, which -> onMoreOptionSelected(options, this, which) }
            .show()
    }

    private fun resetChatState() {
        // Drops the "question" argument so it is not applied again to the placeholder chat.
        arguments?.remove("question")
        chat = null
        chatId = "temp_chid"
        conversationId = null
        onMessagesLoaded(emptyList())
    }

    private fun setTextAndMoveCursor(editText: EditText, text: String) {
        editText.setText(text)
        // Places the cursor after the inserted text.
        editText.setSelection(editText.length())
        updateSendButtonState(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to the activity, so fragments in the same activity share this view model.
        chatViewModel = ViewModelProvider(requireActivity()).get(ChatViewModel::class.java)

        if (activity != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager
                .getInstance(requireActivity()).registerReceiver(
                    chatBroadcastReceiver, IntentFilter("receivelivechat")
                )
        }

        return inflater.inflate(R.layout.livechat_chat_fragment, container, false).apply {
            chatViewHolder = ChatViewHolder(this).apply {
                getMessageEditText()?.onFocusChangeListener =
                    View.OnFocusChangeListener { _, hasFocus ->
                        onMessageFocusChange(hasFocus)
                    }

                getMessageEditText()?.setOnClickListener {
                    onScrollButtonClick(it)
                }

            }

            arguments?.let {
                chatId = it.getString("chid", null)
                // Falls back to "acknowledgement_key" when "convID" is absent.
                conversationId = it.getString("convID", null) ?: it.getString(
                    "acknowledgement_key", null
                )
                this@ChatFragment.departmentId = it.getString("department_id", null)
                this@ChatFragment.departmentName = it.getString("department_name", null)
                // unreadCount is held in the companion, so it is shared by every ChatFragment
                // instance. It reads 0 when the key is missing.
                unreadCount = if (arguments != null) it.getInt(
                    "unreadCount", 0
                ) else null

                if (ObjectUtil.isNotNullAndNotEmpty(conversationId) && arguments?.getBoolean(
                        "is_triggered_chat", false
                    ) == true
                ) {
                    // The chat id falls back to the conversation id, then to "trigger_temp_chid".
                    chatViewModel.setAndRefreshCurrentConversationData(
                        conversationId,
                        chatId ?: conversationId ?: "trigger_temp_chid"
                    )
                }

                if (ObjectUtil.isNotNullAndNotEmpty(conversationId) && arguments?.getBoolean(
                        "initiate_trigger_api", false
                    ) == true
                ) {
                    lifecycleScope.launch {
                        val response = chatViewModel.initiateTriggerApi(
                            chatId!!,
                            isWidgetInteraction = ObjectUtil.orFalse(
                                arguments?.getBoolean(
                                    "is_widget_interaction",
                                    false
                                )
                            )
                        )
                        // On failure a toast appears only for waiting chats that carry a bot id,
                        // using the server message when it is non-empty. The fragment then returns
                        // to the placeholder chat with input re-enabled and messages cleared.
                        if (response.isSuccess.not()) {
                            val errorMessage = (response.error as SalesIQResult.Error).message
                            val chatMetaData = WaitingChatUtil.getWaitingChatDetails(chatId)
                            if (chatMetaData?.botId != null) {
                                if (ObjectUtil.isNotNullAndNotEmpty(errorMessage)) {
                                    MobilistenUtil.showToast(
                                        errorMessage!!
                                    )
                                } else {
                                    MobilistenUtil.showToastFromResource(R.string.livechat_error)
                                }
                            }

                            chatId = "temp_chid"
                            conversationId = null
                            chatViewHolder.getMessageEditText()?.isEnabled = true
                            chatViewHolder.getMessageInputLayout().alpha = 1f
                            conversationHandler?.cancel()
                            onMessagesLoaded(emptyList())
                        }
                    }
                }

                // These steps run in order inside one coroutine, so the connected state is handled
                // only after any trigger wait finishes. Pending interactions are processed last.
                // This block runs only when arguments are present.
                lifecycleScope.launch {
                    waitForTriggerIfNeeded()
                    handleLiveChatConnectedState(chatId, conversationId)
                    processPendingInteraction()
                }
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    internal fun updateMessages(messagesListUnsent: MutableList<Message>) {
        if (adapter != null) {
            if (adapter?.chat == null || chat?.chid != adapter?.chat?.chid) {
                if (ObjectUtil.isNotNull(chat)) {
                    adapter?.setChat(chat)
                }
            }
            var wasScrolledtoTop = false
            if (ObjectUtil.isNotNull(layoutManager)) {
                wasScrolledtoTop = layoutManager?.findFirstVisibleItemPosition() == 0
            }
            val messagesTobeShown = messagesListUnsent.toMutableList<Message?>()
            val conversationStatus = chat?.status
            if (ObjectUtil.isNotNull(conversationStatus) && (chat?.status == 1 || chat?.status == 6 || chat?.status == 5)) {
                if(messagesListUnsent.isNotEmpty() && !getChatViewModel().messagesSyncDataStateFlow.value.isAllMessagesReceivedFromTop){
                    // Sorting by descending sequenceId and taking the last entry yields the lowest
                    // sequenceId loaded. For ids 5, 7 and 9 that is 5, which is not 1, so a null
                    // entry is appended.
                    val lastMessage = messagesListUnsent.sortedByDescending {
                        it.sequenceId
                    }.lastOrNull()
                    if (lastMessage?.sequenceId != 1L) {
                        // The null entry stands in for older history not yet loaded. It is added
                        // only while the sync state says the top has not been fully received.
                        messagesTobeShown.add(null)
                    }

                }
                // With nothing loaded but more data available at the bottom, the null entry goes
                // at index 0, the opposite end from the one added for older history.
                if (messagesListUnsent.isEmpty() && getChatViewModel().messagesSyncDataStateFlow.value.hasMoreDataAvailableAtBottom) {
                    messagesTobeShown.add(0, null)
                }

            } else {
                if (ObjectUtil.isNotEmpty(conversationId) && WaitingChatStore.getWaitingChatDetails(conversationId) != null) {
                    val details = WaitingChatStore.getWaitingChatDetails(conversationId)
                    val currentTime = ChatClock.currentTime()
                    val botName = details?.botName
                    // When the waiting chat details have no bot id, "bot" is used.
                    val botId = details?.botId ?: "bot"
                    val sender = Message.Sender(botName, NameUtil.getInitials(botName))
                    val formattedTime = DateUtil.getFormattedTime(currentTime)
                    val canShowOperatorImageInChat = LiveChatUtil.canShowOperatorImageInChat()
                    // A temporary typing message from the bot is put at index 0. The copy
                    // overrides the sender to "bot" and sets isBot and isTyping.
                    messagesTobeShown.add(
                        0,
                        Message(
                            conversationId,
                            null,
                            "temp_chid",
                            Message.MessageType.Text,
                            Message.MessageStatus.Sending,
                            currentTime.toString(),
                            "",
                            null,
                            null,
                            null,
                            currentTime,
                            currentTime,
                            botId,
                            botName,
                            sender,
                            isTemporaryMessage = true,
                            isRead = false,
                            canShowOperatorImage = canShowOperatorImageInChat,
                            isLastMessage = true,
                            formattedClientTime = formattedTime
                        ).copy(sender = "bot", isBot = true, isTyping = true)
                    )
                }

            }

            // The flag is cleared before the reset, so the reset runs for just one update.
            if (getChatViewModel().dismissEditReplyLayoutInNextUpdate) {
                getChatViewModel().dismissEditReplyLayoutInNextUpdate = false
                getChatViewModel().resetMessageActionState()
            }

            val recyclerView = chatViewHolder.messagesRecyclerView
            // The state and first position are read before the list is replaced, because
            // submitting changes the positions.
            val oldState = recyclerView.layoutManager?.onSaveInstanceState()
            val isScrolledtoTopBeforeUpdate = getFirstVisiblePosition() == 0

            // An adapter that already holds messages gets the list submitted. An empty one gets
            // the full list, a full refresh and a scroll to the latest message.
            if (hasMessages()) {
                adapter?.submitMessages(messagesTobeShown)
            } else {
                adapter?.setMessages(messagesTobeShown)
                adapter?.notifyDataSetChanged()
                scrollToLatest()
            }

            if (isScrolledtoTopBeforeUpdate) {
                scrollToLatest()
            }
            // This runs after scrollToLatest, so when the list started at position 0, the saved layout state
            // wins over that scroll.
            if (wasScrolledtoTop) {
                recyclerView.layoutManager?.onRestoreInstanceState(oldState)
            }

            // The early return keeps the loading view visible while refreshMessages fetches
            // messages for an empty adapter. Both paths still refresh and update the hand-off
            // banner.
            if ("temp_chid" != this.chatId && arguments?.getBoolean("is_from_start_chat") != true && adapter?.itemCount == 0) {
                chatViewHolder.loadingView.visibility = View.VISIBLE
                refreshMessages()
                updateHandOffBanner(messagesListUnsent)
                return

            }
            chatViewHolder.loadingView.visibility = View.GONE
        }
        refreshMessages()
        updateHandOffBanner(messagesListUnsent)
    }

    fun updateSendButtonState(isSoftRemoval: Boolean) {
        // This is true only until isPendingReset is first assigned, so the first call never takes
        // the early returns below.
        val isEditTextEmpty = isPendingReset == null
        val pendingEdit = hasPendingEdit()
        val sendAllowed = isSendAllowed()
        val formEligible = isFormEligible()
        if (formEligible) {
            isPendingReset = false
            // attachIconState keeps the form icon and its tint from being reapplied on every call
            // while the form stays eligible.
            if (attachIconState != true) {
                chatViewHolder.sendIcon.setImageResource(R.drawable.ic_form_send)
                if (ObjectUtil.isNotNull(context)) {
                    val color = if (sendAllowed) R.attr.send_icon_enabled_color else R.attr.send_icon_disabled_color
                    chatViewHolder.sendIcon.drawable.colorFilter =
                        PorterDuffColorFilter(ColorUtil.getAttributeColor(context, color), PorterDuff.Mode.SRC_ATOP)
                }
                attachIconState = true
            }

        } else {
            attachIconState = false
            // The send icon is redrawn only when leaving the form state or on the first call.
            if (isPendingReset != true && context != null) {
                chatViewHolder.sendIcon.setImageDrawable(
                    LiveChatUtil.changeDrawableColor(
                        context,
                        R.drawable.ic_chat_send,
                        ColorUtil.getAttributeColor(context, R.attr.send_icon_color)
                    )
                )
            }
            isPendingReset = true
        }
        val alpha: Float
        // A soft removal always disables the button. Otherwise sending is enabled for an eligible,
        // allowed form or a pending edit.
        if ((formEligible && sendAllowed && !isSoftRemoval) || (pendingEdit && !isSoftRemoval)) {
            // Listeners already attached means the button is already enabled, so the work is
            // skipped.
            if (chatViewHolder.sendButtonLayout.hasOnClickListeners() && !isEditTextEmpty) {
                return
            }

            chatViewHolder.sendButtonLayout.setOnClickListener(this)
            chatViewHolder.sendButtonLayout.setOnTouchListener(this)
            alpha = 1f
            LiveChatUtil.applySelectableItemBackground(chatViewHolder.sendButtonLayout)
        } else {
            // No listeners means the button is already disabled.
            if (!(chatViewHolder.sendButtonLayout).hasOnClickListeners() && !isEditTextEmpty) {
                return
            }

            chatViewHolder.sendButtonLayout.setOnClickListener(null)
            chatViewHolder.sendButtonLayout.setOnTouchListener(null)
            chatViewHolder.sendButtonLayout.setBackgroundResource(0)
            alpha = 0.52f
        }

        chatViewHolder.sendIcon.alpha = alpha
    }

    internal fun getScrollHistory(): MessageScrollHistory = scrollHistory

    internal fun getChatId(): String? {
        // The returned value comes from the "question" argument, falling back to
        // ZohoLiveChat.Chat.getQuestion(). Any non-null value is also written into the message
        // field.
        var chatId = arguments?.getString("question", null)
        if (chatId == null) {
            chatId = ZohoLiveChat.Chat.getQuestion()
        }
        if (ObjectUtil.isNotNull(chatId)) {
            setTextAndMoveCursor(chatViewHolder.msgEditText, chatId)
        }

        return chatId
    }

    fun updateSubtitle() {
        // The checks run in order, and the first match sets the subtitle and returns. If none
        // match, updateTitle runs.
        if (chatViewHolder.chatStatusLayout.visibility == View.VISIBLE && (chat?.status == 3 || chat?.status == 4)) {
            val waitingChat = MessageFormatter.getInstance()
                .format(LiveChatUtil.unescapeHtml(chat?.question))

            // A non-empty visitid prefixes the question. With visitid "12" and question "Hi" the
            // subtitle is "#12 | Hi".
            val s = if (ObjectUtil.isNotNull(chat?.visitid)) {
                if (chat?.visitid?.isNotEmpty() == true) {
                    "#${chat?.visitid} | $waitingChat"
                } else {
                    "$waitingChat"
                }
            } else {
                "$waitingChat"
            }

            actionBar?.subtitle = s

            return
        } else if (LiveChatUtil.isFormContextStarted() && ObjectUtil.isNotNull(chat) && ((chat?.status == 5 || chat?.status == 1) && (chat?.chid == "temp_chid" || chat?.isTriggeredChat == true || (chat?.chid.equals(ChatSession.getPreferences()?.getString("proactive_chid", ""), true)) && LiveChatUtil.isProActiveFormContextStarted()))) {
            actionBar?.setSubtitle(R.string.form_context_status)

            return
        } else if ((ObjectUtil.isNotNull(chat) && (chat?.status == 1 || chat?.status == 5)) && ((chat?.attenderEmail == null || (ObjectUtil.isNotNull(chat?.attenderEmail) && chat?.attenderEmail?.isEmpty() == true)) && chat?.chid != "temp_chid" && chat?.isTriggeredChat != true)) {
            actionBar?.subtitle = getChatViewModel().getStatusMessage(chat?.chid ?: null, StatusMessages.Type.WaitingMessage)
            return
        } else if (ZohoSalesIQ.Chat.getTitle().isNullOrEmpty() && ObjectUtil.isNotNull(
                chat
            ) && (chat?.attenderName != null && chat?.attenderName?.isNotEmpty() == true)
        ) {
            val s = MessageFormatter.getInstance().format(chat?.attenderName?.let { ObjectUtil.sanitize(it) })
            actionBar?.subtitle = s
            return
        }

        updateTitle()
    }

    override fun onMessageSelected(message: Message) {
        showMessageActions(message)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The conversation job is cancelled here so it stops running past this point.
        conversationHandler?.cancel()
        if (activity != null) {
            LocalBroadcastManager.getInstance(requireActivity())
                .unregisterReceiver(chatBroadcastReceiver)
        }
    }

    fun buildMessage(
        chat: SalesIQChat?,
        message: String?,
        currentTimeInSeconds: Long,
        messageType: Message.MessageType,
        messageState: Message.MessageStatus
    ): Message? {
        // With no chat there is nothing to address the message to, so null is returned.
        if (chat == null) {
            return null
        }
        // The same timestamp fills all three time fields of the new message.
        return Message.createMessage(
            chat.convID,
            chat.visitorid,
            chat.chid,
            messageType,
            messageState,
            currentTimeInSeconds,
            "",
            message,
            currentTimeInSeconds,
            currentTimeInSeconds,
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName()
        )
    }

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
     * Then the file is sent; a share without a preview file is first copied into the cache.
     */
    fun saveSharedFile(stream: InputStream, file: File?, mimeType: String?, fileSize: Long, fileName: String?, time: Long?, forward: Boolean = false) {
        lifecycleScope.launch(Dispatchers.IO) {
            // Writes the shared content into the target file
            file?.let { target ->
                if (target.length() == 0L) // else the preview's copy has used the stream up
                    target.outputStream().use { stream.copyTo(it) }
            }
            val shared = file ?: FileUtil.writeFileToCacheDirectory(stream, FileUtil.getFileName(fileName, time ?: ChatSession.getCurrentTime()))
            if (shared != null) withContext(Dispatchers.Main) { sendFileMessage(null, shared, mimeType, fileSize, fileName, time) }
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

    fun leaveMissedConversation(chatKey: String) {
        val chat = LiveChatUtil.getChat(chatKey)
        // Status 7 and chats without a department are not left as missed. The chat state is reset
        // locally instead.
        if (chat.isNotNull() && chat.deptid.isNotNull() && chat.status != 7) {
            chatViewHolder.messageInput().setText("")
            getChatViewModel().leaveAsMissedConversation(chat.chid, chat.convID, chat.deptid!!, chat.question, ZohoSalesIQ.ActivityInfo.of(activity)) { missed ->
                // The wait is over; the screen goes on with the missed chat, as with a chat the server started.
                countdownTimer?.cancel()
                chatViewHolder.countdownLayout().visibility = View.GONE
                onStartChatResult(this, chat.question, HttpURLConnection.HTTP_OK, missed)
            }
        } else {
            updateQueuePositionLayout()
            LiveChatPrefs.resetChatState()
        }
    }

    fun sendPendingImage() {
        try {
            if (PendingImageHolder.isPending && PendingImageHolder.imageFile.isNotNull()) {
                // The flag is cleared before copying, so a failed copy is logged and not retried
                // on the next call.
                PendingImageHolder.isPending = false
                val name = PendingImageHolder.imageFile.name
                val filepath = FileUtil.putImageInSdcard(PendingImageHolder.imageFile, name)
                sendFileMessage(null, filepath, "image/jpg", filepath.length(), name)
                PendingImageHolder.imageFile = null
            }
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
    }

    fun openStream(data: Uri?): InputStream? = try {
        if (data.toString().startsWith("content://"))
            activity?.contentResolver?.openInputStream(data!!)
        else
            FileInputStream(data?.path)
    } catch (e: Throwable) {
        LiveChatUtil.log(e)
        null
    }

    fun shouldDisableInput(): Boolean {
        val shouldDisableInput = if (chat.isNotNull() && layoutManager.isNotNull()) {
            getChatViewModel().getMessagesStateFlow().value?.lastOrNull()?.let { message ->
                if (chat?.isBotAttender == true) {
                    // In bot chats, a last message sent by this visitor or one that is an input
                    // card always disables input.
                    var disable = if (message.sender != LiveChatUtil.getAnnonID() && !message.isInputCard) {
                        if (message.meta.isNotNull()) {
                            val action = message.meta.action
                            if (action != null && action.equals("pending", true)) {
                                // A pending bot action keeps the input disabled for three minutes after it was sent
                                val diff = ChatSession.getServerTime() - message.serverTime
                                // The diff is measured in server time. With 60000 ms since the
                                // message was sent, a refresh is scheduled 120000 ms later, when
                                // the three minutes run out.
                                if (diff < 180000L) {
                                    // Cancel any earlier refresh so only one is pending; a new
                                    // check replaces the old deadline.
                                    refreshHandler?.removeMessages(0)
                                    refreshHandler?.sendEmptyMessageDelayed(0, 180000 - diff)
                                    true
                                } else {
                                    false
                                }
                            } else {
                                message.meta.hideInput == true
                            }
                        } else {
                            false
                        }
                    } else {
                        true
                    }
                    // A department form disables input no matter what the earlier checks found.
                    if (!message.isDepartmentForm) {
                        if (message.meta?.behaviour.isNotNull() &&
                            message.meta?.behaviour?.equals("wait_for_user_input", true) == true &&
                            message.meta.allowTyping == false
                        ) {
                            disable = true
                        }
                    } else {
                        disable = true
                    }
                    disable
                } else if (!message.isDepartmentForm && (!message.meta.isNotNull() || message.meta.hideInput != true)) {
                    message.meta?.behaviour.isNotNull() &&
                            message.meta?.behaviour?.equals("wait_for_user_input", true) == true &&
                            message.meta.allowTyping == false
                } else {
                    true
                }
            } ?: false
        } else {
            false
        }
        // Status 4 or 3 overrides every rule above and keeps input enabled.
        if (shouldDisableInput) {
            if (chat.isNotNull() && (chat?.status == 4 || chat?.status == 3)) {
                return false
            }
            return true
        }
        return false
    }

    override fun onMessageAction(message: String, actionType: Message.Type?, actionData: Any?, slashCommand: String?) {
        // resp is null only when action type, action data and slash command are all absent.
        val resp = if (actionType != null || actionData != null || slashCommand != null)
            Message.RespondedMessage(actionType, actionData, slashCommand)
        else
            null
        if (chat != null) {
            chatViewHolder.messageInput()?.let {
                LiveChatUtil.hideKeyboard(it)
            }
            // Status 2 sends right away. Status 6 may first need consent. Any other status sends
            // nothing.
            if (chat?.status == 2) {
                sendTextMessage(message, resp)
            } else if (chat?.status == 6) {
                if (LiveChatUtil.requireChatGDPRConsent()) {
                    val policyTitle = SpannableString(getString(Strings.chatConsentMessage))
                    val agreeInfo = getString(Strings.chatConsentPolicyLinkText)
                    val policyUrl = LiveChatUtil.getChatConsentPolicyUrl()
                    val policyTitleWithUrl: SpannableString
                    if (!TextUtils.isEmpty(policyUrl)) {
                        policyTitleWithUrl = SpannableString("$policyTitle $agreeInfo")
                        // The span starts one past the title to skip the joining space. For a
                        // 5-character title, the link covers index 6 to the end.
                        policyTitleWithUrl.setSpan(
                            ConsentPolicyClickSpan(policyUrl, this),
                            policyTitle.length + 1,
                            policyTitleWithUrl.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        val colorSpan = ForegroundColorSpan(ContextUtil.getThemeColor(activity))
                        policyTitleWithUrl.setSpan(
                            colorSpan,
                            policyTitle.length + 1,
                            policyTitleWithUrl.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    } else {
                        policyTitleWithUrl = policyTitle
                    }

                    AlertDialogUtil.showAlertDialog(
                        context,
                        getString(Strings.chatConsentTitle),
                        policyTitleWithUrl,
                        getString(Strings.chatConsentAccept),
                        { _, _ ->
                            if (resp != null) sendMessage(message, resp) else handlePendingMessage(message)
                            updateQueuePositionLayout()
                        },
                        negativeButtonText = getString(Strings.chatConsentDecline),
                        negativeButtonColor = ContextUtil.getColorAttribute(context, Attrs.dialogNegativeButtonColor),
                        cancelListener = DialogInterface.OnCancelListener { dialog ->
                            activity?.also {
                                // Cancelling the dialog sends the text as a reopen question
                                // instead of a normal message, and only while the fragment is
                                // attached to an activity.
                                sendReopenQuestion(message)
                                dialog.cancel()
                            }
                        }
                    )
                } else {
                    if (resp != null) sendMessage(message, resp) else handlePendingMessage(message)
                    updateQueuePositionLayout()
                }
            }
        }
    }

    fun sendReopenQuestion(message: String): Long {
        val currentTime = ChatSession.getServerTime()
        val msg = MessageFactory.createMessage(
            chat,
            message,
            currentTime, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), null, Message.Type.ReopenQuestion, Message.Status.Sending
        )
        msg?.let {
            // The second argument is true only when the list shows position 0 first.
            getChatViewModel().addMessageAsync(it, (getFirstVisiblePosition() == 0))
        }
        // Returns the timestamp given to the message so the caller can match it later.
        return currentTime

    }

    fun showDialog(message: String, positiveText: String, listener: DialogInterface.OnClickListener?, dismissListener: DialogInterface.OnDismissListener?) {
        AlertDialogUtil.showAlertDialog(
            context,
            message = message,
            positiveButtonText = positiveText,
            positiveClickListener = listener,
            dismissListener = dismissListener
        )
    }

    override fun transferToDepartment(department: Department, chatId: String) {
        if (ChatSessionHelper.isChatAvailable()) {
            // The chat is looked up by the given id first, then "temp_chid", then this fragment's
            // id or "trigger_temp_chid".
            chat = LiveChatUtil.getChat(chatId) ?: LiveChatUtil.getChat("temp_chid") ?: LiveChatUtil.getChat(this.chatId ?: "trigger_temp_chid")
            val request = ChatActionTask(chat, LiveChatUtil.getAVUID(), department.name, transferData())
            request.setListener(this)
            request.start()
            updateQueuePositionLayout()
        } else {
            Toast.makeText(context, Strings.chatUnavailableMessage, Toast.LENGTH_SHORT).show()
        }
    }

    fun attachLayoutListener() {
        // The flag stops the same layout listener from being registered twice.
        if (!isKeyboardVisible2) {
            chatViewHolder.chatListView().viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            isKeyboardVisible2 = true
        }
    }

    fun updateAdvertiseBadge() {
        // Status 4 or 3 hides the badge for an existing chat. With no chat, the badge gets a
        // different click handler.
        if (chat != null && chat?.status != 4 && chat?.status != 3 && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeLayout().visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeButton().setOnClickListener { view -> onChatAdvertiseBadgeClick(view) }
            if (chatViewHolder.chatListView().isNotNull()) {
                scrollToLatest()
            }
        } else if (chat == null && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeLayout().visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeButton().setOnClickListener { view -> onNoChatAdvertiseBadgeClick(view) }
            if (chatViewHolder.chatListView().isNotNull()) {
                scrollToLatest()
            }
        } else {
            chatViewHolder.advertiseBadgeLayout().hide()
        }
    }

    fun selectDepartmentAndSendQuestion(
        chat: SalesIQChat?,
        question: String?,
        respondedMessage: Message.RespondedMessage?
    ) {
        // The chat is looked up in order: the passed chat, then "temp_chid", then chatId, then
        // "trigger_temp_chid" when chatId is null.
        this.chat = chat ?: LiveChatUtil.getChat("temp_chid")
        if (this.chat == null) {
            this.chat = LiveChatUtil.getChat(chatId ?: "trigger_temp_chid")
        }
        if (ObjectUtil.isNotEmpty(this.chat)) {
            this.chat?.question = question
            val requireChatGDPRConsent = LiveChatUtil.requireChatGDPRConsent()
            if (!requireChatGDPRConsent) {
                ProviderUtil.syncConversation(this.chat)
            }
            // Statuses 5 and 6 both count as closed for the department lookup.
            val isClosedChat = this.chat?.status == 6 || this.chat?.status == 5
            val departments = DepartmentUtil.getDepartments(isClosedChat, null, this.chat?.convID)
            val department: Department
            val chatToSend: SalesIQChat?
            var questionToSend: String? = null
            if (ObjectUtil.isNotEmpty(this.chat?.deptid) && this.chat?.deptid?.isNotEmpty() == true) {
                // A chat that already has a department moves from status 6 to 5 and is synced
                // before its question is sent.
                if (this.chat?.status == 6) {
                    this.chat?.status = 5
                    ProviderUtil.syncConversation(this.chat)
                }
                department = DepartmentUtil.getDepartment(this.chat?.deptid)
                chatToSend = this.chat
                if (chatToSend != null) {
                    questionToSend = chatToSend.question
                }
            } else if (departments.size != 1) {
                if (departments.isNotEmpty()) {
                    // Let the user pick a department before the chat goes on
                    val adapter = DepartmentAdapter(activity, departments)
                    // With no activity the builder is null and no dialog is shown, but the method
                    // still returns.
                    val builder = activity?.let { AlertDialogUtil.getAlertDialogBuilder(it) }
                    val layout = RelativeLayout(activity)
                    layout.setPadding(0, 0, 0, DisplayUtil.dpToPx(10f))
                    val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    )
                    val listView = ListView(activity)
                    listView.layoutParams = params
                    listView.adapter = adapter
                    listView.divider = null
                    layout.addView(listView)
                    val titleView = TextView(activity)
                    titleView.setText(R.string.livechat_department_selection_title)
                    titleView.setPadding(
                        DisplayUtil.dpToPx(10f),
                        DisplayUtil.dpToPx(20f),
                        DisplayUtil.dpToPx(10f),
                        0
                    )
                    titleView.gravity = Gravity.CENTER
                    titleView.textSize = 20f
                    builder?.setCustomTitle(titleView)
                    builder?.setView(layout)
                    val dialog = builder?.create()
                    listView.setOnItemClickListener { parent, view, position, id ->
                        onDepartmentSelected(
                            listView, this, requireChatGDPRConsent, respondedMessage, dialog,
                            parent, view, position, id
                        )
                    }
                    dialog?.setOnCancelListener { dialogInterface -> onDialogDismissed(this, dialogInterface) }
                    dialog?.show()
                    // Nothing is sent on this path. Sending continues from onDepartmentSelected,
                    // or stops in onDialogDismissed if the dialog is cancelled.
                    return
                }
                // With no departments and a status other than 5 or 6, the conversation row is
                // deleted and the active chat cleared, so the question is dropped.
                if (this.chat?.status != 5 && this.chat?.status != 6) {
                    ProviderUtil.delete(
                        activity?.contentResolver,
                        ChatContract.Conversations.CONTENT_URI,
                        "CHATID=?",
                        arrayOf(this.chat?.chid)
                    )
                    this.chat = null
                    LiveChatUtil.removeActiveChatPKID()
                    hideQueueViews()
                    return
                }
                // With no departments and status 5 or 6, the chat is kept but its question is
                // emptied, its status set to 6 and its Question message deleted.
                this.chat?.question = ""
                this.chat?.status = 6
                ProviderUtil.syncConversation(this.chat)
                this.chat?.chid?.let { chid ->
                    chatViewModel.deleteMessage(chid, Message.Type.Question)
                }
                hideQueueViews()
                return
            } else {
                // Only one department is available, so it is assigned directly
                this.chat?.deptid = departments.first().id
                this.chat?.departmentName = departments.first().name
                // When GDPR consent is required, the sync is skipped unless the status is 6, which
                // is first moved to 5.
                if (!requireChatGDPRConsent || this.chat?.status == 6) {
                    if (this.chat?.status == 6) {
                        this.chat?.status = 5
                    }
                    ProviderUtil.syncConversation(this.chat)
                }
                department = DepartmentUtil.getDepartment(departments.first().id)
                chatToSend = this.chat
                if (chatToSend != null) {
                    questionToSend = chatToSend.question
                }
            }
            sendQuestionMessage(
                chatToSend,
                questionToSend,
                LiveChatUtil.getChatConsentConfig(),
                department.isAvailable,
                respondedMessage
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (ObjectUtil.isNotEmpty(activity)) {
                    activity?.onBackPressed()
                }
                return true
            }

            R.id.voc -> return true
            R.id.more_options -> {
                showMoreOptionsDialog()
                return true
            }
            // Items 2 and 1 are matched by raw id. The chat is resolved from the arguments only if
            // it is not yet set, and convID takes priority over chid.
            2 -> {
                if (chat == null) {
                    val chid = if (ObjectUtil.isNotEmpty(arguments)) arguments?.getString(
                        "chid",
                        null
                    ) else null
                    val convID = if (ObjectUtil.isNotEmpty(arguments)) arguments?.getString(
                        "convID", null
                    ) else null
                    chat = if (ObjectUtil.isNotEmpty(convID)) {
                        LiveChatUtil.getChatFromConvID(convID)
                    } else {
                        LiveChatUtil.getChat(chid)
                    }
                }
                if (ObjectUtil.isNotEmpty(chat)) {
                    showClearChatDialog()
                }
                return true
            }
            1 -> {
                showInputDialog()
                return true
            }
            else -> return false
        }
    }

    fun requestCameraPermission() {
        if (activity != null) {
            // When a rationale is due, a dialog with request code 301 is shown instead of the
            // system prompt.
            if (PermissionUtil.shouldShowRationale(Manifest.permission.CAMERA)) {
                PermissionUtil.showPermissionDialog(
                    activity,
                    301,
                    activity?.getString(R.string.livechat_gallery_camera_permission_request_text)
                ).setOnDismissListener { dialog -> onUploadDismissed(this, dialog) }
            } else {
                permissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    override fun onCancelMessageTransfer(chatId: String, messageId: String) {
        chatViewModel.cancelMessageTransfer(chatId, messageId)
    }

    fun showChatConsentDialog(pendingValue: String?, listener: DialogInterface.OnClickListener?) {
        var consentText: SpannableString = SpannableString(getString(R.string.livechat_chat_consent_alert_text))
        val consentPolicy = getString(R.string.livechat_consent_policy)

        val policyUrl = LiveChatUtil.getChatConsentPolicyUrl()
        if(!TextUtils.isEmpty(policyUrl)) {
             // The +1 skips the space added before the policy text. For a 3-character alert and
             // "Policy", policyStart is 4 and the spans cover 4..10, the policy word only.
             val policyStart = consentText.length + 1
             consentText = SpannableString("$consentText $consentPolicy")
             consentText.setSpan(
                ConsentPolicySpan(policyUrl),
                policyStart,
                consentText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
             consentText.setSpan(
                ForegroundColorSpan(
                    ContextUtil.getThemeColor(
                        activity
                    )
                ),
                policyStart,
                consentText.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        AlertDialogUtil.showAlertDialog(
            context, getString(R.string.livechat_chat_consent_alert_title),
            consentText, getString(R.string.livechat_chat_consent_affirmative_action),
            listener,
            negativeButtonText = getString(R.string.livechat_follow_up_dialog_editbutton_message),
            negativeButtonClickListener = { dialog, which -> onSuggestionSelected(this, pendingValue, dialog, which) },
            negativeButtonTextColor = ContextUtil.resolveColor(context, R.drawable.salesiq_selfie),
            onCancelListener = { dialog -> onEditDialogDismiss(this, pendingValue, dialog) }
        )
    }

    fun updateQueueLayout() {
        val queueEnabled: Boolean
        if (LiveChatUtil.isConversationEnabled()) {
            queueEnabled = (!LiveChatUtil.getEmbedStatus() && LiveChatPrefs.isOfflineMessageEnabled()) &&
                    !((chat?.status == 2) ||
                            (chat?.status == 7) ||
                            (chat?.status == 4))
        } else {
            queueEnabled = (!LiveChatUtil.getEmbedStatus() && LiveChatPrefs.isOfflineMessageEnabled()) &&
                    !((chat?.status == 2) ||
                            (chat?.status == 7))
        }

        // A null chat counts as unable to show the queue layout, so the offline message still
        // shows when the queue is enabled.
        if(queueEnabled && !(chat?.canShowQueueLayout() ?: false)) {
            chatViewHolder.offlineMessageTextView.visibility = View.VISIBLE
            chatViewHolder.offlineMessageTextView.text = context?.let { LiveChatUtil.getOfflineMessage(it) }
        }else{
            chatViewHolder.offlineMessageTextView.visibility = View.GONE
        }
    }

    fun refreshMessages() {
        // The anchor view is set only for status 2 with a non-bot attender. Every other case
        // clears it.
        val isChatOpen = chat?.status == 2
        if (isChatOpen) {
            if (chat?.isBotAttender == true) {
                getInputHelper().setAnchorView(null)
            } else {
                if (chat?.status == 2) {
                    if (chat?.isBotAttender == false) {
                        getInputHelper().setAnchorView(chatViewHolder.anchorView)
                    }
                }
            }
        } else {
            getInputHelper().setAnchorView(null)
        }


        // Status 3 or 4 returns early and skips all input setup below. The input is torn down only
        // if an earlier refresh set it up.
        if (ObjectUtil.isNotNull(chat) && (chat?.status == 4 || chat?.status == 3)) {
            if (hasPendingInput) {
                chatViewHolder.inputLayout.visibility = View.GONE
                chatViewHolder.recordingLayout.visibility = View.GONE
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                chatViewHolder.msgEditText.setOnEditorActionListener(null)
                LiveChatUtil.hideKeyboard(chatViewHolder.inputLayout)
            }
            getChatViewModel().isMultipleChatRestrictedAsync {
                // Runs asynchronously. The reopen bar appears only when reopen is enabled,
                // multiple chats are not restricted, and isLoading is true.
                if (LiveChatUtil.isReopenEnabled() && (!it) && isLoading) {
                    chatViewHolder.reopenLayout.visibility = View.VISIBLE
                    updateSubtitle()
                    val view = chatViewHolder.reopenButton
                    view.setOnClickListener {
                        runRefresh(this)
                    }
                } else {
                    chatViewHolder.reopenLayout.visibility = View.GONE
                }
            }
            updateAdvertiseBadge()
            return
        }
        // Records that the input was set up, so a later refresh with status 3 or 4 removes it.
        hasPendingInput = true


        chatViewHolder.reopenLayout.visibility = View.GONE
        if (!isRecording) {
            chatViewHolder.inputLayout.visibility = View.VISIBLE
            chatViewHolder.recordingLayout.visibility = View.GONE
            chatViewHolder.sendButton.visibility = View.VISIBLE
        }

        if (shouldDisableInput()) {
            LiveChatUtil.hideKeyboard(chatViewHolder.inputLayout)
            chatViewHolder.sendButton.setAlpha(0.38f)
            chatViewHolder.msgEditText.removeTextChangedListener(this)
            chatViewHolder.msgEditText.setOnEditorActionListener(null)
            chatViewHolder.msgEditText.isEnabled = false
            setInputRestricted(true)
            // The hint depends on the last operator message. A "pending" action (case is ignored)
            // or an input card with a type each shows the bot input state with its own hint.
            getChatViewModel().getLastOperatorMessage { message ->
                if (ObjectUtil.isNotNull(message?.meta)) {
                    if ("pending".equals(message?.meta?.action, true)) {
                        showBotInputState(this)
                        chatViewHolder.msgEditText.setText("")
                        chatViewHolder.msgEditText.setHint(Strings.pending_action_hint)
                    } else if (ObjectUtil.isNotNull(message?.meta?.inputCard) && ObjectUtil.isNotNull(message?.meta?.inputCard?.type)) {
                        showBotInputState(this)
                        chatViewHolder.msgEditText.setText("")
                        chatViewHolder.msgEditText.setHint(Strings.input_card_hint)

                    }
                }
                // Called again inside the callback because the text and hint may change after the
                // outer call has already run.
                updateSendButtonState()
            }
        } else {
            // A waiting chat with a bot id keeps the field disabled and the send button dimmed.
            val waitingChatDetails = WaitingChatStore.getWaitingChatDetails(this.conversationId)
            if (waitingChatDetails?.botId == null) {
                chatViewHolder.sendButton.setAlpha(1f)
                chatViewHolder.msgEditText.isEnabled = true
            } else {
                chatViewHolder.msgEditText?.isEnabled = false
                chatViewHolder.sendButton?.setAlpha(0.38f)
            }
            chatViewHolder.msgEditText.addTextChangedListener(this)
            chatViewHolder.msgEditText.setOnEditorActionListener { view, actionId, event ->
                onMessageEditorAction(this, view, actionId, event)
            }


            // The draft is restored only when it is non-empty, no reply is in progress, and no
            // edit message with a unique id is set.
            if (ObjectUtil.isNotNull(chat) && chat?.status != 4 && !chat?.draft.isNullOrEmpty() && getChatViewModel().replyMessageUId.value.isNullOrEmpty()) {
                if (getChatViewModel().currentEditMessage.value == null || getChatViewModel().currentEditMessage.value?.uniqueID.isNullOrEmpty()) {
                    setTextAndMoveCursor(chatViewHolder.msgEditText, chat?.draft)
                }
            }
            chatViewHolder.msgEditText.setHint(Strings.type_message_hint)
            setInputRestricted(false)
        }

        updateSendButtonState()
        updateAdvertiseBadge()


    }

    override fun onMessageActionChosen(args: MessageActionArgs) = showEditOrReplyBar(args)

    override fun onReplyBarOpened(message: Message?, viewHolder: ChatViewHolder) = loadMessageImage(message, viewHolder)

    fun showEditOrReplyBar(args: MessageActionArgs) {
        val holder = chatViewHolder
        // The typed text is saved only when no edit is in progress. Moving from one edit to
        // another keeps the text from before the first edit.
        if (getChatViewModel().currentEditMessage.value == null) {
            getChatViewModel().originalMessageContent.value = chatViewHolder.msgEditText.text.toString()
        }
        val message = args.message

        // The close listener is set once per fragment. The flag stops it from being set again on
        // every call.
        if (!isClickListenerAttached) {
            holder.replyCloseButton.setOnClickListener {
                onEditCancelClick(holder, this, it)
            }
            isClickListenerAttached = true
        }
        val layout = holder.replyLayout
        if (ObjectUtil.isNotNull(message)) {
            if (activity != null) {
                // Edit and Reply clear each other's state, so only one of an edit message and a
                // reply id is ever set.
                if (args.actionType == MessageActionType.Edit) {
                    ViewUtil.hide(holder.replyIconView)
                    ViewUtil.hide(holder.replyThumbnailView)
                    getChatViewModel().replyMessageUId.value = null
                    getChatViewModel().currentEditMessage.value = message
                    holder.replyTitleView.text = getString(Strings.edit_message)
                    holder.replyMessageView.text = message.toPreviewText(holder.replyMessageView.textSize)
                    holder.msgEditText.apply {
                        setText(message.content)
                        setSelection(length())
                    }
                } else if (args.actionType == MessageActionType.Reply) {
                    getChatViewModel().currentEditMessage.value = null
                    getChatViewModel().replyMessageUId.value = message.uniqueID
                    val tv = holder.replyTitleView
                    tv.setText(
                        if (LiveChatUtil.showVisitorName()) {
                            EmojiProcessor.getInstance()
                                .process(message.displayName, tv.textSize - DisplayUtils.dpToPx(4f))
                        } else if (message.sender?.startsWith("\$") != false) {
                            requireContext().getString(Strings.you)
                        } else {
                            EmojiProcessor.getInstance()
                                .process(message.displayName, tv.textSize - DisplayUtils.dpToPx(4f))
                        }
                    )
                    holder.replyMessageView.text = message.toPreviewText(holder.replyMessageView.getTextSize())
                    // Only images, videos, articles, files and audio get an icon. Audio uses the
                    // voice-note icon when its attachment is a voice note. Any other type hides
                    // the icon.
                    val iconRes: Int? = when (message.getMessageType()) {
                        Message.Type.Image -> Drawables.ic_image
                        Message.Type.Video -> Drawables.ic_video
                        Message.Type.Article -> Drawables.ic_article
                        Message.Type.File -> Drawables.ic_file
                        Message.Type.Audio -> {
                            val attach = message.attachment
                            if (attach?.attachmentType == Message.Attachment.Type.VoiceNote) Drawables.ic_voice_note
                            else Drawables.ic_audio
                        }

                        else -> null
                    }

                    if (iconRes != null) {
                        holder.replyIconView.apply {
                            setImageDrawable(
                                this@ChatFragment.context?.let {
                                    LiveChatUtil
                                        .changeDrawableColor(
                                            it,
                                            iconRes,
                                            ContextUtil.getColorFromAttr(
                                                this@ChatFragment.context,
                                                Attrs.reply_icon_color
                                            )
                                        )
                                }
                            )
                        }
                        ViewUtil.show(holder.replyIconView)
                    } else {
                        ViewUtil.hide(holder.replyIconView)
                    }
                }
            }


        } else {

            holder.replyFallbackView.setVisibility(View.VISIBLE)


        }
        holder.replyLayout.elevation = DisplayUtils.dpToPx(1f).toFloat()
        // The bar only animates open when no keyboard height is recorded. Otherwise only the
        // message image is loaded.
        if (getKeyboardHeight() == 0f) {
            ViewUtil.hide(chatViewHolder.bottomSpacerView)
            layout.measure(
                View.MeasureSpec.makeMeasureSpec(
                    (layout.parent as ViewGroup).width,
                    View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            // The bar starts at height 0, so it opens from collapsed instead of flashing at full
            // size.
            layout.layoutParams.apply {
                height = 0
                layout.layoutParams = this
            }

            // This must be read before the second measure below. The first measure leaves the
            // bar's natural height here, and measuring again with an exact height of 0 replaces
            // it.
            val endHeight = layout.measuredHeight
            layout.measure(
                View.MeasureSpec.makeMeasureSpec(
                    (layout.parent as ViewGroup).width,
                    View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.EXACTLY
                )
            )

            layout.layoutParams.apply {
                height = 0
                layout.layoutParams = this
            }
            // Reply and edit force the soft keyboard open and focus the field.
            if (args.actionType == MessageActionType.Reply || args.actionType == MessageActionType.Edit) {
                holder.msgEditText.requestFocus()
                activity?.window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                )
                (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(
                    holder.msgEditText,
                    0
                )
            }

            // Read before the bar starts growing, so both listeners get the position from before
            // the layout changes.
            val visibleFirstPosition = getFirstVisiblePosition()

            ensureMessagesLoaded()

            // Grows the bar from 1dp to its natural height over 120 ms. At a density of 2, it goes
            // from 2px up to endHeight.
            ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt(
                    "height",
                    DisplayUtils.dpToPx(1f),
                    endHeight
                )
            ).apply {
                duration = 120L
                addUpdateListener {
                    animateInputHeight(
                        layout, visibleFirstPosition,
                        this@ChatFragment, endHeight, holder, it as ValueAnimator
                    )
                }
                addListener(
                    InputHeightAnimatorListener(
                        layout,
                        visibleFirstPosition, this@ChatFragment, message, holder
                    )
                )
            }.start()
        } else {

            loadMessageImage(message, holder)

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any exception while setting up the chat view closes the screen through onBackPressed.
        runCatching { initChatView() }.onFailure {
            onBackPressed()
        }
    }

    override fun sendMessageFromSuggestion(suggestionsLayout: View, message: String, messageType: Message.MessageType?, webReactionType: String?, webReactionMessageId: String?): Boolean {
        // A responded message is built when any of the three response fields is present. When all
        // three are null, sendMessageOrDefault is used instead.
        val respondedMessage = if ((messageType != null) || (webReactionType != null) || (webReactionMessageId != null)) {
            Message.RespondedMessage(messageType, webReactionType, webReactionMessageId)
        } else {
            null
        }
        if (chat != null) {
            if (chatViewHolder.messageEditText != null) {
                LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)
            }
            // Status 2 sends straight away and returns true. Only statuses 5 and 6 go on to the
            // form and consent checks; every other status returns false without sending.
            if (chat?.status == 2) {
                sendTextMessage(message, respondedMessage)
                return true
            }
            if (chat?.status != 6 && chat?.status != 5) {
                return false
            }
            overlayView = suggestionsLayout

            if (!LiveChatUtil.isFormEnabled()) {
                if (respondedMessage != null)
                    sendMessage(message, respondedMessage)
                else
                    sendMessageOrDefault(message)
            } else if (LiveChatUtil.requireChatGDPRConsent()) {
                val consentText = SpannableString(getString(R.string.siq_chat_consent_message))

                val page = getString(R.string.form_clicktext_gdprmessage)

                val policyUrl = LiveChatUtil.getChatConsentPolicyUrl()

                val dialogMessage: SpannableString
                if (!TextUtils.isEmpty(policyUrl)) {
                    dialogMessage = SpannableString("$consentText $page")
                    // The span starts one character past the consent text, skipping the joining
                    // space. With a 40-character message, the span covers index 41 to the end, so
                    // only the policy link text is clickable and accent-coloured.
                    dialogMessage.setSpan(ChatConsentSpan(policyUrl, this), consentText.length + 1, dialogMessage.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    dialogMessage.setSpan(ForegroundColorSpan(ContextUtil.getAccentColor(activity)), consentText.length + 1, dialogMessage.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                } else {
                    dialogMessage = consentText
                }

                AlertDialogUtil.showAlertDialog(context, getString(R.string.siq_precall_header_title), dialogMessage, getString(R.string.siq_chat_confirm_message), { dialog, which ->
                    onRetryConfirmed(this, respondedMessage, message, dialog, which)
                }, negativeButtonText = getString(R.string.siq_chat_cancel_message),
                        positiveButtonColor = ContextUtil.getColorAttribute(context, R.attr.livechat_common_button_background))
            } else {
                if (respondedMessage != null)
                    sendMessage(message, respondedMessage)
                else
                    sendMessageOrDefault(message)
                updateChatInputLayout()
            }
        }
        // Statuses 5 and 6 also end here with false, even after a message was sent or the consent
        // dialog was opened.
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    fun showInputDialog() {
        val builder = context?.let { AlertDialogUtil.getAlertDialogBuilder(it) }
        val linearLayout = LinearLayout(activity)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        linearLayout.layoutParams = lp

        val input = EditText(activity)
        input.typeface = CommonUtil.getRegularFont()
        val lp1 = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp1.setMargins(CommonUtil.dpToPx(16f), CommonUtil.dpToPx(16f), CommonUtil.dpToPx(16f), 0)
        input.layoutParams = lp1

        if (ObjectUtil.isNotNull(ZohoLiveChat.Visitor.getEmail()))
            setTextAndMoveCursor(input, ZohoLiveChat.Visitor.getEmail())
        linearLayout.addView(input)
        builder?.setView(linearLayout)
        builder?.setTitle(R.string.siq_outofoffice_placeholder_email_title)
        builder?.setPositiveButton(R.string.brandingos_dialog_positive_button_text) { dialog, which ->
            onEmailInputConfirmed(input, this, dialog, which)
        }

        // With no context there is no builder, so no dialog is created or shown.
        val dialog = builder?.create()

        if (dialog != null) {
            AlertDialogUtil.setDialogListener(dialog, InputDialogListener(input, dialog))
        }

        dialog?.setOnShowListener {
            onEmailDialogShown(dialog, this, linearLayout, input, it)
        }

        dialog?.show()
    }

    fun hideQueueViews() {
        CommonUtil.setQueueState(CommonUtil.isQueueEnabled(),
                (if (ObjectUtil.isNotNull(chat)) chat?.chid else (chatId ?: "temp_chid")))
        refreshMessages()
        updateChatInputLayout()
        updateSendButtonState()
        updateSubtitle()
        updateQueueLayout()
        handleConnectedToBannerVisibility()
    }

    override fun onDepartmentSelected(department: Department) {
        if (LiveChatUtil.requireChatGDPRConsent()) {
            // The transfer is deferred until the consent dialog is confirmed.
            showChatConsentDialog("", DialogInterface.OnClickListener { dialog, which ->
                onDepartmentConfirmed(this, department, dialog, which)
            })
        } else {
            transferToDepartment(department)
        }
    }

    /**
     * Shows the "connected to" banner for the attender, keeps it for four seconds and then fades it out.
     * While the banner is already showing, only its attender details are updated.
     */
    fun handleConnectedToBannerVisibility(shouldShow: Boolean = false, attenderName: String? = null) {
        lifecycleScope.launch {
            // shouldRefresh stays true from showing the banner until it is hidden, so calls made
            // in the meantime only rebind the attender details and never restart the four-second
            // display.
            if (shouldRefresh) {
                val name = attenderName ?: chat?.attenderName
                if (name != null) {
                    // The attender lookup runs on the IO dispatcher; binding resumes on the
                    // lifecycleScope main dispatcher, so views are touched only on the main
                    // thread.
                    chatViewHolder.bindConnectedToBanner(withContext(Dispatchers.IO) { getAttenderDetails(name) })
                }
                return@launch
            }
            if (!shouldShow) {
                chatViewHolder.connectedToBannerLayout.visibility = View.GONE
                return@launch
            }
            val bannerLayout = chatViewHolder.connectedToBannerLayout
            val name = attenderName ?: chat?.attenderName
            if (name != null) {
                chatViewHolder.bindConnectedToBanner(withContext(Dispatchers.IO) { getAttenderDetails(name) })
            }
            shouldRefresh = true
            bannerLayout.visibility = View.VISIBLE
            if (fadeInAnimation != null) {
                bannerLayout.startAnimation(fadeInAnimation)
            }
            // The banner stays visible for 4000 ms, then 300 ms is allowed for the fade-out before
            // it is set to GONE, about 4.3 seconds in total.
            delay(4000L)
            if (fadeOutAnimation != null) {
                bannerLayout.startAnimation(fadeOutAnimation)
            }
            delay(300L)
            bannerLayout.visibility = View.GONE
            shouldRefresh = false
        }
    }

    /**
     * Handles an error for the given chat id when it is the chat being viewed.
     * An [INVALID_CONVERSATION_ID][ErrorCode.INVALID_CONVERSATION_ID] error first
     * removes the local conversation; the error is then passed to [onChatError]
     * on the UI thread.
     */
    fun handleInvalidConversation(id: String, error: Int) {
        // Errors for any other chat id are ignored.
        if (ObjectUtil.isNotNull(chat) && chat?.chid == id) {
            if (error == ErrorCode.INVALID_CONVERSATION_ID.code) {
                val contentResolver = ZohoLiveChat.getApplicationManager()?.applicationContext?.contentResolver
                ConversationProviderUtil.deleteConversation(contentResolver, LiveChatUtil.getString(chat?.visitorid), id, true, false)
            }
            activity?.runOnUiThread {
                onChatError(error, this)
            }
        }
    }

    fun startTimeRemainingCountdown(expiresIn: Long, waitTime: Int) {
        // An earlier timer is cancelled only when the new remaining time is positive. Otherwise
        // any running countdown is left as it is.
        if (LiveChatUtil.getTimeRemaining(expiresIn, waitTime) > 0) {
            if (ObjectUtil.isNotNull(chatListener))
                chatListener?.cancel()

            // The remaining time is in seconds and the timer takes milliseconds. For example, 90
            // seconds left gives a 90000 ms timer ticking every 1000 ms.
            chatListener = ChatCountDownTimer(LiveChatUtil.getTimeRemaining(expiresIn, waitTime) * 1000, 1000)
            chatListener?.setListener(this)
            chatListener?.start()
        }
    }

    fun updateHandOffBanner(messages: List<Message>) {
        // Only hasHandOff is reset. handOffText and handOffAcknowledgement keep earlier values,
        // and the text views are updated only when the new values are non-empty.
        hasHandOff = false
        if (chat?.status == 2 && chat?.isBotAttender == true) {
            // Only the first message in the list is checked. It must be a non-typing bot message
            // whose meta has canHandOff set to true.
            val message = messages.firstOrNull()?.takeIf {
                it.isTyping == null && it.isBot && ObjectUtil.isNotNull(it.meta) && true == it.meta.canHandOff
            }
            if (message != null) {
                hasHandOff = true
                message.meta?.handOffConfiguration?.let { handOffConfiguration ->
                    handOffText = handOffConfiguration.text
                    handOffAcknowledgement = handOffConfiguration.acknowledgement
                }
            }
        }

        // When hand-off is enabled, the bottom info layout is hidden even when the current message
        // offers no hand-off.
        if (!CommonUtil.isHandOffEnabled()) {
            chatViewHolder.bottomInfoLayout.visibility = View.VISIBLE
        } else {
            chatViewHolder.bottomInfoLayout.visibility = View.GONE
        }

        if (hasHandOff && CommonUtil.isHandOffEnabled()) {
            chatViewHolder.handOffLayout.visibility = View.VISIBLE

            if (!handOffText.isNullOrEmpty())
                chatViewHolder.handOffTextView.text = handOffText

            if (!handOffAcknowledgement.isNullOrEmpty())
                chatViewHolder.handOffAcknowledgementTextView.text = handOffAcknowledgement

            chatViewHolder.handOffButton.setOnClickListener { view -> onConnectClick(this, view) }
        } else {
            chatViewHolder.handOffLayout.visibility = View.GONE
        }
    }

    /**
     * Builds the wait text from milliseconds. With hours present, seconds are dropped: 3,725,000
     * ms gives "01:02" with the hour label. 65,000 ms gives "01:05" with the minute label. Below
     * 1000 ms the text is empty and nothing is shown.
     */
    override fun updateElapsedTime(duration: Long) {
        if (!ChatConfig.isWaitingTimerHidden()) {
            val countString = StringBuilder()
            val df = DecimalFormat("00")
            val hour = duration / (60 * 60 * 1000)
            val min = duration / (60 * 1000) % 60
            val sec = duration / 1000 % 60
            if(hour != 0L) {
                countString.append(df.format(hour))
            }
            if (min != 0L) {
                if(hour != 0L) {
                    countString.append(":")
                }
                countString.append(df.format(min))
            }
            // Seconds appear only when there is no hour part, so the hour format is always hh or
            // hh:mm.
            if (sec != 0L && hour == 0L) {
                if(min != 0L) {
                    countString.append(":")
                }
                countString.append(df.format(sec))
            }
            val mCurrentInstance = ZohoLiveChat.getApplicationManager()?.getContext()?.applicationContext
            // The label follows the largest non-zero unit, matching the field count built above.
            when {
                hour != 0L -> countString.append(" ").append(mCurrentInstance?.getString(R.string.livechat_waiting_timer_hour_min_sec))/* hour min sec*/
                min != 0L -> countString.append(" ").append(mCurrentInstance?.getString(R.string.livechat_waiting_timer_min_sec))/*min sec*/
                sec != 0L -> countString.append(" ").append(mCurrentInstance?.getString(R.string.livechat_waiting_timer_sec))/*sec*/
            }
            val time = countString.toString()
            val ssb = SpannableStringBuilder()
            if (time.isNotEmpty()) {
                val waitingMessage = mCurrentInstance?.resources?.getString(
                    R.string.livechat_chat_attender_waiting,
                    time
                )
                waitingMessage?.let { message ->
                    ssb.append(message)
                    // The bold span starts at the first place the time text appears in the
                    // formatted message.
                    val startBoldIndex = ssb.toString().indexOf(time)
                    ssb.setSpan(
                        StyleSpan(Typeface.BOLD),
                        startBoldIndex,
                        startBoldIndex + time.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    val textColor = ThemeUtil.getColorFromAttribute(
                        chatViewHolder.waitingView().context,
                        R.color.livechat_question
                    )
                    val colorSpan = ForegroundColorSpan(textColor)
                    // The colour span covers the last time.length characters of the message.
                    ssb.setSpan(
                        colorSpan,
                        ssb.length - time.length,
                        ssb.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    chatViewHolder.waitingTextView().text = ssb
                    chatViewHolder.waitingTextView()
                        .setTextColor(
                            ResourceUtil.getColorAttribute(
                                chatViewHolder.waitingTextView().context,
                                R.color.livechat_question
                            )
                        )
                }
            }
        }
    }

    /**
     * Input is always off while a message is being edited. Statuses 3, 4, 6 and 7 also turn it off
     * unless input is set to be always enabled.
     */
    fun isInputEnabled(): Boolean {
        var inputEnabled = false
        if (SdkState.isEnabled() && getChatViewModel().getCurrentEditMessage().value == null) {
            var enabled = if (!LiveChatPrefs.isInputAlwaysEnabled()) {
                ObjectUtil.isNotNull(chat) && chat?.status != 7 && chat?.status != 6 && chat?.status != 3 && chat?.status != 4
            } else true
            if (enabled) {
                enabled = !shouldDisableInput()
            }
            // With a visitor id and a started form context, input is off. Otherwise it is off only
            // for a chat still on the "temp_chid" placeholder id.
            if (enabled) {
                if (!ObjectUtil.isNotNullAndNotEmpty(chat?.visitorid) || !LiveChatUtil.isFormContextStarted()) {
                    if (ObjectUtil.isNotNull(chat) && "temp_chid".equals(chat?.chid, ignoreCase = true)) {
                        enabled = false
                    }
                } else {
                    enabled = false
                }
                if (ObjectUtil.isNotNull(chat)) {
                    // Input stays disabled while the last message is a typing indicator
                    val lastMessage = getChatViewModel().getMessagesStateFlow().value?.lastOrNull()
                    if (lastMessage != null && lastMessage.isTyping == true) {
                        return false
                    }
                }
            }
            inputEnabled = enabled
        }
        return inputEnabled
    }

    /**
     * 10485760 bytes is 10 × 1024 × 1024 for images. Other files use 50000000 bytes. This only
     * shows the message and checks no size itself.
     */
    fun showAttachmentSizeDialog(isImageAttachment: Boolean, ackListener: DialogInterface.OnClickListener) {
        val activity = activity
        if (activity != null) {
            AlertDialogUtil.showAlertDialog(
                activity,
                null,
                if (isImageAttachment) getString(R.string.livechat_chat_exceedsize_image, FileSizeUtil.formatFileSize(10485760L))
                else getString(R.string.livechat_chat_exceedsize, FileSizeUtil.formatFileSize(50000000L)),
                getString(R.string.livechat_chat_okay),
                ackListener,
                null,
                getString(R.string.livechat_chat_cancel)
            )
        }
    }

    override fun afterTextChanged(s: Editable) {
    }

    fun isSendAllowed(): Boolean {
        return isInputEnabled()
    }

    override fun onSendQuestionMessage(chatId: String, message: String, questionId: String) {
        sendQuestionMessage(message, questionId)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    fun hasPendingEdit(): Boolean {
        val canSend = if (SdkState.isEnabled()) {
            if (ObjectUtil.isNotNull(chat)) {
                // Text that is present still counts only if input is not disabled.
                var hasText = chatViewHolder.messageInput().text.toString().trim().isNotEmpty() && !shouldDisableInput()
                if (!hasText) {
                    if (chat?.status == 1) {
                        hasText = ObjectUtil.isNotNull(getCachedTitle()) && chatViewHolder.messageInput()
                            .text.toString().trim { it <= ' ' }.isNotEmpty()
                    }
                } else {
                    // If the last message is a typing indicator, or comes from the cached title's
                    // sender while a form context runs outside status 2, sending needs a
                    // conversation context. That message's client time must also be more than 30
                    // seconds old.
                    getChatViewModel().getMessagesStateFlow().value
                        ?.lastOrNull()?.let { lastOperatorMessage ->
                            if ((LiveChatUtil.isFormContextStarted()
                                        && chat?.status != 2
                                        && ObjectUtil.isNotNull(getCachedTitle())
                                        && getCachedTitle().equals(
                                    lastOperatorMessage.sender,
                                    ignoreCase = true
                                ))
                                || lastOperatorMessage.isTyping == true
                            ) {
                                hasText = ObjectUtil.isNotNull(getCachedTitle())
                                        && getCachedTitle().equals(
                                    lastOperatorMessage.sender,
                                    ignoreCase = true
                                )
                                        && ObjectUtil.isNotNull(LiveChatPrefs.getConversationContext())
                                        && lastOperatorMessage.clientTime + (30 * 1000) < ChatSession.currentTime()
                            }
                        }
                }
                hasText
            } else (ObjectUtil.isNotNull(getCachedTitle())
                    && chatViewHolder.messageInput().text.toString().trim { it <= ' ' }.isNotEmpty())
        } else false
        // Input equal to the edited message's content or comment means nothing changed, so sending
        // is refused. With no edit, both sides are null and this check passes.
        return canSend
                && getChatViewModel().getCurrentEditMessage().value?.content != chatViewHolder.messageInput().text.toString()
                && getChatViewModel().getCurrentEditMessage().value?.comment != chatViewHolder.messageInput().text.toString()
    }

    fun createQuestionChat(question: String?, reaction: Int?) {
        // The conversation id is made once and reused by later calls. Without a chat id the
        // placeholder "temp_chid" is used, which keeps input disabled.
        conversationId = conversationId ?: UUID.randomUUID().toString()
        val chatId = this.chatId ?: "temp_chid"

        getChatViewModel().setAndRefreshCurrentConversationData(conversationId!!, chatId)
        val chat = SalesIQChat(
            conversationId,
            chatId,
            null,
            ChatSession.currentTime(),
            1
        )
        chat.deptid = departmentId
        chat.departmentName = departmentName
        chat.topSyncCompleted = true
        chat.question = question
        val contextId = LiveChatPrefs.getConversationContext()
        val departmentConfig = LiveChatPrefs.getDepartmentConfig()
        val attenderName = when {
            ObjectUtil.isNotNull(contextId) -> contextId?.name?.takeIf { it.trim { c -> c <= ' ' }.isNotEmpty() } ?: getString(R.string.livechat_chat_department)
            ObjectUtil.isNotNull(departmentConfig) -> departmentConfig?.name?.takeIf { it.trim { c -> c <= ' ' }.isNotEmpty() } ?: getString(R.string.livechat_chat_department)
            else -> null
        }
        chat.lastmsgtime = ChatSession.currentTime()
        // The conversation is stored before the question message is built from its ids and time.
        ConversationStore.syncConversation(chat)
        this.chat = chat
        val questionMessage = Message.createMessage(chat.convID, chat.visitorid, chat.chid, Message.MessageType.Question, Message.MessageStatus.Sending, chat.time, "", question, chat.time, chat.time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), reaction)

        // With the chatbot enabled, or only department suggestions and one department or none
        // chosen, the chat starts at once. Otherwise the question is stored as Sent and the
        // proactive form is shown.
        if(LiveChatPrefs.isChatbotEnabled() || (LiveChatUtil.hasOnlyDepartmentsSuggestions(LiveChatPrefs.getSuggestions()) && (LiveChatUtil.hasOnlySingleDepartment(chat.convID, contextId) || LiveChatUtil.hasOnlySingleDepartment(chat.convID, departmentConfig) || ObjectUtil.isNull(chat.deptid)))) {
            getChatViewModel().addMessageAsync(questionMessage, (getFirstVisiblePosition() == 0))
            LiveChatPrefs.setOpenDepartmentList(false)
            // Takes the first department returned for this conversation.
            val departmentOption = DepartmentUtil.getDepartments(false, null, chat.convID)[0]
            chat.deptid = departmentOption.id
            chat.departmentName = departmentOption.name
            // The attender name from the context or department config applies only to bot chats. A
            // blank name falls back to the department label.
            if(LiveChatPrefs.isChatbotEnabled()) chat.attenderName = attenderName
            chat.lastmsgtime = ChatSession.currentTime()
            ConversationStore.syncConversation(chat)
            // The stored copy becomes this.chat. The local instance is still what is passed to
            // startChatWithConsent.
            this.chat = LiveChatUtil.getChat(chatId)
            startChatWithConsent(chat, getChatViewModel().getQuestionBlocking(chat.chid), false)
        } else {
            getChatViewModel().addMessageBlocking(questionMessage.copy(status = Message.MessageStatus.Sent))
            sendProactiveForm(false)
        }
    }

    fun showConfirmDialog() {
        AlertDialogUtil.showAlertDialog(
            context, null, getString(R.string.livechat_chat_onbackpress_msg),
            getString(R.string.livechat_chat_lv_agent_shutdown_ok), { _, _ -> onBackConfirmed() }
        )
    }

    /**
     * A chat in progress, or one that can take feedback, shows the feedback view instead of
     * leaving.
     */
    private fun onBackConfirmed() {
        if (chat != null) {
            if (canSendFeedback || (isChatInProgress())) showFeedbackView(false)
            else handleBackPress()
        } else {
            handleBackPress()
        }
    }

    /**
     * Either condition implies chat is non-null, so chat!! holds. Older messages load from this
     * message's server time. Status 7 is passed as the status flag.
     */
    override fun loadMoreMessages(message: Message) {
        if (ObjectUtil.isNotNull(chat?.visitorid) || chat?.status == 7) {
            getChatViewModel().syncMessagesTranscript(
                chat?.convID,
                chat?.visitorid,
                chat!!.chid,
                chat?.rchatid,
                message.serverTime,
                status = chat?.status == 7,
                type = SyncMessagesTranscriptUseCase.SyncType.LoadMore
            )
        }
    }

    /**
     * In progress means attachments are enabled, the attender is not a bot and the status is 2.
     */
    fun isChatInProgress() =  (isAttachmentEnabled() && chat?.isBotAttender != true && (chat?.status == 2))

    /**
     * Works only while connected; otherwise it just shows a toast and nothing is added or sent.
     */
    override fun sendMessage(text: String, isTypingFromVoice: Boolean) {
        if (ChatStateUtil.isConnected()) {
            if (ObjectUtil.isNotNull(chatViewHolder.getMessageEditText())) {
                LiveChatUtil.hideKeyboard(chatViewHolder.getMessageEditText())
            }
            val currentTime = ChatSession.getCurrentTime()
            val message = MessageFactory.createMessage(
                chat,
                text,
                currentTime,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(),
                "",
                Message.MessageType.Text,
                Message.MessageStatus.Sending
            )
            if (message != null) {
                getChatViewModel().addMessageAsync(message, getFirstVisiblePosition() == 0)
            }

            // The chat for the action task is chosen in this order: the proactive chat (only when
            // a proactive id is stored and the proactive form context has started), then
            // "temp_chid", then chatId, or "trigger_temp_chid" when chatId is null.
            val proactiveChatId = ChatStateUtil.getPreferences()?.getString("proactive_chid", null)

            val webTempChat =
                if (ObjectUtil.isNotNull(proactiveChatId) && LiveChatUtil.isProActiveFormContextStarted()) {
                    LiveChatUtil.getChat(proactiveChatId)
                } else {
                    null
                }
            var chatObj = webTempChat
            if (chatObj == null)
                chatObj = LiveChatUtil.getChat("temp_chid")
            if (chatObj == null)
                chatObj = LiveChatUtil.getChat(chatId ?: "trigger_temp_chid")
            // No task starts when the message could not be built or has no id, although the user
            // already saw the keyboard hidden.
            val actionTask = message?.id?.let { messageId ->
                ChatActionTask(chatObj, LiveChatUtil.getAVUID(), text, messageId)
            }?.also {
                it.setListener(this)
            }
            actionTask?.start()
        } else {
            Toast.makeText(requireContext(), R.string.not_connected_message, Toast.LENGTH_SHORT)
                .show()
        }
    }

    fun isFormEligible(): Boolean {
        val isBlankInput = isInputBlank()
        // Eligible only with blank input, voice enabled, a non-bot attender, no message being
        // edited, and a non-null chat whose status is 2.
        return isBlankInput && isVoiceEnabled() && chat?.isBotAttender() != true && getChatViewModel().getCurrentEditMessage().value == null && chat != null && chat?.status == 2
    }

    fun sendProactiveForm(isTyping: Boolean) {

        val message: Message

        chatViewHolder.getMessageEditText().setText("")

        val session = LiveChatPrefs.getConversationContext()
        // Ids and timestamps come from current time + 1; the inline form later uses the next
        // value, e.g. 1001 for the intro and 1002 for the form.
        var messageId = ChatSession.getCurrentTime() + 1
        var meta: Message.Meta?
        var config: ConversationMeta? = null
        if (session != null) config = session.getConversationMeta()
        meta = if (config != null) {
            MessageFactory.createMeta(chat?.convID, config)
        } else {
            null
        }
        // isProactiveForm is set only when a conversation meta exists; otherwise meta stays null.
        meta = meta?.copy(isProactiveForm = true)

        // chat must be non-null here because convID and chid are read with !!.
        message = Message.create(
            chat!!.convID,
            chat?.visitorid,
            chat!!.chid,
            Message.MessageType.Text,
            Message.MessageStatus.Sent,
            messageId,
            "",
            session?.getTitle(),
            messageId,
            messageId,
            null,
            null,
            meta,
            session?.getHeaders()
        )

        // With a conversation context, the attender comes from the chat (only when typing), then
        // the context's attender name, then the default name; attid falls back to "form_sender".
        if (ObjectUtil.isNotNull(session)) {
            var attName: String?
            var attid: String?
            val isBotAtt: Boolean
            if (isTyping && ObjectUtil.isNotNull(chat)) {
                attName = chat?.attenderName
                isBotAtt = chat!!.isBotAttender
                attid = chat?.attenderid
            } else {
                attName = null
                attid = null
                isBotAtt = false
            }
            if (attid == null || attid.trim { it <= ' ' }.isEmpty()) {
                attid = "form_sender"
            }
            if (attName == null || attName.trim { it <= ' ' }.isEmpty()) {
                attName = session.getAttenderName()
            }
            if (attName == null || attName.trim { it <= ' ' }.isEmpty()) {
                attName = getString(R.string.default_attender_name)
            }
            // Status 7 leaves the form context flag untouched.
            if (chat?.status != 7) {
                LiveChatUtil.setFormContextStarted()
            }
            var formMessage = message.copy(
                attid = attid,
                attender = Message.MessageAttender(
                    attName,
                    StringUtil.getInitials(
                        attName
                    )
                ),
                isBot = isBotAtt
            )
            // A form takes priority over plain text; with neither, nothing is added but the draft
            // is still loaded.
            if (ObjectUtil.isNotNull(session.getConversationMeta()) && ObjectUtil.isNotNull(session.getConversationMeta()!!.getForm())) {
                getChatViewModel().addMessageAsync(formMessage, getFirstVisiblePosition() == 0)
            } else if (ObjectUtil.isNotNull(session.getConversationMeta()) && ObjectUtil.isNotNull(session.getConversationMeta()!!.getText())) {
                formMessage = formMessage.copy(type = Message.MessageType.Text, mid = messageId.toString(), msgID = messageId.toString(), msgCktime = messageId, sentTime = messageId, meta = meta)
                getChatViewModel().addMessageAsync(formMessage, getFirstVisiblePosition() == 0)
            }
            getChatViewModel().loadDraftIntoConversation()
        } else {
            // In this case a new conversation starts instead and no form messages are added.
            if (LiveChatUtil.hasOnlyDepartmentsSuggestions(LiveChatPrefs.getDepartmentConfig()) && LiveChatUtil.hasOnlySingleDepartment(LiveChatPrefs.getDepartmentConfig(), isTyping, chat?.convID)) {
                startNewConversation(chat, if (session != null) message else null, session != null)
                return
            }

            // As above, status 7 leaves the form context flag untouched: its answers go through
            // the proactive form's own path.
            if (chat?.status != 7) {
                LiveChatUtil.setFormContextStarted()
            }

            val departmentConfig = LiveChatPrefs.getDepartmentConfig()

            var attName: String?
            var attid: String?
            val isBotAtt: Boolean

            if (isTyping && ObjectUtil.isNotNull(chat)) {
                attName = chat?.attenderName
                isBotAtt = chat!!.isBotAttender
                attid = chat?.attenderid
            } else {
                attName = null
                attid = null
                isBotAtt = false
            }
            if (attid == null || attid.trim { it <= ' ' }.isEmpty()) {
                attid = "form_sender"
            }
            // Without a conversation context, the department name replaces the session attender
            // name in the fallback chain.
            if ((attName == null || attName.trim { it <= ' ' }.isEmpty()) && ObjectUtil.isNotNull(departmentConfig)) {
                attName = departmentConfig.getName()
            }
            if (attName == null || attName.trim { it <= ' ' }.isEmpty()) {
                attName = getString(R.string.default_attender_name)
            }

            val msgmeta =
                JsonUtil.fromJson(
                    getGson(),
                    JsonObject().apply {
                        addProperty("hide_input", true)
                    }, Message.Meta::class.java)

            // The default intro text is used only when the department has no usable title
            val contentResId: Int? =
                if (ObjectUtil.isNotNull(departmentConfig) && ObjectUtil.isNotNull(departmentConfig.getTitle())) {
                    // A blank title counts as missing, so the intro string is used.
                    if (departmentConfig.getTitle().trim().isEmpty()) R.string.form_intro_message else null
                } else {
                    R.string.form_intro_message
                }
            // Content is the intro string when a resource id is set, otherwise the department
            // title.
            val cont = contentResId?.let { getString(it) } ?: departmentConfig?.getTitle()

            var formMessage = message.copy(
                stat = Message.MessageStatus.Sent,
                contentResId = contentResId,
                content = cont,
                attid = attid,
                attender = Message.MessageAttender(attName, StringUtil.getInitials(attName)),
                isBot = isBotAtt
            )

            // The intro and the inline form are synced together, in this order, with consecutive
            // ids.
            val msgList = ArrayList<Message>()
            msgList.add(formMessage)
            messageId++
            formMessage = formMessage.copy(
                type = Message.MessageType.InlineForm,
                mid = messageId.toString(),
                contentResId = R.string.inline_form_title,
                content = getString(R.string.inline_form_title),
                msgCktime = messageId,
                sentTime = messageId,
                meta = msgmeta,
                sequenceId = messageId
            )
            msgList.add(formMessage)
            getChatViewModel().syncMessagesAsync(msgList, 1L)
        }
    }

    private fun setChatViewHeightRatio(percent: Float) {
        with(chatViewHolder) {
            val view = getChatView()
            val layoutParams = getChatView().layoutParams as ConstraintLayout.LayoutParams
            // percent is 0 to 100 and is stored as a fraction, e.g. 40 becomes 0.4.
            layoutParams.matchConstraintPercentHeight = percent / 100f
            view.layoutParams = layoutParams

            // At 0 the height is also forced to 0 and a new layout is requested.
            if (percent == 0f) {
                getChatView().layoutParams.height = 0
                getChatView().requestLayout()
            }
        }
    }

    fun showFormatDialog(currentLength: Int, listener: DialogInterface.OnClickListener) {
        // Only the confirm button runs the listener; cancel just closes the dialog.
        AlertDialogUtil.showDialog(requireContext(),
            message = String.format(getString(R.string.message_limit_format), currentLength),
            negText = getString(R.string.dialog_action_confirm),
            negListener = listener,
            neuText = getString(R.string.dialog_action_cancel)
        )
    }

    override fun sendSkipMessage() {
        if (ChatStateUtil.isConnected()) {
            if (ObjectUtil.isNotNull(chatViewHolder.getMessageEditText())) {
                LiveChatUtil.hideKeyboard(chatViewHolder.getMessageEditText())
            }
            // The draft is cleared and the chat's last message time is updated and synced before
            // the skip message is built.
            chat?.setDraft("")
            chat?.setLastmsgtime(ChatSession.getCurrentTime())
            ChatProvider.syncConversation(chat)
            chatViewHolder.getMessageEditText().setText("")

            // A skip is sent as the text "-" marked as a form message, with params type "skip" and
            // value "-".
            var message: Message? =
                buildMessage(chat, "-", ChatSession.getCurrentTime() + 1, status = Message.MessageStatus.Sent)

            if (message != null) {
                message = message.copy(meta = JsonUtil.fromJson(getGson(), JsonObject().apply {
                    addProperty("form_msg", true)
                }, Message.Meta::class.java))
            }
            if (ObjectUtil.isNotNull(message)) {
                getChatViewModel().addMessageAsync(message, getFirstVisiblePosition() == 0)
                val actionTask =
                    ChatActionTask(chat, LiveChatUtil.getAVUID(), "-", message.id)
                actionTask.setParams(Hashtable<String, String?>().apply {
                    put("type", "skip")
                    put("value", "-")
                })
                actionTask.setListener(this)
                actionTask.start()
            }
        } else {
            Toast.makeText(requireContext(), R.string.not_connected_message, Toast.LENGTH_SHORT)
                .show()
        }
    }

    private fun sendTextMessage(text: String, messageActionType: Int?) {
        // While a form context is running with forms enabled, nothing is sent and only the confirm
        // dialog is shown.
        if (LiveChatUtil.isFormContextStarted() && LiveChatUtil.isFormEnabled()) {
            showConfirmDialog()
            return
        }
        val time = ChatSession.getCurrentTime()
        // The first message of a chat with no question becomes the question. Storing the text
        // below makes later sends plain Text messages.
        val isQuestion = chat?.question.isNullOrEmpty()
        if (isQuestion) {
            // The question time is saved only for that first message.
            ChatPreferences.getPreferences()?.edit()?.let { editor ->
                editor.putString("proactive_question_time", time.toString())
                editor.apply()
            }
            chat?.question = text
        }
        val message = MessageFactory.createMessage(
            chat,
            text,
            time,
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName(),
            "",
            if (isQuestion) Message.Type.Question else Message.Type.Text,
            Message.Status.Sent,
            messageActionType
        )
        if (LiveChatUtil.isFormEnabled()) {
            // A chat that already has a department skips the form when only department suggestions remain
            val hasDepartment = ObjectUtil.isNotNull(chat) && ObjectUtil.isNotNull(chat?.deptid) && LiveChatUtil.hasOnlyDepartmentsSuggestions(LiveChatPrefs.getCurrentSuggestions())
            if (!hasDepartment && !LiveChatUtil.hasOnlyDepartmentsSuggestions(LiveChatPrefs.getLastSuggestions())) {
                chat?.draft = ""
                // Status is 1 when the chat starts directly and 7 otherwise.
                chat?.status = if (LiveChatPrefs.shouldStartChatDirectly()) 1 else 7
                ChatProvider.syncConversation(chat)
                if (LiveChatPrefs.shouldStartChatDirectly()) {
                    chatViewHolder.getMessageInput().setText("")
                    message?.let { getChatViewModel().addMessageBlocking(it) }
                    // Clearing the flag makes this direct-start branch run only once.
                    LiveChatPrefs.setStartChatDirectly(false)
                    // Indexing [0] needs at least one department. An empty list throws
                    // IndexOutOfBoundsException.
                    val defaultDepartment = DepartmentUtil.getDepartments(false, null, chat?.convID)[0]
                    chat?.deptid = defaultDepartment.id
                    chat?.departmentName = defaultDepartment.name
                    ChatProvider.syncConversation(chat)
                    sendProactiveQuestion(chat)
                } else {
                    if (LiveChatUtil.isProActiveFormContextStarted() && ObjectUtil.isNotNull(text)) {
                        // The input is cleared only when validation passes, and no message is
                        // added on this path.
                        validateLastInput(text, true) {
                            if (it) {
                                chatViewHolder.getMessageInput().setText("")
                            }
                        }
                        return
                    }
                    chatViewHolder.getMessageInput().setText("")
                    message?.copy(status = Message.Status.Sent)?.let {
                        getChatViewModel().addMessageBlocking(it)
                    }
                    LiveChatUtil.setProActiveFormContextStarted()
                    sendProactiveForm(false)
                }
                // This return skips the plain send and consent check at the end.
                return
            }
        }
        chatViewHolder.getMessageInput().setText("")
        chat?.draft = ""
        chat?.status = 1
        message?.let { getChatViewModel().addMessageBlocking(it) }
        checkChatConsent(chat, LiveChatUtil.getChatConsentConfig())
    }

    private fun openFilePicker() {
        attachmentLauncher.launch(Intent(Intent.ACTION_GET_CONTENT).apply {
            // Any MIME type is accepted. CATEGORY_OPENABLE limits results to content that can be
            // opened as a stream.
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        })
    }

    private fun showMessageActions(message: Message) {
        chatViewHolder.getMessageInput().clearFocus()
        getChatInfoHolder().setChat(chat)
        getChatInfoHolder().setMessage(message)
        getChatInfoHolder().showActions(
            parentFragmentManager,
            "message_actions",
            isEditable = getChatViewModel().isActionEnabled(MessageActionType.Edit),
            isDeletable = getChatViewModel().isActionEnabled(MessageActionType.Delete),
            isReplyable = getChatViewModel().isActionEnabled(MessageActionType.Reply)
        )
    }

    private fun sendQuestionMessage(chat: SalesIQChat?, message: String, gdprConsent: Int, withoutWaiting: Boolean, respondedMessage: Message.RespondedMessage?) {
        val isGDPRConsentChecked = ChatPreferences.getPreferences()?.getBoolean("chat_gdpr_consent", false)
        val time = ChatSession.getCurrentTime()
        this.chat?.let { chatMessage ->
            val chatMessageObj = Message.create(
                chatMessage.convID, chatMessage.visitorid, chatMessage.chid, Message.Type.Question, Message.Status.Sending,
                time, "", message, time, time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), respondedMessage)
            // The consent dialog shows only when gdprConsent is 1 and the stored flag reads false.
            // If there are no preferences, the flag is null, which is not equal to false, so the
            // message is sent without the dialog.
            if (gdprConsent == 1 && isGDPRConsentChecked == false) {
                val chatPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()
                val spannableMessage = SpannableString(LiveChatUtil.getChatConsentContent().run {
                    ifEmpty { getString(R.string.chat_consent_content) }
                })
                val spannedMessage = getString(R.string.chat_consent_policy_link)
                val consentMessage: SpannableString = if (!TextUtils.isEmpty(chatPolicyUrl)) {
                    val completeErrorMessage = SpannableString("$spannableMessage $spannedMessage")
                    val clickableSpan = ConsentLinkSpan(chatPolicyUrl, this)
                    // The link span starts at length + 1 to skip the joining space. For example,
                    // with content "Agree" (5 chars) the span covers index 6 to the end, so only
                    // the link text is clickable.
                    completeErrorMessage.setSpan(clickableSpan, spannableMessage.length + 1, completeErrorMessage.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    completeErrorMessage.setSpan(
                        ForegroundColorSpan(ContextUtil.getAccentColor(activity)),
                        spannableMessage.length + 1, completeErrorMessage.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    completeErrorMessage
                } else {
                    spannableMessage
                }
                val positiveButtonLabel = LiveChatUtil.getChatConsentPositiveButtonContent().let {
                    if (TextUtils.isEmpty(it)) activity?.getString(R.string.chat_consent_accept) else it
                }
                val negativeButtonLabel = LiveChatUtil.getChatConsentNegativeButttonContent().let {
                    if (TextUtils.isEmpty(it)) activity?.getString(R.string.chat_consent_decline) else it
                }
                AlertDialogUtil.showAlertDialog(
                    context, getString(R.string.chat_consent_title), consentMessage, positiveButtonLabel,
                    { dialog, which -> onSendQuestionConfirmed(this@ChatFragment, chatMessageObj, chatMessage, chat, withoutWaiting, dialog, which) },
                    negativeButtonText = negativeButtonLabel,
                    negativeButtonListener = { dialog, which -> onEditTextRestore(this@ChatFragment, message, dialog, which) },
                    buttonColor = ContextUtil.getAttributeColor(context, R.attr.dialog_button_color),
                    onDismissListener = { onDialogDismissRestore(this@ChatFragment, message, it) })
            } else {
                getChatViewModel().addMessageBlocking(chatMessageObj)
                updateQueuePositionLayout()
                chat?.let {
                    // A positive waiting time leads to leaveMissedConversation unless
                    // withoutWaiting is set. Otherwise the chat starts at once.
                    if (!withoutWaiting && LiveChatUtil.getChatWaitingTime() > 0L) {
                        leaveMissedConversation(it.chid)
                    } else {
                        startChatWithConsent(chat, chatMessageObj, false)
                    }
                }
            }
        }
    }

    private fun readMessageInServerIfPossible() {
        CoroutineScopes.getBackgroundScope().launch {
            // This picks the first message in the list that is from someone else, unread, not from
            // a bot and has a uniqueID containing "_".
            val lastMessage = getChatViewModel().getMessagesStateFlow().value?.firstOrNull { message ->
                message?.sender != LiveChatUtil.getAnnonID() && message?.isRead != true && message != null && !message.isBot && ObjectUtil.isNotNull(message.uniqueID) && message.uniqueID.contains("_")
            }
            val shouldReadMessage =
                ObjectUtil.isNotNull(lastMessage) && ObjectUtil.isNotNull(chat) && chat?.status == 2 && ObjectUtil.isNotNull(chat?.visitorid) && ChatPreferences.isConnected()
            if (shouldReadMessage) {
                // The non-null assertions rely on the checks combined in shouldReadMessage.
                getChatViewModel().readMessage(
                    chat?.visitorid!!,
                    lastMessage!!.uniqueID
                )
            }
        }
    }

    private fun showWaitingTimeDialog(waitingTime: Int, onPositiveClick: DialogInterface.OnClickListener) {
        AlertDialogUtil.showAlertDialog(
            context,
            message = String.format(getString(R.string.chat_waiting_time_message), waitingTime),
            positiveButtonText = getString(R.string.chat_waiting_time_positive),
            positiveButtonListener = onPositiveClick,
            negativeButtonText = getString(R.string.chat_waiting_time_negative)
        )
    }

    private fun startQueueTimer(queueStartTime: Long, queueWaitingTime: Int) {
        val timeInSeconds: Long = LiveChatUtil.getTimeRemaining(queueStartTime, queueWaitingTime)
        // The previous timer is cancelled so only one countdown runs at a time.
        if (ObjectUtil.isNotNull(holdTimer)) {
            holdTimer?.cancel()
        }
        // An overdue queue reports finished at once, yet a timer is still started below.
        if (timeInSeconds < 0) {
            onQueueTimerFinished()
        }
        // Converts seconds to milliseconds, e.g. 90 s becomes 90000 ms.
        var timeRemaining = timeInSeconds * 1000
        // A negative remaining time keeps the timer running without end
        if (timeRemaining < 0) {
            timeRemaining = Long.MAX_VALUE
        }
        val interval = 1000L
        holdTimer = QueueTimer(timeRemaining, interval)
        holdTimer?.setListener(this@ChatFragment)
        holdTimer?.start()
    }

    private fun updateQueuePositionLayout() {
        if (ObjectUtil.isNotNull(chat) && chat?.canShowQueueLayout() == true) {
            // Whether the list is at the top is read before the layout becomes visible, so the
            // posted scroll can keep it there.
            val scrollAdapterToTop = getFirstVisiblePosition() == 0
            chatViewHolder.getQueueLayout().visibility = View.VISIBLE
            chatViewHolder.getQueueLayout().post { scrollIfNeeded(scrollAdapterToTop, this@ChatFragment) }
            // Pads to two digits: position 3 shows "03", and 12 stays "12".
            val format = DecimalFormat("00")
            val queue = format.format(LiveChatUtil.getLong(chat?.queuePosition))
            chatViewHolder.getQueuePositionView().text = queue
            // The timer needs a positive start time, end time and position. Otherwise the layout
            // shown above is hidden again.
            if (chat!!.queueStartTime > 0 && chat!!.queueEndTime > 0 && chat!!.queuePosition > 0) {
                val startTime = chat!!.queueStartTime
                // Total wait is position times per-position time, e.g. 3 × 60 = 180.
                val endTime: Int = LiveChatUtil.getInteger(chat!!.queuePosition * chat!!.queueEndTime)
                startQueueTimer(startTime, endTime)
            } else {
                chatViewHolder.getQueueLayout().visibility = View.GONE
                if (ObjectUtil.isNotNull(holdTimer)) {
                    holdTimer?.cancel()
                }
            }
        } else {
            chatViewHolder.getQueueLayout().visibility = View.GONE
            if (ObjectUtil.isNotNull(holdTimer)) {
                holdTimer?.cancel()
            }
        }
        // Rebuilds the options menu so it follows the queue layout state.
        activity?.invalidateOptionsMenu()
    }

    /**
     * Returns -1 when neither the document nor the content resolver reports a size.
     */
    @SuppressLint("Range")
    private fun getFileSize(uri: Uri): Long {
        var fileSize = -1L
        val documentFile = context?.let { DocumentFile.fromSingleUri(it, uri) }
        if (documentFile != null && documentFile.exists() && !documentFile.isDirectory) {
            fileSize = documentFile.length()
        }
        // Fall back to the content resolver when the document size is unknown
        if (fileSize == -1L) {
            val returnCursor: Cursor? =
                context?.contentResolver?.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            if (returnCursor != null && returnCursor.moveToFirst()) {
                fileSize = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE))
            }
            // The cursor is closed whether or not it had a row.
            if (returnCursor != null) {
                returnCursor.close()

            }
        }
        return fileSize
    }

    /**
     * Clears hasPendingInput, which sendMessage sets. Tries a reconnect first when the connection
     * is not CONNECTED.
     */
    fun showChatInput() {
        hasPendingInput = false

        if (ConnectionManager.getConnectionStatus() != ConnectionManager.ConnectionStatus.CONNECTED) {
            ChatSession.reconnect()
        }
        chatViewHolder.inputUnavailableLayout().visibility = View.GONE

        updateTitle()
        chatViewHolder.bottomLayout().visibility = View.VISIBLE
        chatViewHolder.inputLayout().visibility = View.VISIBLE
        chatViewHolder.inputLayout().alpha = 1.0f
        chatViewHolder.messageEditText().isEnabled = true
        chatViewHolder.messageEditText().addTextChangedListener(this)

        chatViewHolder.messageEditText().setOnEditorActionListener { view, actionId, event ->
            onEditorAction(this@ChatFragment, view, actionId, event)
        }
        chatViewHolder.messageEditText().setHint(R.string.chat_input_hint)
        updateSendButtonState(true)
        updateSendButtonState()
        chatViewHolder.messageEditText().requestFocus()

        LiveChatUtil.showKeyboard(chatViewHolder.messageEditText())
    }

    /**
     * The department change is synced to the conversation before the transfer message is created.
     * The action task gets the id of that local message.
     */
    private fun transferToDepartment(department: Department) {
        if (Chat.isTransferAllowed() && ObjectUtil.isNotNull(chat)) {
            if (ObjectUtil.isNotNull(chatViewHolder.messageEditText())) {
                LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText())
            }
            chat?.deptid = department.id
            chat?.setDepartmentName(department.name)

            ConversationProvider.syncConversation(chat)

            val transferTime = ChatSession.getCurrentTime()
            val message = Message.createMessage(
                chat!!.convID,
                chat?.visitorid,
                chat!!.chid,
                Message.Type.Text,
                Message.Status.Sending,
                transferTime,
                "",
                department.name,
                transferTime,
                transferTime,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName()
            )

            // The second argument is true only when the list's first visible position is 0.
            getChatViewModel().addMessageAsync(message, getFirstVisiblePosition() == 0)

            val transferTask = ChatActionTask(
                chat,
                LiveChatUtil.getAVUID(),
                department.name,
                message.id
            )
            transferTask.setListener(this)
            transferTask.start()
        } else {
            // Shown when transfers are not allowed or there is no chat.
            Toast.makeText(context, R.string.department_transfer_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * layoutListener is lateinit and is read only while isKeyboardVisible2 is true. Clearing the
     * flag makes a repeated call do nothing.
     */
    private fun removeKeyboardListener() {
        if (isKeyboardVisible2) {
            chatViewHolder.chatLayout()
                .viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            isKeyboardVisible2 = false
        }
    }

    private fun startConversation(chat: SalesIQChat) {
        // Without a department id no conversation is started and conversationId stays unchanged.
        if (ObjectUtil.isNotNull(chat.deptid)) {
            conversationId = chat.convID
            getChatViewModel().startNewConversation(
                chat.convID, chat.deptid!!, chat.status, chat.attenderEmail, chat.attenderid, chat.isBotAttender
            ) { started ->
                // The screen goes on with the chat the server started, as a started chat's answer does.
                onStartChatResult(this, chat.question, HttpURLConnection.HTTP_OK, started)
            }
        } else {
            LiveChatUtil.log("Department Id is Null")
            MobilistenUtil.showToast(getString(R.string.department_id_missing), Toast.LENGTH_LONG)
        }
    }

    override fun onMessageRetry(message: Message, position: Int) {
        showMessageActions(message)
    }

    override fun onBackPressed(): Boolean {
        // The back press is not consumed. The reset and the return happen without waiting for the
        // badge count, which is read off the main thread.
        lifecycleScope.launch { // Launch a coroutine
            try {
                LiveChatUtil.removeCurrentChatPKID()
                LiveChatUtil.triggerChatListener("CHATVIEW_CLOSE", chat)

                // Status 4 chats skip the badge update.
                if (ObjectUtil.isNotNull(chat) && chat?.status != 4) {
                    var badgeCount = 0
                    withContext(Dispatchers.IO) {
                        badgeCount = fetchBadgeCount(this@ChatFragment)
                    }
                    LiveChatUtil.updateBadgeListener(badgeCount)
                }
                LiveChatUtil.hideKeyboard(view)

            } catch (t: Throwable) {
                LiveChatUtil.log(t)
            }
        }
        ChatScreenState.reset()
        return false
    }

    private fun checkChatConsent(chat: SalesIQChat, chatAction: Int) {
        val sharedPrefs = Chat.getSharedPreferences()
        val isConsentGiven: Boolean? = sharedPrefs?.getBoolean("chat_gdpr_consent", false)
        // The dialog appears only when chatAction is 1 and the stored consent is false. If the
        // preferences are null, the value is null, so no dialog is shown and the chat is reloaded.
        if (chatAction == 1 && isConsentGiven == false) {
            val chatConsent = getString(R.string.chat_consent_message)
            val chatConsentPolicyText = getString(R.string.chat_consent_policy_link)
            val chatConsentPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()
            val dialogMessage: SpannableString? = if (!TextUtils.isEmpty(chatConsentPolicyUrl)) {
                val spannableString = SpannableString("$chatConsent $chatConsentPolicyText")
                // The span starts one character past the consent text to skip the joining space.
                // For example, if the consent text has 6 characters, the link covers index 7 to
                // the end, which is just the policy text.
                spannableString.setSpan(
                    PolicyClickSpan(chatConsentPolicyUrl),
                    SpannableString(chatConsent).length + 1, spannableString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(ContextUtil.getAccentColor(context)),
                    SpannableString(chatConsent).length + 1, spannableString.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                spannableString
            } else {
                SpannableString(chatConsent)
            }

            AlertDialogUtil.showDialog(
                context,
                getString(R.string.chat_consent_title), dialogMessage,
                getString(R.string.chat_consent_positive),
                { dialog, which -> onCloseChat(this@ChatFragment, chat, dialog, which) }, null,
                getString(R.string.chat_consent_negative),
                { dialog, which -> onEndChatConfirmed(chat, this@ChatFragment, dialog, which) }, ContextUtil.getAttrColor(
                    context,
                    R.attr.consent_dialog_button_color
                ), null, null, false, false
            )
        } else {
            reloadChat(chat)
        }
    }

    /**
     * Only statuses 6 and 7 and a null chat fall through to the queue and message refresh at the
     * end. Every other status returns early.
     */
    private fun sendMessage(text: String) {
        if(!hasPendingInput) {
            hasPendingInput = true
        }
        draftText = ""
        if (chat != null) {
            // For status 2, text that looks like a card number asks the user whether to send it
            // masked or as typed before anything is sent.
            if (chat?.status == 2) {
                if (LiveChatUtil.creditCardMaskEnabled() && LiveChatUtil.hasCreditCardNumberOccurence(text)) {

                    AlertDialogUtil.showDialog(
                        context, null,
                        getString(R.string.credit_card_mask_message),
                        getString(R.string.credit_card_mask_positive),
                        { dialog, which -> onMaskedTextSent(this@ChatFragment, text, dialog, which) }, null,
                        getString(R.string.credit_card_mask_negative),
                        { dialog, which -> onUnmaskedTextSent(this@ChatFragment, text, dialog, which) }, null, null, null, false, false
                    )
                } else {
                    sendTextMessage(text)
                }
                return
            } else if (chat?.status == 7) {
                onMessageForStatusSeven(text)
            }
            else if (chat?.status == 6) {
                chatViewHolder.messageEditText().setText("")
                onMessageForStatusSix(text)
            } else if (chat?.status == 1 || chat?.status == 5) {
                if (!LiveChatUtil.isFormContextStarted()) {
                    chat?.draft = ""
                    chat?.question = text
                    ConversationProvider.syncConversation(chat)

                    chatViewHolder.messageEditText().setText("")
                    val tempChatMessageTime = ChatSession.getCurrentTime()
                    val message = Message.createMessage(
                        chat!!.convID,
                        chat?.visitorid,
                        chat!!.chid,
                        Message.Type.Text,
                        Message.Status.Sending,
                        tempChatMessageTime,
                        "",
                        text,
                        tempChatMessageTime,
                        tempChatMessageTime,
                        LiveChatUtil.getAnnonID(),
                        LiveChatUtil.getVisitorName()
                    )
                    // A temporary or triggered chat first has to start a conversation
                    if (chat?.chid.equals("temp_chid", ignoreCase = true) ||
                        chat?.isTriggeredChat ?: true) {
                        startChatWithConsent(chat, message, true)
                    } else {
                        // The conversation already exists, so the message is sent directly
                        sendMessage(chat, message)
                    }

                } else {
                    sendTextMessage(text, true)
                }
                return
            } else if (chat?.status == 4 || chat?.status == 3) {

                updateTitle()

                chat?.draft = ""
                chat?.attenderName = ""
                chat?.attenderEmail = ""
                chat?.attenderid = ""
                chat?.attenderImgkey = ""

                chatViewHolder.messageEditText().setText("")

                val reopenTime = sendReopenQuestion(text)
                chat?.lastmsgtime = reopenTime
                chat?.status = 1

                ConversationProvider.syncConversation(chat)

                val intent = Intent("receivelivechat")
                intent.putExtra("message", "refreshchat")
                intent.putExtra("chid", chat?.chid)
                ZohoLiveChat.getApplicationManager()?.getApplication()?.let {
                    LocalBroadcastManager.getInstance(
                            it
                        ).sendBroadcast(intent)
                }
                val chatId = chat?.chid
                if (chatId != null) {
                    // The old Feedback message is removed before the reopen question is sent.
                    getChatViewModel().deleteMessage(chatId, Message.Type.Feedback)
                    sendQuestionMessage(chatId, text, reopenTime.toString())
                }
                return
            } else {
                return
            }
        } else {
            startNewChat(text)
        }
        updateQueuePositionLayout()
        refreshMessages()
    }

    /**
     * The result is forwarded to onStartChatResult with the question the request returns.
     */
    private fun startChatSession(question: String, depName: String) {
        val request = StartChatRequest(
            question, chat?.visitorid,
            depName, chat?.chid
        ) { question2, resultCode, response ->
            onStartChatResult(this@ChatFragment, question2, resultCode, response)
        }
        request.send()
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
                saveChatConsent()
                startNewConversation(chat, message, isNew)
            }
        } else {
            startNewConversation(chat, message, isNew)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resize lets the keyboard shrink the chat instead of covering the input, and the keyboard
        // is shown on entry.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    // Routes the text by chat state: no chat starts one, status 2 sends in the conversation, 7 and
    // 6 send a reply or response, 1 or 5 sends in the open chat, and 4 or 3 reopens it. Only the
    // no-chat, 7 and 6 paths reach the refresh at the end; every other path returns early.
    fun dispatchMessage(text: String) {
        if (!hasPendingInput) {
            hasPendingInput = true
        }
        draftText = ""
        val currentChat = chat
        if (currentChat == null) {
            // Existing ids are reused so repeated sends before a chat exists stay on one
            // conversation; "temp_chid" is the same placeholder id that onDestroy passes to
            // setChatOpened.
            val newConversationId = conversationId ?: UUID.randomUUID().toString()
            val newChatId = chatId ?: "temp_chid"
            conversationId = newConversationId
            getChatViewModel().setAndRefreshCurrentConversationData(newConversationId, newChatId)
            val newChat = SalesIQChat(newConversationId, newChatId, null, ServerTime.currentTime(), 1)
            newChat.setDeptid(departmentId)
            newChat.setDepartmentName(departmentName)
            newChat.setTopSyncCompleted(true)
            newChat.setQuestion(text)
            newChat.setLastmsgtime(ServerTime.currentTime())
            // With consent required the new chat is held only in this fragment and not stored
            // until consent is given.
            if (!LiveChatUtil.requireChatGDPRConsent()) {
                ConversationsProvider.syncConversation(newChat)
            } else {
                chat = newChat
            }
            startChat(newChat, text, null)
        } else if (currentChat.status == 2) {
            // A detected card number stops the send here; the confirm and decline handlers receive
            // the original text and decide what is sent.
            if (LiveChatUtil.creditCardMaskEnabled() && LiveChatUtil.hasCreditCardNumberOccurence(text)) {
                AlertDialogUtil.showAlertDialog(
                    context = context,
                    message = getString(R.string.credit_card_alert_message),
                    positiveButtonText = getString(R.string.credit_card_alert_positive),
                    positiveButtonClickListener = { dialogInterface, which ->
                        onCreditCardAlertConfirmed(this, text, dialogInterface, which)
                    },
                    negativeButtonText = getString(R.string.credit_card_alert_negative),
                    negativeButtonClickListener = { dialogInterface, which ->
                        onCreditCardAlertDeclined(this, text, dialogInterface, which)
                    }
                )
                return
            }
            sendConversationMessage(text)
            return
        } else if (chat?.status == 7) {
            chatViewHolder.messageInput.setText("")
            sendReplyMessage(text)
        } else if (chat?.status == 6) {
            chatViewHolder.messageInput.setText("")
            sendResponseMessage(text)
        } else if (chat?.status == 1 || chat?.status == 5) {
            chat?.setDraft("")
            if (!LiveChatUtil.requireChatGDPRConsent()) {
                ConversationsProvider.syncConversation(chat)
            }
            val currentTime = ServerTime.currentTime()
            val chid = chat?.chid
            // Without a chid no message is built, so the text is kept only as the chat's question.
            val message = if (chid != null) {
                Message.createMessage(
                    chat!!.convID,
                    chat?.visitorid,
                    chid,
                    Message.Type.Question,
                    Message.Status.Sending,
                    currentTime,
                    "",
                    text,
                    currentTime,
                    currentTime,
                    LiveChatUtil.getAnnonID(),
                    LiveChatUtil.getVisitorName()
                )
            } else {
                null
            }
            chat?.setQuestion(message?.content)
            // A real chat id that did not come from a trigger sends straight into the chat; a
            // placeholder id or triggered chat must first be started.
            if (!chat?.chid.equals("temp_chid", ignoreCase = true) && chat?.isTriggeredChat == false) {
                chatViewHolder.messageInput.setText("")
                if (message != null) {
                    sendMessageInChat(chat, message)
                }
                return
            }
            startChatWithConsent(chat, message, true)
            return
        } else if (chat?.status == 4 || chat?.status == 3) {
            // Reopens a closed or missed chat with the new question
            updateTitle()
            chat?.setDraft("")
            chat?.setAttenderName("")
            chat?.setAttenderEmail("")
            chat?.setAttenderid("")
            chat?.setAttenderImgkey("")
            chatViewHolder.messageInput.setText("")
            LiveChatUtil.hideKeyboard(chatViewHolder.messageInput)
            // The time returned for the reopen question becomes the chat's last message time, so
            // the list orders it after the old messages.
            val questionTime = sendReopenQuestion(text)
            chat?.setLastmsgtime(questionTime)
            chat?.setStatus(1)
            ConversationsProvider.syncConversation(chat)
            // Listeners reload the chat with this chid; the broadcast is skipped when no
            // application is available.
            val intent = Intent("receivelivechat")
            intent.putExtra("message", "refreshchat")
            intent.putExtra("chid", chat?.chid)
            ZohoLiveChat.getApplicationManager()?.application?.let {
                LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
            }
            chat?.chid?.let { chid ->
                getChatViewModel().deleteMessage(chid, Message.Type.Feedback)
                sendQuestionMessage(chid, text, questionTime.toString())
            }
            return
        } else {
            return
        }
        refreshMessages()
        updateQueuePositionLayout()
    }

    fun resetMessageCounter() {
        messageCount = 0
        lastActivityTime = 0L
        chatViewHolder.questionInput.setText("")
    }

    fun resetElapsedTimer() {
        lastActivityTime = 0L
        isChatLoaded = false
        // Only messages with what 0 are cancelled; other pending messages on this handler stay
        // queued.
        scrollHandler?.removeMessages(0)
    }

    fun releaseAttachmentHelper() {
        resetElapsedTimer()
        isRecording = false
        if (attachmentHelper.isNotNull()) {
            // Stopped before release and then cleared, so later calls see no helper and do
            // nothing.
            attachmentHelper?.stop()
            attachmentHelper?.release()
            attachmentHelper = null
        }
    }

    override fun onClick(view: View) {
        // A tap on the send control sends as the send button over it does.
        if (view === chatViewHolder.sendButtonLayout) return onClick(chatViewHolder.sendButton)
        if (view === chatViewHolder.attachButton) {
            if (LiveChatUtil.isFileSharingEnabled()) {
                val builder = activity?.let { AlertDialogUtil.createDialogBuilder(it) }

                val attachmentAdapter = AttachmentAdapter()

                // Options are added in a fixed order with some skipped, so the clicked index
                // depends on which options were added; the adapter is passed along to resolve it.
                if (LiveChatUtil.canShowScreenshotOption() && !ScreenshotConfig.isRestricted) {
                    attachmentAdapter.addOption(AttachmentOption(getString(R.string.attachment_option_screenshot), R.drawable.ic_screenshot))
                }
                attachmentAdapter.addOption(AttachmentOption(getString(R.string.attachment_option_media), R.drawable.ic_media))
                if (LiveChatUtil.showFileShare()) {
                    attachmentAdapter.addOption(AttachmentOption(getString(R.string.attachment_option_file), R.drawable.ic_file))
                }

                val recyclerView = RecyclerView(requireContext()).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    layoutManager = LinearLayoutManager(context)
                    adapter = attachmentAdapter
                }

                builder?.setView(recyclerView)

                attachmentAdapter.setOnItemClickListener { which ->
                    onOptionSelected(attachmentAdapter, this, which)
                }
                dialog = builder?.create()
                dialog?.show()
            }
        } else if (view === chatViewHolder.sendButton) {
            // Marked as sent before the empty check, so a tap with an empty input still counts.
            ConversationStore.markMessageSent(conversationId)
            // Trimming every char up to ' ' removes control characters as well as spaces.
            val text = chatViewHolder.messageInput.text.toString().trim { it <= ' ' }
            if (text.isEmpty()) return
            val conversationContext = LiveChatPrefs.getConversationContext()
            val departmentConfig = LiveChatPrefs.getDepartmentConfig()
            // No department config and no context, or only one department in either, means the
            // department form has nothing to ask.
            val isSingleDepartmentChat = (departmentConfig == null && conversationContext == null) ||
                LiveChatUtil.hasOnlySingleDepartment(chat?.convID, departmentConfig) ||
                LiveChatUtil.hasOnlySingleDepartment(chat?.convID, conversationContext)
            if (LiveChatUtil.isFormEnabled() && !isSingleDepartmentChat) {
                if (LiveChatUtil.requireChatGDPRConsent()) {
                    showChatConsentDialog(text) { di, which -> onSendConfirmed(this, text, di, which) }
                } else {
                    sendMessage(text)
                }
            } else {
                dispatchMessage(text)
            }
        }
    }

    override fun onImageViewClick(imageView: ImageView, message: Message) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.messageInput)
            // Captured before the viewer opens, so the close handler knows whether the list was at
            // position 0.
            val firstItem = 0 == getFirstVisiblePosition()
            val imageViewerFragment = ImageViewerFragment()
            val args = Bundle()
            imageViewerFragment.setOnCloseListener {
                chatViewHolder.contentLayout.setPadding(0, 0, 0, 0)
                // Posted so the scroll runs after the padding change has been laid out.
                chatViewHolder.contentLayout.post {
                    if (firstItem) {
                        scrollToBottom()
                    }
                }
            }
            args.putString("chat_id", chat?.chid)
            args.putString("message_id", message.id)
            // Server time is preferred; zero or negative falls back to client time.
            args.putLong("time", message.serverTime.takeIf { it > 0 } ?: message.clientTime)
            // Senders containing "$" get the bot name in place of their display name.
            if (message.sender?.contains("\$") == true && context.isNotNull()) {
                context?.resources?.getString(R.string.bot_name)
            } else {
                TextFormatter.getInstance().format(message.displayName).toString()
            }?.also {
                args.putString("display_name", it)
            }

            message.attachment?.fileName?.let {
                args.putString("file_name", it)
            }
            imageViewerFragment.arguments = args
            if (activity.isNotNull()) {
                // Added rather than replaced so the chat stays underneath, and put on the back
                // stack so Back closes the viewer.
                activity?.supportFragmentManager?.beginTransaction()
                    ?.setReorderingAllowed(true)
                    ?.add(R.id.chat_fragment_container, imageViewerFragment, ImageViewerFragment::class.java.name)
                    ?.addToBackStack(ImageViewerFragment::class.java.name)
                    ?.commit()
            }
        } catch (e: Exception) {
            // Any failure while opening the viewer is logged and the tap does nothing.
            LiveChatUtil.log(e)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        handleConfigurationChange()
        // Posted so the layout callback sees the sizes from the new configuration.
        chatViewHolder.rootLayout.post {
            onLayoutChanged(this@ChatFragment)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The layout listener is removed only when the flag shows it as registered.
        if (isKeyboardVisible2) {
            chatViewHolder.rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
            isKeyboardVisible2 = false
        }
        ChatPreferences.setChatOpened(false, "temp_chid")
        // Runs on a background scope, so the lookup and delete finish even though the fragment is
        // already destroyed.
        AppCoroutineScopes.backgroundScope.launch {
            // Closed or missed chats are removed when conversations are not allowed
            if (!LiveChatUtil.isConversationAllowedFromSalesIQ()) {
                val closedChat = LiveChatUtil.getChat(chatId)
                if (closedChat != null && (closedChat.status == 4 || closedChat.status == 3)) {
                    ConversationsProvider.deleteConversation(
                        MobilistenInitProvider.applicationContext()?.contentResolver,
                        closedChat.visitorid,
                        closedChat.chid,
                        true,
                        false
                    )
                }
            }
        }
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

    /**
     * Each flow gets its own coroutine because collectLatest suspends until the scope ends; with
     * collectLatest, a new value cancels handling of the previous one.
     */
    fun collectDataFromViewModel() {
        lifecycleScope.launch {
            chatViewModel
                .messagesStateFlow
                .collectLatest(messagesCollector(this@ChatFragment))
        }

        lifecycleScope.launch {
            chatViewModel.messagesSyncDataStateFlow
                .collectLatest(messagesSyncCollector(this@ChatFragment))
        }


        lifecycleScope.launch {
            chatViewModel.messageDataTransferProgressStateFlow
                .collectLatest(transferProgressCollector(this@ChatFragment))
        }

        collectEditOrReplyStates()
    }

    fun sendMessage(message: String, true_reply: Message.RespondedMessage?) {
        // While a form context is active with forms enabled, the text is not sent or stored; a
        // confirmation dialog is shown instead.
        if (LiveChatUtil.isFormEnabled() && (LiveChatUtil.isFormContextStarted() || LiveChatUtil.isProActiveFormContextStarted())) {
            showConfirmDialog()
        } else {
            if (!LiveChatUtil.isFormEnabled()) {
                // Status and sync are written before startChat so the stored conversation matches
                // the chat being started.
                chat?.status = 5
                com.zoho.livechat.android.provider.ConversationProvider.syncConversation(chat)
                startChat(chat, message, true_reply)
            } else { // Form enabled case
                if (ObjectUtil.isNotNull(chat)) {
                    if (LiveChatPrefs.isChatStartPending()) {
                        // The pending flag is cleared first, so a second send takes the other
                        // branch instead of starting the chat again.
                        LiveChatPrefs.setChatStartPending(false)
                        // Uses the first department returned; an empty result throws here before
                        // any chat field changes.
                        val department = DepartmentUtil.getDepartments(
                            true, null, chat?.convID
                        )[0] as Department
                        chat?.deptid = department.id
                        chat?.departmentName = department.name
                        chat?.question = message
                        chat?.status = 5
                        com.zoho.livechat.android.provider.ConversationProvider.syncConversation(
                            chat
                        )
                        val dt = ChatSession.currentTime()
                        var messageToSend = Message.create(
                            chat!!.convID,
                            chat?.visitorid,
                            chat!!.chid,
                            Message.MessageType.Question,
                            Message.MessageStatus.Sending,
                            dt,
                            "",
                            message,
                            dt,
                            dt,
                            LiveChatUtil.getAnnonID(),
                            LiveChatUtil.getVisitorName()
                        )
                        // The reply reference is attached by copy because create takes no
                        // responded message.
                        messageToSend = messageToSend.copy(responded_message = true_reply)
                        chatViewModel.addMessageAsync(
                            messageToSend,
                            firstVisiblePosition == 0
                        )
                        // The question is already listed as Sending before the chat is started
                        // with it.
                        startChatWithConsent(chat, messageToSend, false)
                    } else {
                        // No chat start is pending here, so the message is stored as Sent and the
                        // proactive form continues.
                        chat?.draft = ""
                        chat?.status = 5
                        chat?.question = message
                        com.zoho.livechat.android.provider.ConversationProvider.syncConversation(
                            chat
                        )

                        MessageFactory
                            .createMessage(
                                chat, message, ChatSession.currentTime(), LiveChatUtil.getAnnonID(),
                                LiveChatUtil.getVisitorName(), null, Message.MessageType.Question, Message.MessageStatus.Sent
                            )
                            ?.copy(
                                responded_message = true_reply
                            )
                            ?.let {
                                // Nothing is added when createMessage returns null.
                                chatViewModel.addMessageBlocking(it)
                            }
                        sendProactiveForm(true)
                    }
                }
            }
        }
    }

    fun collectEditOrReplyStates() {
        lifecycleScope.launch {
            chatViewModel.replyMessageUId.collectLatest(replyMessageCollector(this@ChatFragment))
        }
        lifecycleScope.launch {
            chatViewModel.currentEditMessage.collectLatest(currentEditCollector(this@ChatFragment))
        }
    }

    fun sendQuestion(message: String, referMessageId: Int?) {
        if (LiveChatUtil.isFormEnabled() && (LiveChatUtil.isFormContextStarted() || LiveChatUtil.isProActiveFormContextStarted())) {
            showConfirmDialog()
        } else {
            if (!LiveChatUtil.isFormEnabled()) {
                startChat(chat, message, null)
            } else { // Form enabled case
                // Built before the branch so both paths add the same message at the end.
                var msg: Message? = MessageFactory
                    .createMessageWithReference(
                        chat, message, ChatSession.currentTime(), LiveChatUtil.getAnnonID(),
                        LiveChatUtil.getVisitorName(), null, Message.MessageType.Question, Message.MessageStatus.Sent,
                        referMessageId
                    )

                if (LiveChatPrefs.isChatStartPending()) {
                    LiveChatPrefs.setChatStartPending(false)
                    val department = DepartmentUtil.getDepartments(
                        true, null, chat?.convID
                    )[0] as Department
                    chat?.deptid = department.id
                    chat?.departmentName = department.name
                    chat?.question = message
                    chat?.status = 5
                    com.zoho.livechat.android.provider.ConversationProvider.syncConversation(
                        chat
                    )
                    val currentChat = chat
                    // Null when chat or its chid is null; startChatWithConsent then gets no
                    // question.
                    val questionBlocking = currentChat?.chid?.let { chatViewModel.getQuestionBlocking(it) }
                    startChatWithConsent(currentChat, questionBlocking, false)
                    // Only a message that starts the chat is shown as Sending; otherwise it stays
                    // Sent.
                    msg = msg?.copy(sent_state = Message.MessageStatus.Sending)
                } else {
                    chat?.draft = ""
                    chat?.status = 5
                    chat?.question = message
                    com.zoho.livechat.android.provider.ConversationProvider.syncConversation(
                        chat
                    )
                    sendProactiveForm(true)
                }
                msg?.let {
                    chatViewModel.addMessageBlocking(it)
                }
            }
        }
    }

    fun reloadChat(chat: SalesIQChat) {
        // Consent is saved before the proactive question is sent.
        saveGdprConsent()
        sendProactiveQuestion(chat)
    }

    fun validateLastInput(
        input: String,
        isEhnter: Boolean,
        callback: (Boolean) -> Unit
    ) {
        (chatViewModel.messagesStateFlow.value as List<Message>?)?.lastOrNull()?.let { message ->
            var tempInput: String? = input
            val validationCard = message.meta?.displayCard?.validation

            var tempError: String? = null
            // Without a validation card the input counts as valid and no error is passed on.
            val isInputValid = if (validationCard != null && tempInput != null) {
                validationCard.validate(tempInput).apply {
                    tempError = validationCard.error
                }
            } else true

            lifecycleScope.launch {
                validateInputJob(
                    callback,
                    isInputValid,
                    this@ChatFragment,
                    isEhnter,
                    tempInput,
                    tempError
                )
            }
        }
    }

    override fun refreshVisitor() {
        VisitorRequest(chat?.visitorid, true).execute()
    }

    fun doOnResume() {
        lifecycleScope.launch {
            updateQueueLayout()
            refreshMessages()

            ChatScreenState.setConversationOnScreen(true)
            ChatScreenState.setChatListOnScreen(false)
            ChatScreenState.getScreenListener()?.onVisibilityChanged(true)
            if (chat?.status != 4) {
                // Precedence groups this as chid when the chat is valid, otherwise pendingText,
                // falling back to TEMP_CHAT_ID.
                val temp = if (chat.isValid()) chat?.chid else pendingText ?: TEMP_CHAT_ID
                ChatScreenState.setChatOnScreen(true, temp)
            }


            // Without a chat, the unread reset, timers, draft restore and reload are all skipped.
            chat ?: return@launch
            sendPendingImage()
            refreshChatInBackground()
            if (chat?.status != 4) {
                withContext(Dispatchers.IO) {
                    LiveChatUtil.clearUnreadCount(chat?.chid)
                }
            }

            if (chat?.status == 2) {
                forwardSizeChange(chat!!.timerStartTime, chat!!.timerEndTime)
            }
            if (chat?.status == 1 || chat?.status == 5 || chat?.status == 2) {
                if (chat!!.canShowQueue()) {
                    val startTime = chat!!.queueStartTime

                    val logicalQueuePosition = chat!!.queuePosition

                    val queueEstimate = chat!!.queueEndTime

                    // Queue position times the per-position estimate. For example, position 3 with
                    // an estimate of 60 gives 180.
                    val finalEndTime = LiveChatUtil.getInteger(logicalQueuePosition * queueEstimate)

                    forwardTimeUpdate(startTime, finalEndTime)
                } else if (chat?.status != 2) {
                    if (chat!!.waitingTimerStartTime > 0 && LiveChatUtil.getChatWaitingTime() > 0) {
                        startWaitingTimer(chat!!.waitingTimerStartTime, LiveChatUtil.getChatWaitingTime())
                    }
                }
                
            }

            if (chat?.draft.isValid() && chat!!.draft.isNotEmpty()) {
                // The draft is restored only when no reply or edit is in progress, so it never
                // overwrites that text.
                if (getChatViewModel().replyMessageUId.value.isNullOrEmpty() && getChatViewModel().currentEditMessage.value?.uniqueID.isNullOrEmpty()) {
                    val text = chatViewHolder.msgEditText
                    applyText(text, chat?.draft)
                }
            }
            reloadMessages()
        }
    }

    fun persistDraft() {
        // Drafts are not saved for status 4 chats or while GDPR consent is still required.
        if (chat.isValid() && chat?.status != 4 && !LiveChatUtil.requireChatGDPRConsent()) {
            chat?.draft = chatViewHolder.msgEditText.text.toString()
            getChatViewModel().saveDraft(chat?.draft)
        }
    }

    fun startWaitingTimer(startTime: Long, totalDuration: Long) {
        val timeRemaining = LiveChatUtil.getTimeRemaining(startTime, LiveChatUtil.getInteger(totalDuration))

        // Any running timer is cancelled first so two countdowns never tick together.
        if (countdownTimer.isValid()) {
            countdownTimer?.cancel()
        }
        if (timeRemaining > 0) {
            // The remaining time is scaled by 1000 with a 1000 tick. For example, 45 becomes
            // 45000.
            countdownTimer = WaitingCountdownTimer(chat?.chid, (timeRemaining * 1000).toLong(), 1000)
            countdownTimer?.addObserver(this)
            countdownTimer?.start()
        } else {
            if (chat.isValid()) {
                // An expired wait sends no request when the chat has status 2.
                if (chat?.status == 2) return
                WaitingTimeEndedRequest(chat?.visitorid, true).execute()
            }
        }
    }

    override fun hideTypingView() {
        chatViewHolder.typingView.visibility = View.GONE
    }

    fun scrollToLatest() {
        layoutManager?.scrollToPosition(0)
        isTyping = true
    }

    suspend fun waitForTriggerIfNeeded() {
        val dataFromWaitingChat = WaitingChatStore.get(conversationId)

        // Restore Trigger State
        if (dataFromWaitingChat != null) {
            // Only one waiting job runs at a time, so repeated calls do not stack delays.
            if (conversationHandler == null || conversationHandler?.isActive == false) {
                conversationHandler = lifecycleScope.launch {
                    kotlinx.coroutines.delay(10000L)
                    getChatViewModel().logDebugInfo(DebugInfo.Details(mapOf("type" to "bot_trigger_waiting_timed_out", "bot_id" to dataFromWaitingChat.botId, "bot_name" to dataFromWaitingChat.botName)))
                    dataFromWaitingChat.botId?.let { UTSUtil.updateBotTriggeredActionsList(it, UTSUtil.ActionState.Delayed, UTSUtil.getCustomActions(it)) }
                    chatViewHolder.msgEditText?.isEnabled = true
                    chatViewHolder.inputLayout.alpha = 1f
                }
            }

            // A null cause means the 10-second wait ran to completion without being cancelled, so
            // the delay toast shows only then. The store entry is removed on every outcome.
            conversationHandler?.invokeOnCompletion {
                if (it == null) {
                    // The store is read again here because the entry may have changed while the
                    // job waited.
                    val dataFromWaitingChat = WaitingChatStore.get(conversationId)
                    dataFromWaitingChat?.botId?.let { MobilistenUtil.showToast(Strings.botTriggerDelayedMessage, 0) }
                }
                WaitingChatStore.remove(conversationId)
                // With no chat yet, the screen resets to the temporary id and an empty message
                // list.
                if (chat.isNull()) {
                    pendingText = TEMP_CHAT_ID
                    conversationId = null
                    onMessagesLoaded(emptyList())
                }
            }
            if (chat.isNull()) {
                updateMessages(listOf())
            }
        } else if (arguments?.getBoolean("is_triggered_chat") == true || arguments?.getString("bot_id") != null) {
            isKeyboardVisible = true
            loadTriggeredChat(conversationId)
        }
    }

    override fun openAttachmentPicker(message: Message) {
        currentMessage = message
        val inputMeta = message.meta ?: return
        val card = inputMeta.inputCard ?: return
        val extensions = card.allowedFileExtensions ?: return

        val mimeTypes = getMimeTypes(extensions)

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)

        // Multiple selection is offered only when the card allows more than one file.
        if (card.maximumLimit > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        // The broad type is paired with EXTRA_MIME_TYPES, which narrows the choices to the allowed
        // extensions.
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        widgetFilePickerLauncher.launch(intent)
    }

    fun initChatView() {
        lifecycleScope.launch {
            if (pendingText == null) {
                throw Exception("Chat id is empty")
            }

            // The chat is looked up again if either value is missing. conversationId is taken only
            // from a valid chat.
            if (conversationId.isNull() || chat.isNull()) {
                chat = withContext(Dispatchers.IO) { LiveChatUtil.getChat(pendingText) }

                if (chat.isValid()) {
                    conversationId = chat?.convID
                }
            }
            // Id preference order is pendingText, then the chat's chid, then TEMP_CHAT_ID.
            getChatViewModel().setAndRefreshCurrentConversationData(conversationId, pendingText ?: chat?.chid ?: TEMP_CHAT_ID)
            initializeListAndChatView()

            onChatViewReady()
        }
    }

    fun ensureMessagesLoaded() {
        if (getFirstVisiblePosition() == 0) applyWindowInsets()
    }

    suspend fun initializeChatView() {
        handler = DraftSaveHandler()
        scrollHandler = ElapsedTimerHandler()
        refreshHandler = MainThreadHandler()
        // The divider is hidden in the dark theme and shown in every other theme.
        if (isNotNullOrEmpty(chatViewHolder.containerView)) {
            val mode = ContextUtil.getThemeName(chatViewHolder.containerView.context)
            if (mode.equals("DARK", true))
                chatViewHolder.divider.visibility = View.GONE
            else
                chatViewHolder.divider.visibility = View.VISIBLE
        }

        if (!isNotNullOrEmpty(chat)) {
            chatViewHolder.queueLayout.visibility = View.GONE
            val chatID = getChatId()
            hideQueueViews()
            // When chat is null, status is null, so both comparisons pass and the config sync may
            // still start.
            if (chat?.status != 2 && chat?.status != 7) {
                if (LiveChatPrefs.isConfigSyncNeeded() && !LiveChatUtil.isConversationEnabled() && !LiveChatUtil.isArticlesEnabled()) {
                    val sync = ChatConfigSyncThread(LiveChatUtil.getAppID())
                    sync.start()
                }
            }
            val eligibleDepId = LiveChatPrefs.getDepartmentConfig()
            val queuedEligibleDepId = LiveChatPrefs.getConversationContext()
            // The queued conversation context is tried first, then the department config. When
            // neither is set, the chat counts as single-department.
            val singleDepartment: Boolean =
                if (queuedEligibleDepId != null || eligibleDepId != null) {
                    if (LiveChatUtil.hasOnlySingleDepartment(
                            chat?.convID,
                            queuedEligibleDepId
                        )
                    ) {
                        true
                    } else LiveChatUtil.hasOnlySingleDepartment(chat?.convID, eligibleDepId)
                } else true
            if (isNotNullOrEmpty(chatID) && isNotNullOrEmpty(arguments?.getString("question", null))) {
                var connected = true
                // Waits for a connection when not connected. If waiting fails, chat state is reset
                // and nothing is sent.
                if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) {
                    connected = ConnectionWaiter.waitForConnection()
                    if (!connected) {
                        resetChatState()
                    }
                }
                if (connected) {
                    val requireChatGDPRConsent: Boolean = LiveChatUtil.requireChatGDPRConsent()
                    if (requireChatGDPRConsent) {
                        showChatConsentDialog(chatID) { dialog, which ->
                            onFormConfirmed(
                                this,
                                singleDepartment,
                                chatID,
                                dialog,
                                which
                            )
                        }
                    } else if (LiveChatUtil.isFormEnabled() && !singleDepartment) {
                        sendMessage(chatID)
                    } else {
                        startChatWithoutForm(chatID)
                    }
                }
            }
        } else {
            if (chat?.status == 1 || chat?.status == 5 || chat?.status == 6) {
                if (isNotNullOrEmpty(chat) && chat?.visitorid == null) {
                    val draftMessages = viewModel.messagesStateFlow.value?.firstOrNull()
                    val isForm = draftMessages?.meta?.isFormMessage == true
                    if (isForm) {
                        viewModel.loadDraftIntoConversation()
                    }
                }
                val question = viewModel.getQuestion(chat!!.chid)
                if (chat?.visitorid == null && isNotNullOrEmpty(question) && question.status != Message.MessageStatus.Failure) {
                    if (!LiveChatUtil.isFormContextStarted()) {
                        val department = DepartmentUtil.getDepartment(chat?.deptid)
                        // An unavailable department with a positive waiting time leaves a missed
                        // conversation instead of starting the chat.
                        if ((department != null && !department.isAvailable) && LiveChatUtil.getChatWaitingTime() > 0L) {
                            leaveMissedConversation(chat!!.chid)
                        } else if (isNotNullOrEmpty(chat?.chid) && !"temp_chid".equals(
                                chat?.chid,
                                ignoreCase = true
                            ) && chat?.isTriggeredChat == false
                        ) {
                            // A proactive question is sent only when chid differs from convID, no
                            // session chat is current and queueing is off. Otherwise the chat
                            // starts normally.
                            if (chat?.chid != chat?.convID && ChatSession.getCurrentChatId() == null && !LiveChatPrefs.isQueueEnabled()) {
                                sendProactiveQuestion(chat)
                            } else {
                                startChatWithConsent(chat, question, withConsent = false)
                            }
                        } else if ("temp_chid".equals(chat?.chid, ignoreCase = true) || chat?.isTriggeredChat == true) {
                            // Triggered or placeholder chats are synced and started only once a
                            // department id is known. Without one, nothing happens here.
                            if (isNotNullOrEmpty(chat?.deptid)) {
                                ConversationProvider.syncConversation(chat)
                                startChatWithConsent(chat, question, withConsent = false)
                            }
                        }
                    }
                } else if (arguments?.getString("question") == null) {
                    if (chat != null && chat?.visitorid == null) {
                        getChatId()
                    }
                } else {
                    var connected = true
                    if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) {
                        connected = ConnectionWaiter.waitForConnection()
                        if (!connected) {
                            resetChatState()
                        }
                    }
                    // A question passed in the arguments is started with consent requested.
                    if (connected && chat?.chid != null) {
                        val message = createMessage(
                            chat, requireArguments().getString("question"),
                            messageType = Message.MessageType.Question
                        )
                        startChatWithConsent(chat, message, withConsent = true)
                    }
                }
            } else if (chat?.status == 7 && arguments?.getBoolean("join_proactive_chat", false) == true) {
                checkChatConsent(chat, LiveChatUtil.getChatConsentConfig())
            } else if (chat?.status == 2) {
                // Session state is reset while disconnected before any join. Joining needs both
                // chid and visitor id.
                if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) {
                    ChatSession.reset()
                }
                if (chat?.chid != null && isNotNullOrEmpty(chat?.visitorid)) {
                    viewModel.join(chat?.chid!!, chat?.visitorid!!)
                }
            } else if (chat?.status == 4) {
                chat?.chid?.let { chatID ->
                    viewModel.deleteFeedbackCardsIfExpired(chatID)
                }
            }

            // Reopen an ended or missed chat when asked to by the arguments
            if ((chat?.status == 4 || chat?.status == 3) && arguments?.getBoolean(
                    "should_reopen_chat",
                    false
                ) == true
            ) {
                var connected = true
                if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) {
                    connected = ConnectionWaiter.waitForConnection()
                    if (!connected) {
                        resetChatState()
                    }
                }
                if (connected) {
                    val question: Message? = createMessage(
                        chat, arguments?.getString("question"), ChatSession.getQueueStartTime(),
                        Message.MessageType.ReopenQuestion
                    )
                    // The reopen question is added only when it has content. It is marked as the
                    // first message when the list shows position 0 at the top.
                    if (question?.content != null) {
                        showChatInput()
                        viewModel.addMessageAsync(
                            question,
                            isFirstMessage = getFirstVisiblePosition() == 0,
                            ReopenMessageCallback(question, this)
                        )
                    }
                }
            }
        }
        // With no chat, the current chat id falls back to the "temp_chid" placeholder and the PKID
        // is left unchanged.
        if (isNotNullOrEmpty(chat)) {
            LiveChatUtil.setCurrentChatPKID(chat?.pkid)
            LiveChatUtil.setCurrentChatID(chat?.chid)
        } else {
            LiveChatUtil.setCurrentChatID("temp_chid")
        }
    }

    fun scrollToPosition(
        recyclerView: RecyclerView,
        position: Int,
        offset: Int? = null,
        smooth: Boolean = true,
        onComplete: () -> Unit
    ) {
        // Returns at once. The scroll runs in lifecycleScope, so it is cancelled with the
        // lifecycle and onComplete may never run. Note that offset is passed last to the
        // coroutine.
        lifecycleScope.launch {
            scrollToPositionCoroutine(recyclerView, position,smooth,onComplete, offset)
        }
    }

    override fun  onQueueStarted() {
        chatViewHolder.queueMessageView.text = requireContext().getString(R.string.chat_queue_message)
        chat?.queueStartTime = ChatSession.getQueueStartTime()
        ConversationProvider.syncConversation(chat)
        // One-shot timer that fires 2000 ms later on the timer's own thread, so the view update is
        // posted back with runOnUiThread. The activity and chat are checked again first because
        // either may be gone by then.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (isNotNullOrEmpty(activity) && isNotNullOrEmpty(chat)) {
                    activity?.runOnUiThread {
                        // The second argument is queuePosition times queueEndTime. For example,
                        // position 3 and queueEndTime 40 give 120.
                        forwardTimeUpdate(
                            chat!!.queueStartTime,
                            LiveChatUtil.getInteger(chat!!.queuePosition * chat!!.queueEndTime).toInt()
                        )
                    }
                }
            }
        }, 2000)
    }

    private fun scrollToMessage(scrollToMessage: Message, shouldSyncAfterScroll: Boolean, pendingIndex: Int? = null) {
        val first: Int = ObjectUtil.orZero(layoutManager?.findFirstVisibleItemPosition())
        val last: Int = ObjectUtil.orZero(layoutManager?.findLastVisibleItemPosition())
        // The lookup uses uniqueID when one is present and falls back to id. A result of -1 means
        // the message is not in the loaded list.
        val position: Int = if (ObjectUtil.isNotNullOrEmpty(scrollToMessage.uniqueID)) chatViewModel.getMessagePositionUID(scrollToMessage.uniqueID) else chatViewModel.getMessagePositionById(scrollToMessage.id)

        if(position != -1) {
            // The pending target is cleared only when it is the message that was just found.
            if (pendingMessage?.id==scrollToMessage.id) pendingMessage = null
            // An item already inside the visible range is highlighted without scrolling.
            if (first <= position && position <= last) {
                highlightItemAt(position)
            } else {
                pendingCount = position
                scrollToPosition(chatViewHolder.chatRecyclerView, position, pendingIndex, pendingIndex == null) {
                    highlightItemAt(position)
                }
            }
        } else if (shouldSyncAfterScroll){
            // The message is not loaded yet: sync the transcript up to it, then scroll again
            ViewUtil.show(inputBar)
            val chatId = chat?.chid
            if (chatId != null) {
                chatViewModel.syncMessagesTranscript(
                    chat?.convID,
                    chat?.visitorid,
                    chatId,
                    chat?.rchatid,
                    messageUID = scrollToMessage.uniqueID,
                    scrollType = TranscriptSync.ScrollType.ScrollToMessage
                ) { response ->
                    if(response){
                        // After a successful sync the lookup runs again with shouldSyncAfterScroll
                        // false. If the message is still missing, no second sync starts, so this
                        // cannot loop.
                        pendingMessage = scrollToMessage
                        scrollToMessage(scrollToMessage, false)
                    }else {
                        ViewUtil.hide(inputBar)
                        MobilistenUtil.showToast(R.string.livechat_messages_sync_failed, Toast.LENGTH_SHORT)
                    }
                }
            }
        }
    }

    private fun showClearChatDialog() {
        val dialogTitle =
            getString(R.string.livechat_chat_screen_clear_bottomsheet_title)
        val color = ForegroundColorSpan(
            ContextUtil.getAttributeColor(context, android.R.attr.textColorPrimary)
        )
        val spannablestring = SpannableStringBuilder(dialogTitle)
        spannablestring.setSpan(color, 0, dialogTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        AlertDialogUtil.showAlertDialog(
            context,
            message = spannablestring,
            positiveText = getString(R.string.livechat_convert_to_ticket),
            positiveBtnClickListener = { dialog, _ ->
                convertToTicket()
                try {
                    dialog?.dismiss()
                } catch (ignored: Exception) {
                }
            },
            positiveTextColor = ContextUtil.getAttributeColor(
                context,
                R.attr.zohoSalesIQ_CommonD8D8D8_979797
            ),
            negativeText = getString(R.string.livechat_Cancel)
        )
    }

    private suspend fun initializeRecyclerView(conversationID: String?, chatID: String?) {
        // reverseLayout together with stackFromEnd puts index 0 at the bottom. Every "scroll to 0"
        // in this class means scrolling to the newest message.
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true).apply { stackFromEnd = true }
        adapter = MessageAdapter(emptyList(), chat, layoutManager!!.stackFromEnd, this) { isEnabled ->
            val recyclerView = if (isEnabled && chat?.status == 2) chatViewHolder.chatRecyclerView else null
            itemTouchHelper.attachToRecyclerView(recyclerView)
        }
        // Posted so the scroll runs after the adapter and layout manager set below are in place.
        chatViewHolder.chatRecyclerView.post { layoutManager?.scrollToPosition(0) }
        adapter?.setMessageListener(this)
        chatViewHolder.chatRecyclerView.layoutManager = layoutManager
        chatViewHolder.chatRecyclerView.adapter = adapter
        // scrollListener must be assigned before this runs, or the !! throws.
        chatViewHolder.chatRecyclerView.addOnScrollListener(scrollListener!!)
        withContext(Dispatchers.IO) {
            // conversationID is used when present; otherwise the chat is looked up by chatID.
            chat = if (ObjectUtil.isNotNull(conversationID)) LiveChatUtil.getChatFromConvID(conversationID) else LiveChatUtil.getChat(chatID)
            // With a visitor id, or for a chat with status 7, the transcript is fetched from the server
            if (ObjectUtil.isNotNull(chat?.visitorid) || chat?.status == 7) {
                // A chat must exist here, or chat!! throws. Status 7 fetches the transcript from
                // the start.
                chatViewModel.syncMessagesTranscript(
                    chat?.convID,
                    chat?.visitorid,
                    chat!!.chid,
                    chat?.rchatid,
                    fromStart = chat?.status == 7,
                    isInitialSync = true,
                    scrollType = TranscriptSync.ScrollType.Bottom
                )
                isSyncRequested = true
            }
            if (chatViewModel.isActionEnabled(MessageAction.Reply)) {
                // Attaching the touch helper touches the view, so it is switched back to the main
                // thread.
                withContext(Dispatchers.Main) {
                    itemTouchHelper.attachToRecyclerView(chatViewHolder.chatRecyclerView)
                }
            }
        }
        chat?.let {
            chatViewModel.setAndRefreshCurrentConversationData(it.convID, it.chid)
        }
        chatViewHolder.scrollToBottomButton.setOnClickListener {
            onScrollToBottomClick(it)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        if (activity != null) {
            actionBar = (activity as? AppCompatActivity)?.supportActionBar
        }
        toolbar = (activity as? ChatActivity)?.getToolbar()

        actionBar?.let { bar ->
            if (ObjectUtil.isNotNull(context)) {
                bar.setBackgroundDrawable(ColorDrawable(
                    ContextUtil.getAttributeColor(
                        context,
                        R.attr.zohosaliqAskQuestionF2F2F2_212121
                    )
                ))
            }
            bar.setDisplayHomeAsUpEnabled(true)
            bar.setDisplayShowHomeEnabled(true)
            bar.setDisplayShowTitleEnabled(true)
            bar.setCustomView(null)
        }
    }

    private fun sendTextMessage(text: String, isForm: Boolean, time: Long?) {
        // A null time means a new message stamped with the current time.
        val messageTime = time ?: TimeUtil.getCurrentTime()
        if(isForm) {
            var msg = MessageFactory.createMessage(
                chat,
                text,
                messageTime,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(),
                null,
                messageType = Message.MessageType.Text,
                messageStatus = Message.MessageStatus.Sending
            )?.let {
                // Form replies are marked with meta form_msg = true.
                it.copy(meta = GsonUtil.fromJson(gson, JsonObject().apply { addProperty("form_msg", true) }, Message.Meta::class.java))
            }
            if (ObjectUtil.isNotNull(msg)) {
                // The list follows the new message only if the user is already at the bottom
                // (first visible position 0).
                chatViewModel.addMessageAsync(msg!!, scrollIfNeeded = getFirstVisiblePosition() == 0)
            }
        }else{
            chat?.chid?.let {
                // For non-form sends, the message already in the list, keyed by the time string,
                // is flagged Sending again.
                chatViewModel.updateMessageStatus(it,time.toString(), Message.MessageStatus.Sending)
            }
        }
        val formData = LiveChatPrefs.getFormData()
        // The form question's field name decides which visitor detail the typed text fills. Names
        // are matched without regard to case, and any other name updates nothing.
        if (ObjectUtil.isNotNull(formData) && ObjectUtil.isNotNull(formData.question?.meta)) {
            val field: String? = formData.question.meta.fieldName
            if(field != null) {

                when {
                    field.equals(
                        "visitor_name",
                        ignoreCase = true
                    ) -> MobilistenUtil.Components.getVisitorRepository().updateVisitorDetail(VisitorDetailType.VisitorName, text)
                    field.equals(
                        "visitor_email",
                        ignoreCase = true
                    ) -> ZohoLiveChat.Visitor.setEmail(text)
                    field.equals(
                        "visitor_phone",
                        ignoreCase = true
                    ) -> ZohoLiveChat.Visitor.setPhone(text)
                    else -> {}
                }
            }
        }
        updateQueuePositionLayout()
        // The task carries the same messageTime string that stamps the local message.
        ChatActionTask(
            chat, LiveChatUtil.getAVUID(), text, messageTime.toString()
        ).apply {
            setListener(this@ChatFragment)
            start()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
       // Runs in lifecycleScope, so handling is cancelled once the fragment's lifecycle is
       // destroyed. Only requestCode is passed on.
       lifecycleScope.launch { handleActivityResult(requestCode) }
    }

    private fun sendMessage(chat: SalesIQChat?, message: Message) {
        // Returns silently without chid or visitorid. This guard is what keeps the !! below from
        // throwing.
        if (!ObjectUtil.isNotNull(chat?.chid) || !ObjectUtil.isNotNull(chat?.visitorid)) return
        chatViewModel.sendMessage(chat!!.convID,chat.chid,chat.visitorid!!,message.content,message.messageType,message.id,message.attachment,message.extras,message.respondedMessage)
    }


    init {
        // The form sender the last message is compared with is this visitor (their anonymous id).
        cachedTitleDelegate = lazy { LiveChatUtil.getAnnonID().orEmpty() }
        attachmentLauncher = filePickerLauncher
        audioPermissionLauncher = recordAudioPermissionLauncher
        pickerResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                onFilePickerResult(this, result)
            }
        galleryLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                onFilePickerResult(this, result)
            }
        // Files picked for a widget's upload card go back to that card.
        widgetFilePickerLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                onWidgetFilePickerResult(result)
            }
    }

    private val viewModel: ChatViewModel
        get() = chatViewModel

    // The id of the chat the screen was opened for.
    private var pendingText: String?
        get() = chatId
        set(value) {
            chatId = value
        }

    /**
     * True while the screen shows the chat it was opened with; the reopen bar of an ended chat is
     * offered only then.
     */
    private var isLoading = true

    // True while the "connected to" banner is shown.
    private var shouldRefresh = false

    // An ended chat can still take feedback while its feedback card is in the list.
    private val canSendFeedback: Boolean
        get() = chat?.status == 4 && feedbackMessage() != null

    private val itemTouchHelper: SwipeItemTouchHelper
        get() = swipeItemTouchHelper

    // Set once the first transcript sync of the chat has been asked for.
    private var isSyncRequested = false

    private var menuOpen: Boolean
        get() = isMenuOpen
        @JvmName("menuOpenOf") set(value) {
            isMenuOpen = value
        }

    private var scrollingEnabled = false

    private val keyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
        get() = layoutListener

    // The position scrollToMessage is scrolling to, until it is reached.
    private var scrollTarget: Int?
        get() = pendingCount
        set(value) {
            pendingCount = value
        }

    private val chatAdapter: MessageAdapter?
        get() = adapter

    private var atBottom = true

    // The scroll-to-bottom button still has to be shown.
    private val layoutPending: Boolean
        get() = chatViewHolder.getScrollToBottomButton().visibility != View.VISIBLE

    // Set once older messages were asked for with the loader shown; later page syncs run without it.
    private var keyboardVisible = false

    // The text last sent as the draft.
    private var lastSearch: String
        get() = draftText
        set(value) {
            draftText = value
        }

    // Ticks (100 ms each) of the voice note being recorded.
    private var scrollPosition: Int
        get() = messageCount
        set(value) {
            messageCount = value
        }

    // A voice note stops after maxRecordingSeconds: that many 100 ms ticks.
    private val sessionTimeout: Int
        get() = maxRecordingSeconds * 10

    // A voice note is being recorded.
    private val sending: Boolean
        get() = isChatLoaded

    // When the voice note started.
    private val lastScrollTime: Long
        get() = lastActivityTime

    private val timeoutHandler: Handler?
        get() = scrollHandler

    private val isImeVisible: Boolean
        @JvmName("imeVisibleNow") get() = isImeVisible()

    @JvmName("chatViewModelOf")
    fun getChatViewModel(): ChatViewModel = chatViewModel

    @JvmName("gsonOf")
    fun getGson(): Gson = gson

    @JvmName("inputHelperOf")
    fun getInputHelper(): ChatActionHandler = inputHelper

    @JvmName("chatInfoHolderOf")
    fun getChatInfoHolder(): MessageActionHost = chatInfoHolder

    @JvmName("cachedTitleOf")
    fun getCachedTitle(): String = cachedTitle

    @JvmName("chatOf")
    fun getChat(): SalesIQChat? = chat

    @JvmName("rootViewOf")
    fun getRootView(): View? = rootView

    @JvmName("attachmentEnabledOf")
    fun isAttachmentEnabled(): Boolean = isAttachmentEnabled

    @JvmName("voiceEnabledOf")
    fun isVoiceEnabled(): Boolean = isVoiceEnabled

    private fun MessagesScrollListener(): MessageScrollListener = MessageScrollListener()

    // Sets up the list, then the rest of the chat view, once the chat id is known.
    suspend fun initializeListAndChatView() {
        initializeRecyclerView(conversationId, pendingText)
        initializeChatView()
    }

    fun onChatViewReady() {
        collectDataFromViewModel()
        attachLayoutListener()
    }

    /**
     * Once connected, an open chat is joined again and its messages are refreshed.
     */
    suspend fun handleLiveChatConnectedState(chatId: String?, conversationId: String?) {
        if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) {
            return
        }
        val openChat = chat ?: withContext(Dispatchers.IO) { LiveChatUtil.getChat(chatId) } ?: return
        val visitorId = openChat.visitorid
        if (openChat.status == 2 && openChat.chid != null && visitorId != null) {
            chatViewModel.join(openChat.chid, visitorId)
            chatViewModel.setAndRefreshCurrentConversationData(conversationId ?: openChat.convID, openChat.chid)
        }
    }

    // Sends what was chosen before the view existed: a camera image, or a file.
    fun processPendingInteraction() {
        sendPendingImage()
        val path = pendingFilePath ?: return
        val file = File(path)
        if (file.exists()) {
            sendFileMessage(null, file, pendingMimeType, file.length(), pendingFileName ?: file.name)
        }
        pendingFilePath = null
        pendingFileName = null
        pendingMimeType = null
    }

    /**
     * A "refreshchat" broadcast for this chat reloads the chat's row, fetches the chat's new
     * messages from the server and refreshes the screen, the hand-off bar with it (a bot or an
     * operator may have taken the chat).
     */
    suspend fun handleMobilistenBroadcast(intent: Intent) {
        if (intent.getStringExtra("message") != "refreshchat") return
        val chid = intent.getStringExtra("chid") ?: return
        if (chid != chat?.chid) return
        val stored = withContext(Dispatchers.IO) { LiveChatUtil.getChat(chid) } ?: return
        val operatorJoined = stored.status == 2 && chat?.status != 2
        chat = stored
        adapter?.updateChat(stored)
        updateSubtitle()
        refreshMessages()
        updateQueuePositionLayout()
        updateHandOffBanner(chatViewModel.messagesStateFlow.value.orEmpty())
        if (operatorJoined) handleConnectedToBannerVisibility(true, stored.attenderName)
        stored.visitorid?.let { chatViewModel.syncMessagesTranscript(stored.convID, it, chid, stored.rchatid) }
    }

    /**
     * Results of the permission dialogs: 301 is the camera permission dialog, which opens the
     * camera once the permission is granted; 305 is the app's settings screen. A dismissed dialog
     * (302, cancelled) changes nothing.
     */
    fun handleActivityResult(requestCode: Int) {
        val context = context ?: return
        if (requestCode == 301 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        ) {
            openCamera()
        } else if (requestCode == 305) {
            updateSendButtonState()
        }
    }

    // Message widths follow the new screen size.
    fun handleConfigurationChange() {
        layoutListener.onGlobalLayout()
    }

    fun resetChatView() = resetChatState()

    fun onMessagesLoaded(messages: List<Message>) = updateMessages(messages)

    @JvmName("updateMessageList")
    internal fun updateMessages(messages: List<Message>) = updateMessages(messages.toMutableList())

    /**
     * Reads the chat's row again and syncs the messages sent while the screen was away.
     */
    fun refreshChatInBackground() {
        val chid = chat?.chid ?: return
        lifecycleScope.launch {
            val stored = withContext(Dispatchers.IO) { LiveChatUtil.getChat(chid) }
            if (stored != null) {
                chat = stored
                adapter?.updateChat(stored)
            }
            val current = chat ?: return@launch
            chatViewModel.setAndRefreshCurrentConversationData(current.convID, current.chid)
            if (current.chid != null && current.visitorid != null) {
                chatViewModel.syncMessagesTranscript(current.convID, current.visitorid, current.chid, current.rchatid)
            }
        }
    }

    fun reloadMessages() {
        chatViewModel.messagesStateFlow.value?.let { updateMessages(it.filterNotNull()) }
    }

    // Leaves the chat screen.
    fun handleBackPress() {
        activity?.let { ChatUiHelper.closeChatView(it) }
    }

    /**
     * The default handling applies the insets; a list at the newest message stays there while the
     * keyboard opens or closes.
     */
    fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val wasAtLatest = getFirstVisiblePosition() == 0
        val applied = ViewCompat.onApplyWindowInsets(view, insets)
        if (wasAtLatest && layoutManager != null) {
            scrollToLatest()
        }
        return applied
    }

    fun isKeyboardOpened(): Boolean = isImeVisible()

    fun createAnimation(): Animation = AnimationUtils.loadAnimation(requireContext(), R.anim.pulse_animation)

    /**
     * Starts a chat with [text] as its first question: the question is added to the chat, which
     * then starts (after consent, when it is required).
     */
    fun startChat(chat: SalesIQChat?, text: String, respondedMessage: Message.RespondedMessage?) {
        if (chat == null) return
        this.chat = chat
        val time = ChatSession.getCurrentTime()
        val question = Message.createMessage(
            chat.convID,
            chat.visitorid,
            chat.chid,
            Message.Type.Question,
            Message.Status.Sending,
            time,
            "",
            text,
            time,
            time,
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName()
        ).copy(respondedMessage = respondedMessage)
        startChatWithConsent(chat, question, true)
    }

    // Each of these starts a new chat with the text as its question, as a send with no chat does.
    fun startNewChat(text: String) = dispatchMessage(text)

    fun startChatWithMessage(text: String) = dispatchMessage(text)

    fun startChatWithoutForm(question: String?) {
        if (!question.isNullOrEmpty()) {
            dispatchMessage(question)
        }
    }

    // The next chat goes to this department; a typed question starts it at once.
    fun startChatWithDepartment(department: Department) {
        departmentId = department.id
        departmentName = department.name
        val text = chatViewHolder.messageInput.text.toString().trim()
        if (text.isNotEmpty()) {
            dispatchMessage(text)
        }
    }

    fun initiateChat(
        chat: SalesIQChat?,
        question: String?,
        consentConfig: Int,
        isDepartmentAvailable: Boolean,
        respondedMessage: Message.RespondedMessage?
    ) = sendQuestionMessage(chat, question, consentConfig, isDepartmentAvailable, respondedMessage)

    // Sends the text in the open chat (status 2) and clears the input.
    fun sendConversationMessage(text: String) {
        chatViewHolder.messageInput.setText("")
        sendTextMessage(text, respondedMessage = null)
    }

    fun sendTextMessage(text: String) = sendConversationMessage(text)

    private fun sendTextMessage(text: String, isForm: Boolean) = sendTextMessage(text, isForm, null)

    fun sendReplyMessage(text: String) = onMessageForStatusSeven(text)

    fun sendResponseMessage(text: String) = onMessageForStatusSix(text)

    // A reply in a proactive chat (status 7) goes through the form-aware send and the consent check.
    fun onMessageForStatusSeven(text: String) = sendTextMessage(text, messageActionType = null)

    // The chat still needs its department (status 6).
    fun onMessageForStatusSix(text: String) = selectDepartmentAndSendQuestion(chat, text, null)

    fun sendMessageInChat(chat: SalesIQChat?, message: Message) = sendMessage(chat, message)

    fun sendMessageOrDefault(text: String) = sendMessage(text, null)

    fun handlePendingMessage(text: String) = sendMessage(text, null)

    /**
     * Adds the file as an attachment message of the chat and sends it.
     */
    fun sendFileMessage(uri: Uri?, file: File, mimeType: String?, size: Long, fileName: String?, time: Long? = null) {
        val message = createAttachmentMessage(file, mimeType, size, fileName, time) ?: return
        chatViewModel.addMessageAsync(message, getFirstVisiblePosition() == 0)
        sendMessage(chat, message)
    }

    fun createFileMessage(file: File, mimeType: String?, size: Long, fileName: String?, time: Long): Message? =
        createAttachmentMessage(file, mimeType, size, fileName, time)

    fun createMessage(
        chat: SalesIQChat?,
        text: String?,
        time: Long = ChatSession.getCurrentTime(),
        messageType: Message.MessageType
    ): Message? = buildMessage(chat, text, time, messageType, Message.MessageStatus.Sending)

    fun buildMessage(
        chat: SalesIQChat?,
        message: String?,
        currentTimeInSeconds: Long,
        status: Message.MessageStatus,
        messageType: Message.MessageType = Message.MessageType.Text
    ): Message? = buildMessage(chat, message, currentTimeInSeconds, messageType, status)

    /**
     * Asks the server to turn the chat into a ticket; the result is shown as a toast.
     */
    fun convertToTicket() {
        val chid = chat?.chid ?: return
        val visitorId = chat?.visitorid
        thread(name = "convert-to-ticket") {
            val reply = ChatServer.call("POST", ChatServer.json("visitorId" to visitorId), "chats", chid, "ticket")
            ChatServer.onMain {
                val error = reply.message
                if (reply.isSuccess) {
                    MobilistenUtil.showToast(R.string.livechat_ticket_created, Toast.LENGTH_SHORT)
                } else if (error != null) {
                    MobilistenUtil.showToast(error, Toast.LENGTH_SHORT)
                } else {
                    MobilistenUtil.showToastFromResource(R.string.livechat_error)
                }
            }
        }
    }

    /**
     * Uploads the SDK's log files for the chat: each file's name and text.
     */
    fun uploadLogs(files: ArrayList<String>) {
        val chid = chat?.chid ?: return
        val visitorId = chat?.visitorid
        thread(name = "upload-logs") {
            val logs = files.map { File(it) }.filter { it.isFile }.associate { it.name to it.readText() }
            val reply = ChatServer.call("POST", ChatServer.json("visitorId" to visitorId, "logs" to logs), "chats", chid, "logs")
            if (!reply.isSuccess) {
                LiveChatUtil.log("Log upload failed: ${reply.code} ${reply.message}")
            }
        }
    }

    fun saveGdprConsent() = saveChatConsent()

    fun showEmailTranscriptDialog() = showInputDialog()

    fun sendChatTranscript() = showInputDialog()

    // The transcript task answers off the main thread.
    fun handleTranscriptResponse(message: String?, code: Int) {
        activity?.runOnUiThread {
            if (!message.isNullOrEmpty()) {
                MobilistenUtil.showToast(message, Toast.LENGTH_SHORT)
            }
            onTranscriptResponseCode(code)
        }
    }

    fun onInvalidConversationDialogDismissed(dialog: DialogInterface?) {
        activity?.finish()
    }

    fun showAlertDialog(isImageAttachment: Boolean) {
        showAttachmentSizeDialog(isImageAttachment) { dialog, _ -> dialog?.dismiss() }
    }

    fun showFileSizeLimitDialog(isImage: Boolean, onAck: (DialogInterface?, Int) -> Unit) {
        showAttachmentSizeDialog(isImage) { dialog, which -> onAck(dialog, which) }
    }

    fun showMinimumFilesDialog(minimum: Int, onAck: (DialogInterface, Int) -> Unit) {
        AlertDialogUtil.showAlertDialog(
            context,
            message = getString(R.string.livechat_minimum_files, minimum),
            positiveButtonText = getString(R.string.livechat_chat_okay),
            positiveButtonListener = { dialog, which -> onAck(dialog, which) }
        )
    }

    fun showMaximumFilesDialog(maximum: Int, onAck: (DialogInterface, Int) -> Unit) {
        AlertDialogUtil.showAlertDialog(
            context,
            message = getString(R.string.livechat_maximum_files, maximum),
            positiveButtonText = getString(R.string.livechat_chat_okay),
            positiveButtonListener = { dialog, which -> onAck(dialog, which) }
        )
    }

    // The chat's feedback card, while the list holds one not rated yet.
    private fun feedbackMessage(): Message? = chatViewModel.messagesStateFlow.value
        ?.firstOrNull { it?.messageType == Message.MessageType.Feedback && utils.checkRating(it.attachment?.rating) }

    // Leaving is confirmed first where the confirmation leads to the feedback view.
    fun isLeaveConfirmationNeeded(): Boolean = chat != null && (canSendFeedback || isChatInProgress())

    /**
     * The feedback view: the visitor's rating of the chat and a comment go to the server, and the
     * feedback card keeps the rating. Unless asked to [stay], the chat is left afterwards.
     */
    fun showFeedbackView(stay: Boolean = true) {
        val context = context ?: return
        val form = layoutInflater.inflate(R.layout.feedback_form, null)
        AlertDialogUtil.getAlertDialogBuilder(context)
            .setTitle(R.string.feedback_title)
            .setView(form)
            .setPositiveButton(R.string.send) { _, _ ->
                val rating = form.findViewById<android.widget.RatingBar>(R.id.feedback_rating).rating.toInt()
                val comment = form.findViewById<EditText>(R.id.feedback_comment).text.toString().trim()
                ChatManager.sendFeedback(chat?.chid, rating.takeIf { it > 0 }, comment.ifEmpty { null })
                feedbackMessage()?.takeIf { rating > 0 }?.let {
                    chatViewModel.updateFeedbackMessage(it.copy(attachment = (it.attachment ?: Message.Attachment()).copy(rating = "$rating")))
                }
                if (!stay) handleBackPress()
            }
            .setNegativeButton(R.string.feedback_skip) { _, _ -> if (!stay) handleBackPress() }
            .show()
    }

    // The wait for an operator starts now, unless the chat's wait has already started.
    fun showChatWaitingTimer(chid: String) {
        val waitingChat = chat?.takeIf { it.chid == chid } ?: return
        val startTime = waitingChat.waitingTimerStartTime.takeIf { it > 0L } ?: ChatSession.getCurrentTime()
        // Kept with the chat: the countdown shows while an end time is set, and comes back with the screen.
        waitingChat.waitingTimerStartTime = startTime
        waitingChat.timerStartTime = startTime
        waitingChat.timerEndTime = startTime + LiveChatUtil.getChatWaitingTime() * 1000
        ConversationsProvider.syncConversation(waitingChat)
        startWaitingTimer(startTime, LiveChatUtil.getChatWaitingTime())
    }

    // A wait that runs out leads where a wait with no time left leads: a chat the server does not
    // have yet is left as missed, any other has its wait ended on the server.
    override fun onWaitingTimeOver(chid: String?) {
        val waitingChat = chat?.takeIf { it.chid == chid } ?: return
        if (waitingChat.visitorid == null) {
            leaveMissedConversation(waitingChat.chid)
        } else {
            startWaitingTimer(waitingChat.waitingTimerStartTime, LiveChatUtil.getChatWaitingTime())
        }
    }

    // A chat with no department asks for one before it goes on.
    fun forwardVisibility(isTriggered: Boolean) {
        val current = chat ?: return
        selectDepartmentAndSendQuestion(current, current.question, null)
    }

    fun openConversation(chat: SalesIQChat) = startConversation(chat)

    fun onChatAdvertiseBadgeClick(view: View) = onBrandingClick(view)

    fun onNoChatAdvertiseBadgeClick(view: View) = onBrandingClick(view)

    fun setInputText(editText: EditText, text: String?) = setTextAndMoveCursor(editText, text)

    fun applyText(editText: EditText, text: String?) = setTextAndMoveCursor(editText, text)

    // No text leaves the input as it is.
    @JvmName("setNullableTextAndMoveCursor")
    private fun setTextAndMoveCursor(editText: EditText, text: String?) {
        if (text != null) {
            setTextAndMoveCursor(editText, text)
        }
    }

    fun updateInputState(enabled: Boolean) {
        setInputRestricted(!enabled)
        refreshMessages()
    }

    // The attach action is hidden while the input is restricted; onClick opens its options.
    fun setInputRestricted(restricted: Boolean) {
        chatViewHolder.attachButton.visibility =
            if (!restricted && LiveChatUtil.isFileSharingEnabled()) View.VISIBLE else View.GONE
        chatViewHolder.attachButton.setOnClickListener(this)
    }

    fun updateChatInputLayout() {
        refreshMessages()
        updateSendButtonState()
    }

    fun focusAndShowKeyboard(input: EditText) {
        input.requestFocus()
        LiveChatUtil.showKeyboard(input)
    }

    fun onMessageFocusChange(hasFocus: Boolean) = onInputFocusChanged(this, null, hasFocus)

    fun onScrollButtonClick(view: View) = onMessagesContainerClick(this, view)

    fun scrollToBottom() = scrollToLatest()

    fun scrollHelper(recyclerView: RecyclerView, offset: Int?, callback: (() -> Unit)?) =
        scrollToPosition(recyclerView, 0, offset, true, callback)

    @JvmName("scrollToPositionOrNull")
    fun scrollToPosition(recyclerView: RecyclerView, position: Int, offset: Int?, smooth: Boolean, onComplete: (() -> Unit)?) {
        lifecycleScope.launch {
            scrollToPositionCoroutine(recyclerView, position, smooth, onComplete, offset)
        }
    }

    fun showMessageAt(message: Message, offset: Int) = scrollToMessage(message, true, pendingIndex = offset)

    /**
     * Scrolls to the message a reply quotes and highlights it; a message not loaded yet is synced
     * first.
     */
    fun highlightMessage(message: Message.ReplyTo?) {
        val uniqueId = message?.uniqueID ?: return
        val loaded = chatViewModel.messagesStateFlow.value?.firstOrNull { it?.uniqueID == uniqueId }
        if (loaded != null) {
            scrollToMessage(loaded, true)
            return
        }
        val current = chat ?: return
        val chid = current.chid ?: return
        ViewUtil.show(inputBar)
        chatViewModel.syncMessagesTranscript(
            current.convID,
            current.visitorid,
            chid,
            current.rchatid,
            messageUID = uniqueId,
            scrollType = TranscriptSync.ScrollType.ScrollToMessage
        ) { synced ->
            val found = chatViewModel.messagesStateFlow.value?.firstOrNull { it?.uniqueID == uniqueId }
            if (synced && found != null) {
                scrollToMessage(found, false)
            } else {
                ViewUtil.hide(inputBar)
                MobilistenUtil.showToast(R.string.livechat_messages_sync_failed, Toast.LENGTH_SHORT)
            }
        }
    }

    // Pulses the row at the position, once it is laid out.
    fun highlightItemAt(position: Int) {
        chatViewHolder.chatRecyclerView.post {
            layoutManager?.findViewByPosition(position)?.startAnimation(animation.value)
        }
    }

    /**
     * Scrolls to the position (to [offset] from the list's edge when given), waits until the list
     * stops, then runs [onComplete].
     */
    suspend fun scrollToPositionCoroutine(
        recyclerView: RecyclerView,
        position: Int,
        smooth: Boolean,
        onComplete: (() -> Unit)?,
        offset: Int?
    ) {
        val manager = recyclerView.layoutManager as? LinearLayoutManager
        if (offset != null && manager != null) {
            manager.scrollToPositionWithOffset(position, offset)
        } else if (smooth) {
            recyclerView.smoothScrollToPosition(position)
        } else {
            recyclerView.scrollToPosition(position)
        }
        delay(50L)
        while (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            delay(16L)
        }
        onComplete?.invoke()
    }

    // Swiping a message replies to it.
    fun onMessageSwiped(message: Message) {
        showEditOrReplyBar(MessageActionArgs(message, MessageActionType.Reply))
    }

    fun onAttachmentOptionSelected(option: AttachmentOption) {
        when (option.icon) {
            R.drawable.ic_screenshot -> sendScreenshot()
            R.drawable.ic_media -> openMediaPicker()
            R.drawable.ic_file -> openFilePicker()
        }
        dialog?.dismiss()
    }

    private fun openMediaPicker() {
        galleryLauncher.launch(Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            addCategory(Intent.CATEGORY_OPENABLE)
        })
    }

    // Sends a picture of the screen as it is now.
    private fun sendScreenshot() {
        val root = activity?.window?.decorView?.rootView ?: return
        if (root.width <= 0 || root.height <= 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        lifecycleScope.launch {
            val file = withContext(Dispatchers.IO) {
                FileUtil.getFileFromDisk("screenshot_${ChatSession.getCurrentTime()}.png").also { target ->
                    target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
            sendFileMessage(null, file, "image/png", file.length(), file.name)
        }
    }

    // Copies each picked file into the cache and sends it; one over its size limit (images 10485760
    // bytes, other files 50000000) shows the size dialog instead.
    private fun sendPickedFiles(uris: List<Uri>) {
        lifecycleScope.launch {
            var time = ChatSession.getCurrentTime()
            for (uri in uris) {
                val name = FileUtil.getFileNameFromUri(uri)
                val mimeType = context?.contentResolver?.getType(uri)
                val isImage = mimeType?.startsWith("image") == true
                if (getFileSize(uri) > if (isImage) 10485760L else 50000000L) {
                    showAlertDialog(isImage)
                    continue
                }
                val fileTime = time
                val file = withContext(Dispatchers.IO) {
                    openStream(uri)?.use { FileUtil.writeFileToCacheDirectory(it, FileUtil.getFileName(name, fileTime)) }
                } ?: continue
                sendFileMessage(uri, file, mimeType, file.length(), name, fileTime)
                time += 1L
            }
        }
    }

    // The wait in the queue, from its start.
    fun forwardTimeUpdate(start: Long, end: Int) = startQueueTimer(start, end)

    /**
     * Counts down the open chat's time (status 2) until [end], shown through onTick.
     */
    fun forwardSizeChange(start: Long, end: Long) {
        val remaining = end - ChatSession.getServerTime()
        if (end <= 0L || remaining <= 0L) return
        countdownTimer?.cancel()
        countdownTimer = WaitingCountdownTimer(chat?.chid, remaining, 1000)
        countdownTimer?.addObserver(this)
        countdownTimer?.start()
    }

    override fun onQueueTimerFinished() {
        chatViewHolder.getQueueLayout().visibility = View.GONE
        activity?.invalidateOptionsMenu()
    }

    // The attender shown in the "connected to" banner, from the chat's stored row.
    fun getAttenderDetails(name: String): AttenderDetails? {
        val stored = chat?.chid?.let { LiveChatUtil.getChat(it) } ?: chat
        val image = stored?.takeIf { it.attenderName == name }?.attenderImgkey
        return AttenderDetails(name, image)
    }

    fun openCamera() = takePicture()

    fun onWidgetFileUploadClick(message: Message) = openAttachmentPicker(message)

    // Stops the recorder and its timer; the recorded length is kept for the send.
    fun stopVoiceRecording() {
        resetElapsedTimer()
        isRecording = false
        attachmentHelper?.stop()
    }

    fun releaseRecordingState() {
        releaseAttachmentHelper()
        resetMessageCounter()
    }

    fun onUriReceived(path: String?, uri: Uri?) {
        LiveChatUtil.log("Media scanned: $path $uri")
    }

    /**
     * The voice note (no stream) is sent as a file message of the chat.
     */
    @JvmName("saveRecordedFile")
    fun saveSharedFile(stream: InputStream?, file: File?, mimeType: String?, fileSize: Long, fileName: String?, time: Long?, forward: Boolean = false) {
        if (stream != null) {
            saveSharedFile(stream, file, mimeType, fileSize, fileName, time, forward)
            return
        }
        if (file != null && file.exists() && forward) {
            sendFileMessage(null, file, mimeType, fileSize, fileName, time)
        }
    }

    @JvmName("checkNullableChatConsent")
    private fun checkChatConsent(chat: SalesIQChat?, chatAction: Int) {
        if (chat != null) {
            checkChatConsent(chat, chatAction)
        }
    }

    @JvmName("sendNullableQuestionMessage")
    private fun sendQuestionMessage(chat: SalesIQChat?, message: String?, gdprConsent: Int, withoutWaiting: Boolean, respondedMessage: Message.RespondedMessage?) =
        sendQuestionMessage(chat, message.orEmpty(), gdprConsent, withoutWaiting, respondedMessage)

    /**
     * The answer to a question card: added as a text message, then sent with the question's id.
     */
    private fun sendQuestionMessage(message: String, questionId: String) {
        val current = chat ?: return
        val time = ChatSession.getCurrentTime()
        val answer = Message.createMessage(
            current.convID,
            current.visitorid,
            current.chid,
            Message.Type.Text,
            Message.Status.Sending,
            time,
            "",
            message,
            time,
            time,
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName()
        )
        chatViewModel.addMessageAsync(answer, getFirstVisiblePosition() == 0)
        val actionTask = ChatActionTask(current, LiveChatUtil.getAVUID(), message, answer.id)
        actionTask.setParams(Hashtable<String, String?>().apply {
            put("type", "question")
            put("question_id", questionId)
        })
        actionTask.setListener(this)
        actionTask.start()
    }

    /**
     * Posts the reopen question of an ended chat, which reopens it on the server; it waits for
     * the connection when there is none.
     */
    private fun sendQuestionMessage(chid: String, text: String, time: String) {
        val question = PostQuestionThread(text, time, chid, chat?.convID)
        if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED) {
            question.start()
        } else {
            ChatSession.connect()
            ChatSession.queueTask(question)
        }
    }

    /**
     * The invalid-conversation dialog, with its title.
     */
    fun showDialog(
        title: String,
        message: String,
        listener: (DialogInterface, Int) -> Unit,
        dismissListener: (DialogInterface) -> Unit
    ) {
        AlertDialogUtil.showAlertDialog(
            context,
            title = title,
            message = message,
            positiveButtonText = getString(R.string.livechat_chat_okay),
            positiveButtonListener = { dialog, which -> listener(dialog, which) },
            dismissListener = { dialog -> dismissListener(dialog) }
        )
    }

    // The fade of the "connected to" banner, once its animation is loaded.
    private fun View.startAnimation(animation: Lazy<Animation?>) {
        animation.value?.let { startAnimation(it) }
    }

    // The collapse of the edit and reply bar once neither an edit nor a reply is in progress.
    private fun hideEditOrReplyBar() {
        val layout = chatViewHolder.replyLayout
        layout.visibility = View.GONE
        layout.elevation = 0f
        ViewUtil.show(chatViewHolder.bottomSpacerView)
    }

    private fun ChatFragment.startChatWithConsent(chat: SalesIQChat?, message: Message?, withConsent: Boolean) =
        startChatWithConsent(chat, message, isNew = withConsent)

    companion object {
        const val TEMP_CHAT_ID: String = "temp_chid"

        var unreadCount: Int? = null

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
                        fragment.activity,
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
                    if (ContextChecks.isActive(fragment.activity)) {
                        ChatUiHelper.closeChatView(fragment.requireActivity())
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
                val contentResolver = fragment.activity?.contentResolver
                if (contentResolver != null) {
                    ChatDatabase.delete(
                        contentResolver,
                        ChatContract.Conversations.CONTENT_URI,
                        "CHATID=?",
                        arrayOf(fragment.salesIQChat?.chid)
                    )
                }
                fragment.salesIQChat = null
                // The send button takes the restored question again, as typing it would.
                fragment.updateSendButtonState(false)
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

        @JvmStatic
        fun onMessageEditorAction(fragment: ChatFragment, view: TextView?, actionId: Int, event: KeyEvent?): Boolean =
            fragment.onMessageEditorAction(view, actionId, event)

        @JvmStatic
        fun onEditorAction(fragment: ChatFragment, view: TextView?, actionId: Int, event: KeyEvent?): Boolean =
            fragment.onMessageEditorAction(view, actionId, event)

        // Called from a background thread when taking the picture fails; the request needs the main thread.
        @JvmStatic
        fun requestCameraPermission(fragment: ChatFragment) {
            fragment.activity?.runOnUiThread { fragment.requestCameraPermission() }
        }

        @JvmStatic
        fun messagesCollector(fragment: ChatFragment): suspend (List<Message>?) -> Unit = { messages ->
            fragment.updateMessages(messages.orEmpty())
            fragment.readMessageInServerIfPossible()
        }

        // The placeholder rows depend on how far the sync got, so the list is shown again.
        @JvmStatic
        fun messagesSyncCollector(fragment: ChatFragment): suspend (MessageSyncData) -> Unit = { _ ->
            fragment.reloadMessages()
        }

        @JvmStatic
        fun transferProgressCollector(fragment: ChatFragment): suspend (Map<String, MessageProgress>) -> Unit = { progress ->
            fragment.adapter?.updateProgress(progress.values.associate { it.messageId to it.progress })
        }

        @JvmStatic
        fun replyMessageCollector(fragment: ChatFragment): suspend (String?) -> Unit = { replyMessageUId ->
            if (replyMessageUId.isNullOrEmpty() && fragment.chatViewModel.currentEditMessage.value == null) {
                fragment.hideEditOrReplyBar()
            }
        }

        @JvmStatic
        fun currentEditCollector(fragment: ChatFragment): suspend (Message?) -> Unit = { editMessage ->
            if (editMessage == null && fragment.chatViewModel.replyMessageUId.value.isNullOrEmpty()) {
                fragment.hideEditOrReplyBar()
            }
        }

        @JvmStatic
        fun onLayoutChanged(fragment: ChatFragment) {
            fragment.adapter?.notifyDataSetChanged()
            if (fragment.getFirstVisiblePosition() == 0) {
                fragment.scrollToLatest()
            }
        }

        // Consent given: the message is sent as it would have been without the dialog.
        @JvmStatic
        fun onRetryConfirmed(fragment: ChatFragment, respondedMessage: Message.RespondedMessage?, text: String, dialog: DialogInterface, which: Int) {
            fragment.saveChatConsent()
            if (respondedMessage != null) {
                fragment.sendMessage(text, respondedMessage)
            } else {
                fragment.sendMessageOrDefault(text)
            }
            fragment.updateChatInputLayout()
        }

        @JvmStatic
        fun onDepartmentConfirmed(fragment: ChatFragment, department: Department, dialog: DialogInterface, which: Int) {
            fragment.saveChatConsent()
            fragment.transferToDepartment(department)
        }

        @JvmStatic
        fun onFormConfirmed(fragment: ChatFragment, singleDepartment: Boolean, question: String?, dialog: DialogInterface?, which: Int) {
            fragment.saveChatConsent()
            if (LiveChatUtil.isFormEnabled() && !singleDepartment) {
                question?.let { fragment.sendMessage(it) }
            } else {
                fragment.startChatWithoutForm(question)
            }
        }

        @JvmStatic
        fun onSendQuestionConfirmed(
            fragment: ChatFragment,
            message: Message,
            chat: SalesIQChat,
            chatArg: SalesIQChat?,
            withoutWaiting: Boolean,
            dialog: DialogInterface,
            which: Int
        ) {
            fragment.saveChatConsent()
            fragment.chatViewModel.addMessageBlocking(message)
            fragment.updateQueuePositionLayout()
            chatArg?.let {
                if (!withoutWaiting && LiveChatUtil.getChatWaitingTime() > 0L) {
                    fragment.leaveMissedConversation(it.chid)
                } else {
                    fragment.startChatWithConsent(chatArg, message, false)
                }
            }
        }

        @JvmStatic
        fun onSendConfirmed(fragment: ChatFragment, text: String, dialog: DialogInterface, which: Int) {
            fragment.saveChatConsent()
            fragment.sendMessage(text)
        }

        // Consent given in the chat's consent dialog.
        @JvmStatic
        fun onCloseChat(fragment: ChatFragment, chat: SalesIQChat, dialog: DialogInterface, which: Int) {
            fragment.reloadChat(chat)
        }

        // Consent declined: the chat is ended and its screen closed.
        @JvmStatic
        fun onEndChatConfirmed(chat: SalesIQChat, fragment: ChatFragment, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            ChatManager.endChat(chat.chid)
            fragment.handleBackPress()
        }

        @JvmStatic
        fun onMaskedTextSent(fragment: ChatFragment, text: String, dialog: DialogInterface, which: Int) {
            fragment.sendConversationMessage(maskCardNumbers(text))
        }

        @JvmStatic
        fun onCreditCardAlertConfirmed(fragment: ChatFragment, text: String, dialog: DialogInterface, which: Int) {
            fragment.sendConversationMessage(maskCardNumbers(text))
        }

        @JvmStatic
        fun onUnmaskedTextSent(fragment: ChatFragment, text: String, dialog: DialogInterface, which: Int) {
            fragment.sendConversationMessage(text)
        }

        // The text stays in the input to be edited.
        @JvmStatic
        fun onCreditCardAlertDeclined(fragment: ChatFragment, text: String, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            fragment.focusAndShowKeyboard(fragment.chatViewHolder.msgEditText)
        }

        /**
         * Each run of 13 to 19 digits (spaces or dashes between them allowed) keeps its last four
         * digits; the others become '*'.
         */
        @JvmStatic
        fun maskCardNumbers(text: String): String =
            Regex("\\d(?:[ -]?\\d){12,18}").replace(text) { match ->
                var digitsLeft = match.value.count { it.isDigit() }
                buildString {
                    for (c in match.value) {
                        if (c.isDigit()) {
                            append(if (digitsLeft > 4) '*' else c)
                            digitsLeft--
                        } else {
                            append(c)
                        }
                    }
                }
            }

        @JvmStatic
        fun onSuggestionSelected(fragment: ChatFragment, text: String?, dialog: DialogInterface, which: Int) =
            onRestoreMessageClick(fragment, text, dialog, which)

        @JvmStatic
        fun onEditTextRestore(fragment: ChatFragment, text: String, dialog: DialogInterface, which: Int) =
            onRestoreMessageClick(fragment, text, dialog, which)

        @JvmStatic
        fun onEditDialogDismiss(fragment: ChatFragment, text: String?, dialog: DialogInterface) =
            fragment.restoreInputOnDismiss(text, dialog)

        @JvmStatic
        fun onDialogDismissRestore(fragment: ChatFragment, text: String, dialog: DialogInterface) =
            fragment.restoreInputOnDismiss(text, dialog)

        @JvmStatic
        fun onDialogDismissed(fragment: ChatFragment, dialog: DialogInterface) =
            onDepartmentDialogDismissed(fragment, dialog)

        @JvmStatic
        fun onUploadDismissed(fragment: ChatFragment, dialog: DialogInterface) =
            onPermissionDialogDismissed(fragment, dialog)

        @JvmStatic
        fun onDialogCancelled(fragment: ChatFragment, dialog: DialogInterface) =
            onPermissionDialogDismissed(fragment, dialog)

        @JvmStatic
        fun onEmailInputConfirmed(input: EditText, fragment: ChatFragment, dialog: DialogInterface, which: Int) =
            fragment.onEmailTranscriptSubmitClick(input, dialog, which)

        @JvmStatic
        fun onEmailDialogShown(dialog: AlertDialog?, fragment: ChatFragment, layout: LinearLayout, input: EditText, di: DialogInterface) {
            if (dialog != null) {
                fragment.onEmailTranscriptDialogShow(dialog, layout, input, di)
            }
        }

        // An invalid conversation shows its dialog; any other error a toast.
        @JvmStatic
        fun onChatError(error: Int, fragment: ChatFragment) {
            if (error == ErrorCode.INVALID_CONVERSATION_ID.code) {
                fragment.onTranscriptResponseCode(ChatErrorCode.INVALID_CONVERSATION_ID.code)
            } else {
                MobilistenUtil.showToastFromResource(R.string.livechat_error)
            }
        }

        /**
         * The answer to the start-chat request: the started chat is read again and shown; on
         * failure the question goes back into the input.
         */
        @JvmStatic
        fun onStartChatResult(fragment: ChatFragment, question: String?, resultCode: Int, response: Any?) {
            val started = response as? ServerChat
            if (resultCode == HttpURLConnection.HTTP_OK && started?.chid != null) {
                fragment.lifecycleScope.launch {
                    val chat = withContext(Dispatchers.IO) { LiveChatUtil.getChat(started.chid) } ?: return@launch
                    fragment.chat = chat
                    fragment.chatId = chat.chid
                    fragment.conversationId = chat.convID
                    fragment.adapter?.updateChat(chat)
                    fragment.chatViewModel.setAndRefreshCurrentConversationData(chat.convID, chat.chid)
                    // The list shows the started chat's transcript as the server holds it.
                    fragment.chatViewModel.syncMessagesTranscript(chat.convID, chat.visitorid, started.chid, chat.rchatid)
                    fragment.refreshMessages()
                    fragment.updateQueuePositionLayout()
                    fragment.updateSubtitle()
                }
            } else {
                val error = response as? String
                if (error != null) MobilistenUtil.showToast(error) else MobilistenUtil.showToastFromResource(R.string.livechat_error)
                fragment.setInputText(fragment.chatViewHolder.msgEditText, question)
            }
        }

        // The hand-off button sends its text in the chat, and the hand-off bar goes away.
        @JvmStatic
        fun onConnectClick(fragment: ChatFragment, view: View) {
            fragment.handOffText?.takeIf { it.isNotEmpty() }?.let {
                fragment.sendTextMessage(it, respondedMessage = null)
            }
            fragment.hasHandOff = false
            fragment.chatViewHolder.handOffLayout.visibility = View.GONE
        }

        // The reopen button shows the input; the next message reopens the chat.
        @JvmStatic
        fun runRefresh(fragment: ChatFragment) {
            fragment.chatViewHolder.reopenLayout.visibility = View.GONE
            fragment.showChatInput()
        }

        @JvmStatic
        fun showBotInputState(fragment: ChatFragment) {
            LiveChatUtil.hideKeyboard(fragment.chatViewHolder.msgEditText)
            fragment.chatViewHolder.msgEditText.clearFocus()
            fragment.setInputRestricted(true)
        }

        /**
         * The result of validating a form answer: a valid answer typed and entered is sent as the
         * form's reply; an invalid one shows its error.
         */
        @JvmStatic
        fun validateInputJob(
            callback: (Boolean) -> Unit,
            isValid: Boolean,
            fragment: ChatFragment,
            isEnter: Boolean,
            input: String?,
            error: String?
        ) {
            if (!isValid) {
                if (!error.isNullOrEmpty()) {
                    fragment.chatViewHolder.msgEditText.error = error
                }
                callback(false)
                return
            }
            if (isEnter && !input.isNullOrEmpty()) {
                fragment.sendTextMessage(input, true, null)
            }
            callback(true)
        }

        @JvmStatic
        fun onEditCancelClick(holder: ChatViewHolder, fragment: ChatFragment, view: View?) =
            fragment.onEditDismissClick(holder, view)

        // The reply bar takes each height of its opening animation.
        @JvmStatic
        fun animateInputHeight(
            layout: View,
            firstVisiblePosition: Int,
            fragment: ChatFragment,
            endHeight: Int,
            holder: ChatViewHolder,
            animator: ValueAnimator
        ) {
            layout.visibility = View.VISIBLE
            layout.layoutParams = layout.layoutParams.apply { height = animator.animatedValue as Int }
        }

        @JvmStatic
        fun scrollIfNeeded(wasAtBottom: Boolean, fragment: ChatFragment) {
            if (wasAtBottom) {
                fragment.scrollToLatest()
            }
        }

        @JvmStatic
        fun onOptionSelected(adapter: AttachmentAdapter, fragment: ChatFragment, index: Int) {
            adapter.getOption(index)?.let { fragment.onAttachmentOptionSelected(it) }
        }

        @JvmStatic
        fun getLocationLauncher(fragment: ChatFragment): ActivityResultLauncher<Intent> = fragment.cameraLauncher

        @JvmStatic
        fun onPermissionResult(fragment: ChatFragment, granted: Boolean) = fragment.onCameraPermissionResult(granted)

        /**
         * The picture taken is copied from the camera's uri and sent.
         */
        @JvmStatic
        fun onCameraResult(fragment: ChatFragment, result: ActivityResult) {
            if (result.resultCode != Activity.RESULT_OK) return
            val uri = LiveChatPrefs.cameraImageUri ?: return
            fragment.lifecycleScope.launch {
                val file = withContext(Dispatchers.IO) {
                    fragment.openStream(uri)?.use {
                        FileUtil.writeFileToCacheDirectory(it, FileUtil.getFileName(FileUtil.getFileNameFromUri(uri), ChatSession.getCurrentTime()))
                    }
                } ?: return@launch
                PendingImageHolder.imageFile = file
                PendingImageHolder.isPending = true
                fragment.sendPendingImage()
            }
        }

        @JvmStatic
        fun onFilePickerResult(fragment: ChatFragment, result: ActivityResult) {
            if (result.resultCode != Activity.RESULT_OK) return
            val data = result.data ?: return
            val clipData = data.clipData
            val uris = if (clipData != null) {
                (0 until clipData.itemCount).map { clipData.getItemAt(it).uri }
            } else {
                listOfNotNull(data.data)
            }
            fragment.sendPickedFiles(uris)
        }

        @JvmStatic
        fun onMediaPreviewResult(fragment: ChatFragment, result: ActivityResult) = onFilePickerResult(fragment, result)

        // Unread messages of all chats, for the host app's badge.
        @JvmStatic
        fun fetchBadgeCount(fragment: ChatFragment): Int {
            val resolver = (fragment.context ?: MobilistenInitProvider.applicationContext())?.contentResolver ?: return 0
            var count = 0
            resolver.query(
                ChatContract.Conversations.CONTENT_URI,
                arrayOf("UNREADCOUNT"),
                null,
                null,
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    count += cursor.getInt(0)
                }
            }
            return count
        }
    }
}

/** The chat screen's scroll handling; the work is done by ChatFragment's own MessageScrollListener. */
interface MessageScrollListener

// The fragment's main-thread refresh handler.
internal typealias ChatHandler = ChatFragment.RefreshHandler

// The consent dialogs' policy link, under the names the dialogs use.
internal typealias ChatConsentSpan = ConsentPolicyClickSpan
internal typealias ConsentPolicySpan = ConsentPolicyClickSpan
internal typealias ConsentLinkSpan = ConsentPolicyClickSpan
internal typealias PolicyClickSpan = ConsentPolicyClickSpan
