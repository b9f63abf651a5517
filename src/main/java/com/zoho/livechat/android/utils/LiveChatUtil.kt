package com.zoho.livechat.android.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import app.preferences.PreferencesDataSource
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.salesiqembed.ZohoSalesIQ
import common.ServerTime
import configs.ConversationContext
import configs.DepartmentConfig
import configs.Suggestions
import extensions.DrawableUtil
import sync.ChatConfigSyncThread
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

object LiveChatUtil {

    private const val TAG = "LiveChat"

    fun log(message: String) {
        Log.d(TAG, message)
        LogUtil.append(message)
    }

    fun log(throwable: Throwable) {
        Log.e(TAG, throwable.message, throwable)
        LogUtil.append(Log.getStackTraceString(throwable))
    }

    /** The stored chat, read through the app's conversations store (null before the app has started). */
    fun getChat(chatId: String?): SalesIQChat? = conversations()?.getChat(chatId)

    fun getChatFromConvID(conversationId: String?): SalesIQChat? = conversations()?.getChatFromConversationId(conversationId)

    fun clearUnreadCount(chatId: String?) {
        conversations()?.clearUnreadCount(chatId)
    }

    private fun conversations(): ConversationsLocalDataSource? =
        ConversationsLocalDataSource.openedInstance()
            ?: ZohoLiveChat.getApplicationManager()?.application?.let { ConversationsLocalDataSource.getInstance(it) }

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    // The chat on screen (chat id and row id), for the whole app.
    @Volatile
    private var currentChatId: String? = null

    @Volatile
    private var currentChatPkid: Long? = null

    fun setCurrentChatID(chatId: String?) {
        currentChatId = chatId
    }

    fun setCurrentChatPKID(pkid: Long?) {
        currentChatPkid = pkid
    }

    fun removeCurrentChatPKID() {
        currentChatPkid = null
    }

    fun removeActiveChatPKID() = removeCurrentChatPKID()

    // The visitor, as the session stored it.
    private fun settings(): PreferencesDataSource? =
        ZohoLiveChat.getApplicationManager()?.application?.let { PreferencesDataSource.getInstance(it) }

    /** The visitor's id, the sender of the visitor's messages. */
    fun getAnnonID(): String? = settings()?.getVisitorId()

    fun getVisitorName(): String? = settings()?.getVisitorName()

    /** The visitor's user id. */
    fun getAVUID(): String? = settings()?.getUserId()

    fun getSID(): String? = settings()?.getSessionId()

    fun getAppID(): String? = settings()?.getAppId()

    // Form progress of the chat being started (chat state in the preferences).
    fun isFormEnabled(): Boolean = LiveChatPrefs.booleanSetting("formEnabled", false)

    fun isFormContextStarted(): Boolean = LiveChatPrefs.flag(LiveChatPrefs.FORM_CONTEXT_STARTED, false)

    fun setFormContextStarted() = setFlag(LiveChatPrefs.FORM_CONTEXT_STARTED, true)

    /** The form is answered: neither form context is going on. */
    fun setFormContextCompleted() {
        LiveChatPrefs.preferences()?.edit()
            ?.putBoolean(LiveChatPrefs.FORM_CONTEXT_STARTED, false)
            ?.putBoolean(LiveChatPrefs.PROACTIVE_FORM_CONTEXT_STARTED, false)
            ?.apply()
    }

    fun isProActiveFormContextStarted(): Boolean = LiveChatPrefs.flag(LiveChatPrefs.PROACTIVE_FORM_CONTEXT_STARTED, false)

    fun setProActiveFormContextStarted() = setFlag(LiveChatPrefs.PROACTIVE_FORM_CONTEXT_STARTED, true)

    private fun setFlag(key: String, value: Boolean) {
        LiveChatPrefs.preferences()?.edit()?.putBoolean(key, value)?.apply()
    }

    /** Fetches the chat config again (departments and form settings), then runs [onComplete] on the main thread. */
    fun syncFormConfiguration(onComplete: () -> Unit) {
        thread(name = "form-config-sync") {
            ChatConfigSyncThread(getAppID()).run()
            mainHandler.post(onComplete)
        }
    }

    /** Whether every reply offered is a department (the form asks for the department only). */
    fun hasOnlyDepartmentsSuggestions(suggestions: Suggestions?): Boolean =
        !suggestions?.items.isNullOrEmpty() && suggestions!!.items.all { it.type == "department" }

    /** A department form offers departments only. */
    fun hasOnlyDepartmentsSuggestions(config: DepartmentConfig?): Boolean = config != null

    /** With a department form ([config]), whether the app has exactly one department to choose. */
    fun hasOnlySingleDepartment(conversationId: String?, config: DepartmentConfig?): Boolean =
        config != null && hasOneDepartment(conversationId)

    fun hasOnlySingleDepartment(conversationId: String?, context: ConversationContext?): Boolean =
        context != null && hasOneDepartment(conversationId)

    /** With the portal known ([portalId]), whether it has exactly one department to choose. */
    fun hasOnlySingleDepartment(conversationId: String?, portalId: String?): Boolean =
        portalId != null && hasOneDepartment(conversationId)

    fun hasOnlySingleDepartment(config: DepartmentConfig?, isTyping: Boolean, conversationId: String?): Boolean =
        hasOnlySingleDepartment(conversationId, config)

    private fun hasOneDepartment(conversationId: String?): Boolean =
        DepartmentUtil.getDepartments(false, null, conversationId).size == 1

    // Consent to the data policy before chatting (chat config; the visitor's consent is the
    // preference chat_gdpr_consent the chat screen writes).
    /** 1 when the visitor must consent before chatting. */
    fun getChatConsentConfig(): Int = LiveChatPrefs.setting("chatConsentConfig")?.let { runCatching { it.asInt }.getOrNull() } ?: 0

    fun requireChatGDPRConsent(): Boolean =
        getChatConsentConfig() == 1 && !LiveChatPrefs.flag("chat_gdpr_consent", false)

    fun getChatConsentPolicyUrl(): String? = LiveChatPrefs.stringSetting("chatConsentPolicyUrl")

    fun getChatConsentContent(): String = LiveChatPrefs.stringSetting("chatConsentContent").orEmpty()

    fun getChatConsentPositiveButtonContent(): String? = LiveChatPrefs.stringSetting("chatConsentPositiveButton")

    fun getChatConsentNegativeButttonContent(): String? = LiveChatPrefs.stringSetting("chatConsentNegativeButton")

    // Waiting and queue times.
    /** How long, in seconds, a visitor waits for an operator before the chat is missed; 0 for no limit. */
    fun getChatWaitingTime(): Long = LiveChatPrefs.setting("chatWaitingTime")?.let { runCatching { it.asLong }.getOrNull() } ?: 0L

    /** Seconds left of [total] seconds counted from [start] (milliseconds of server time); below 0 once over. */
    fun getTimeRemaining(start: Long, total: Int): Long = total - (ServerTime.currentTime() - start) / 1000

    fun getInteger(value: Number?): Int = value?.toInt() ?: 0

    fun getLong(value: Number?): Long = value?.toLong() ?: 0L

    // Settings of the chat config.
    fun isReopenEnabled(): Boolean = LiveChatPrefs.booleanSetting("reopenEnabled", false)

    fun showVisitorName(): Boolean = LiveChatPrefs.booleanSetting("showVisitorName", false)

    fun canShowOperatorImageInChat(): Boolean = LiveChatPrefs.booleanSetting("operatorImageInChat", true)

    fun canShowAdvertiseBadge(): Boolean = LiveChatPrefs.booleanSetting("advertiseBadge", false)

    fun canShowScreenshotOption(): Boolean = LiveChatPrefs.booleanSetting("screenshotOption", true)

    fun isFileSharingEnabled(): Boolean = LiveChatPrefs.booleanSetting("fileSharingEnabled", true)

    fun showFileShare(): Boolean = LiveChatPrefs.booleanSetting("fileShareOption", true)

    fun isEmailTranscriptOptionEnabled(): Boolean = LiveChatPrefs.booleanSetting("emailTranscriptEnabled", true)

    fun showEmailTranscript(): Boolean = LiveChatPrefs.booleanSetting("emailTranscriptOption", true)

    fun creditCardMaskEnabled(): Boolean = LiveChatPrefs.booleanSetting("creditCardMaskEnabled", false)

    fun isConversationEnabled(): Boolean = LiveChatPrefs.booleanSetting("conversationEnabled", true)

    /** Whether the portal keeps closed conversations for the visitor to see again. */
    fun isConversationAllowedFromSalesIQ(): Boolean = LiveChatPrefs.booleanSetting("conversationAllowed", true)

    fun isArticlesEnabled(): Boolean = LiveChatPrefs.booleanSetting("articlesEnabled", false)

    /** Whether the embed is online (false: no operator takes chats now). */
    fun getEmbedStatus(): Boolean = LiveChatPrefs.booleanSetting("embedStatus", true)

    // Text and views.
    fun getString(value: String?): String = value ?: ""

    /** The text with HTML entities (&amp;amp; ...) decoded and tags dropped. */
    fun unescapeHtml(text: String?): String? = text?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString() }

    /** Whether the text holds a card number: 13 to 19 digits (spaces or dashes between them) passing the Luhn check. */
    fun hasCreditCardNumberOccurence(text: String): Boolean =
        Regex("""\d(?:[ -]?\d){12,18}""").findAll(text).any { match ->
            val digits = match.value.filter { it.isDigit() }
            digits.reversed().mapIndexed { index, c ->
                val d = c - '0'
                if (index % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
            }.sum() % 10 == 0
        }

    /** The message shown while the embed is offline: the chat config's, else the default one. */
    fun getOfflineMessage(context: Context): CharSequence? =
        LiveChatPrefs.stringSetting("offlineMessage") ?: context.getString(R.string.livechat_offline_message)

    fun changeDrawableColor(context: Context?, @DrawableRes res: Int, @ColorInt color: Int): Drawable? =
        context?.let { DrawableUtil.getTintedDrawable(it, res, color) }

    /** Gives the view the theme's touch feedback background. */
    fun applySelectableItemBackground(view: View) {
        val value = TypedValue()
        if (view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            view.setBackgroundResource(value.resourceId)
        }
    }

    fun hideKeyboard(view: View?) {
        view ?: return
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        (editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    // The host app.
    fun openUrl(url: String) {
        val context = ZohoLiveChat.getApplicationManager()?.getContext() ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context.applicationContext === context) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            log(e)
        }
    }

    /** Tells the host app's listener of a chat event, on the main thread. */
    fun triggerChatListener(event: String, chat: SalesIQChat?) {
        val listener = ZohoSalesIQ.getListener() ?: return
        mainHandler.post { listener.onChatEvent(event, chat) }
    }

    /** Tells the host app's listener the count of unread messages, on the main thread. */
    fun updateBadgeListener(count: Int) {
        val listener = ZohoSalesIQ.getListener() ?: return
        mainHandler.post { listener.onBadgeChange(count) }
    }

    /** "Today", "Yesterday" (as R.string.today / yesterday) or the date of a time in milliseconds. */
    fun getDateDifference(context: Context, time: Long): String {
        val day = Calendar.getInstance().apply {
            timeInMillis = time
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val yesterday = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        return when (day.timeInMillis) {
            today.timeInMillis -> context.getString(R.string.today)
            yesterday.timeInMillis -> context.getString(R.string.yesterday)
            else -> SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(time))
        }
    }
}
