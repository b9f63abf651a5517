package com.zoho.livechat.android.modules.messages.ui.fragments

import adapters.DepartmentAdapter
import android.Manifest
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import base.BaseFragment
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.ProviderUtil
import com.zoho.livechat.android.utils.ContextUtil
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatPrefs
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.PermissionUtil
import common.ObjectUtil
import dialogs.AlertDialogUtil
import display.DisplayUtil
import holders.ChatViewHolder
import listeners.AttachmentListener
import listeners.ChatActionListener
import listeners.ChatInputListener
import listeners.ChatMessageListener
import listeners.FileTransferListener
import listeners.MessageClickListener

class ChatFragment :
    BaseFragment(), View.OnClickListener, TextWatcher, ChatMessageListener, ChatActionListener,
    View.OnTouchListener, MessageClickListener, AttachmentListener, FileTransferListener, ChatInputListener {

    var chatId: String? = null
    var conversationId: String? = null

    lateinit var chatViewHolder: ChatViewHolder
    var chat: SalesIQChat? = null

    var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    var isKeyboardVisible2 = false
    var isChatClosed = false
    var attachIconState: Boolean? = null

    companion object

    class MessageScrollData(val message: Message, val position: Int)

    /** Keeps the last few scroll positions, dropping the oldest one when full. */
    class MessageScrollHistory {
        val messageScrollDataList: MutableList<MessageScrollData> by lazy { ArrayList<MessageScrollData>() }

        val maxSize: Int
            get() = 3

        fun push(messageScrollData: MessageScrollData) {
            // At most maxSize entries are kept. Pushing a, b, c, d leaves b, c, d.
            if (messageScrollDataList.size >= maxSize) {
                messageScrollDataList.removeAt(0)
            }
            messageScrollDataList.add(messageScrollData)
        }

        fun clear() {
            messageScrollDataList.clear()
        }

        /**
         * Returns the newest entry first, or null when empty. After b, c, d, pop gives d.
         */
        fun pop(): MessageScrollData? {
            return takeIf { messageScrollDataList.isNotEmpty() }?.let {
                messageScrollDataList.removeAt(messageScrollDataList.size - 1)
            }
        }
    }

    /**
     * Every message posted here triggers a refresh, whatever its what or contents.
     */
    inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            refreshMessages()
        }
    }

    lateinit var permissionLauncher: ActivityResultLauncher<String>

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
    
}
