package com.zoho.livechat.android.modules.messages.ui.fragments

import adapters.ChatAdapter
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.util.Base64
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import base.BaseFragment
import chat.ChatListener
import chat.ChatViewHolder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ColorUtil
import com.zoho.livechat.android.utils.FileUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionUtil
import dialogs.AlertDialogUtil
import errors.ChatErrorCode
import extensions.isNotNull
import extensions.isNotNullAndNotEmpty
import extensions.makeGone
import extensions.makeVisible
import imageloading.ImageLoader
import listeners.ChatAttachmentListener
import listeners.ChatInputListener
import listeners.ChatMessageListener
import listeners.MessageActionListener
import listeners.MessageClickListener
import listeners.WidgetListener
import time.ServerTime
import transcript.EmailTranscriptTask
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList

class ChatFragment :
    BaseFragment(),
    View.OnClickListener,
    TextWatcher,
    MessageClickListener,
    MessageActionListener,
    View.OnTouchListener,
    WidgetListener,
    ChatMessageListener,
    ChatInputListener,
    ChatAttachmentListener {

    lateinit var chatViewHolder: ChatViewHolder
    var overlayView: View? = null
    lateinit var adapter: ChatAdapter
    var chat: SalesIQChat? = null

    var attachIconState: Boolean? = null

    var chatListener: ChatListener? = null

    var isChatLoaded = false

    var conversationId = ""

    var currentMessage: Message? = null
    var scrollListener: MessageScrollListener? = null

    val permissionLauncher: ActivityResultLauncher<String>
    val layoutListener: ViewTreeObserver.OnGlobalLayoutListener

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
                            showFileSizeLimitDialog(true) { dialog, _ ->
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

    inner class MainThreadHandler : Handler(Looper.getMainLooper()) {
        /**
         * Every posted message triggers the same refresh. Its what and payload are ignored.
         */
        override fun handleMessage(msg: android.os.Message) {
            refreshMessages()
        }
    }

    class MessageScrollData(
        val message: Message,
        val position: Int
    )

    companion object

    /**
     * A stack holding at most maxSize entries. Pushing a fourth entry drops the oldest, and pop
     * returns the newest or null when empty.
     */
    class MessageScrollHistory {
        fun push(messageScrollData: MessageScrollData) {
            if (items.size >= maxSize) {
                items.removeAt(0)
            }
            items.add(messageScrollData)
        }

        fun clear() {
            items.clear()
        }

        fun pop(): MessageScrollData? {
            return if (items.isNotEmpty()) {
                items.removeAt(items.size - 1)
            } else {
                null
            }
        }

        val items: MutableList<MessageScrollData> by lazy {
            ArrayList()
        }
        val maxSize: Int
            get() = 3
    }
}
