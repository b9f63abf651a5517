package com.zoho.livechat.android.utils

import android.content.SharedPreferences
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import configs.ConversationContext
import configs.DepartmentConfig
import configs.FormData
import configs.Suggestions
import core.ChatPreferences
import kotlinx.coroutines.Job
import sync.ChatConfigSyncThread
import java.util.concurrent.ConcurrentHashMap

object LiveChatPrefs {
    /** Running uploads by "chatId_messageId", so that they can be cancelled. */
    val uploadJobs: MutableMap<String, Job> = ConcurrentHashMap()

    // Keys of the chat state in the chat's preferences file; the form flow keeps its configs there as JSON.
    private const val CAMERA_IMAGE_URI = "camera_image_uri"
    private const val CONVERSATION_CONTEXT = "conversation_context"
    private const val SUGGESTIONS = "suggestions"
    private const val LAST_SUGGESTIONS = "last_suggestions"
    private const val FORM_DATA = "form_data"
    private const val CHAT_START_PENDING = "chat_start_pending"
    private const val START_CHAT_DIRECTLY = "start_chat_directly"
    private const val OPEN_DEPARTMENT_LIST = "open_department_list"
    internal const val FORM_CONTEXT_STARTED = "form_context_started"
    internal const val PROACTIVE_FORM_CONTEXT_STARTED = "proactive_form_context_started"

    private val gson = Gson()

    @Volatile
    private var parsedConfig: Pair<String, JsonObject>? = null

    internal fun preferences(): SharedPreferences? = ChatPreferences.getPreferences()

    internal fun flag(key: String, default: Boolean): Boolean = preferences()?.getBoolean(key, default) ?: default

    private fun setFlag(key: String, value: Boolean) {
        preferences()?.edit()?.putBoolean(key, value)?.apply()
    }

    private fun <T> stored(key: String, type: Class<T>): T? {
        val json = preferences()?.getString(key, null) ?: return null
        return parse { gson.fromJson(json, type) }
    }

    private fun <T> parse(read: () -> T?): T? =
        try {
            read()
        } catch (e: RuntimeException) {
            // Not JSON, or a value of another type: read as missing.
            null
        }

    /** The app's chat config as the last sync stored it (ChatConfigSyncThread): settings by name and "departments". */
    internal fun config(): JsonObject? {
        val json = preferences()?.getString(ChatConfigSyncThread.CONFIG_KEY, null) ?: return null
        parsedConfig?.let { (text, config) -> if (text == json) return config }
        return parse { JsonParser.parseString(json).asJsonObject }?.also { parsedConfig = json to it }
    }

    /** A setting of the chat config; null when the config or the setting is missing. */
    internal fun setting(name: String): JsonElement? = config()?.get(name)?.takeUnless { it.isJsonNull }

    internal fun booleanSetting(name: String, default: Boolean): Boolean =
        setting(name)?.let { parse { it.asBoolean } } ?: default

    internal fun stringSetting(name: String): String? = setting(name)?.let { parse { it.asString } }

    /** Where the camera writes the photo being taken; kept so that it survives the camera activity. */
    var cameraImageUri: Uri?
        get() = preferences()?.getString(CAMERA_IMAGE_URI, null)?.let { Uri.parse(it) }
        set(value) {
            preferences()?.edit()?.putString(CAMERA_IMAGE_URI, value?.toString())?.apply()
        }

    fun getConversationContext(): ConversationContext? = stored(CONVERSATION_CONTEXT, ConversationContext::class.java)

    /** The department form of the chat config. */
    fun getDepartmentConfig(): DepartmentConfig? =
        setting("departmentConfig")?.let { parse { gson.fromJson(it, DepartmentConfig::class.java) } }

    /** The replies offered under the current form question. */
    fun getSuggestions(): Suggestions? = stored(SUGGESTIONS, Suggestions::class.java)

    fun getCurrentSuggestions(): Suggestions? = getSuggestions()

    /** The replies offered under the question before it. */
    fun getLastSuggestions(): Suggestions? = stored(LAST_SUGGESTIONS, Suggestions::class.java)

    /** The form question being answered. */
    fun getFormData(): FormData? = stored(FORM_DATA, FormData::class.java)

    fun getPortalId(): String? = stringSetting("portalId")

    fun isChatStartPending(): Boolean = flag(CHAT_START_PENDING, false)

    fun setChatStartPending(pending: Boolean) = setFlag(CHAT_START_PENDING, pending)

    fun shouldStartChatDirectly(): Boolean = flag(START_CHAT_DIRECTLY, false)

    fun setStartChatDirectly(direct: Boolean) = setFlag(START_CHAT_DIRECTLY, direct)

    fun isChatbotEnabled(): Boolean = booleanSetting("chatbotEnabled", false)

    /** True until a config sync has stored the app's chat config. */
    fun isConfigSyncNeeded(): Boolean = config() == null

    fun isInputAlwaysEnabled(): Boolean = booleanSetting("inputAlwaysEnabled", false)

    fun isOfflineMessageEnabled(): Boolean = booleanSetting("offlineMessageEnabled", false)

    fun isQueueEnabled(): Boolean = booleanSetting("queueEnabled", false)

    fun setOpenDepartmentList(open: Boolean) = setFlag(OPEN_DEPARTMENT_LIST, open)

    /** Forgets the state of the chat being started: form progress, pending starts and offered replies. */
    fun resetChatState() {
        preferences()?.edit()
            ?.remove(FORM_CONTEXT_STARTED)
            ?.remove(PROACTIVE_FORM_CONTEXT_STARTED)
            ?.remove(CHAT_START_PENDING)
            ?.remove(START_CHAT_DIRECTLY)
            ?.remove(OPEN_DEPARTMENT_LIST)
            ?.remove(SUGGESTIONS)
            ?.remove(LAST_SUGGESTIONS)
            ?.remove(FORM_DATA)
            ?.apply()
    }
}
