/*
 * Reads the chat's session values and feature flags from one private SharedPreferences file, and
 * nothing here writes to it. A missing text value reads as null and a missing flag reads as false,
 * while getLong and getBoolean wrap their answer in a success Result. getInstance hands out one
 * shared instance through double-checked locking on a volatile field.
 */
package app.preferences

import android.app.Application
import android.content.Context
import result.Result

typealias Preferences = PreferencesDataSource

/** The chat's settings and session values, kept in SharedPreferences by whoever starts the session. */
class PreferencesDataSource(application: Application) {

    private val preferences = application.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Null means the key was never written.
     */
    private fun string(key: String): String? = preferences.getString(key, null)

    fun getScreenName(): String? = string("screen_name")

    fun currentScreenName(): String? = getScreenName()

    fun getVisitorId(): String? = string("visitor_id")

    fun getUserId(): String? = string("user_id")

    fun getVisitorName(): String? = string("visitor_name")

    fun getVisitorWmsId(): String? = string("visitor_wms_id")

    fun getZldt(): String? = string("zldt")

    fun getChid(): String? = string("chid")

    fun getCursor(): String? = string("cursor")

    fun getSessionId(): String? = string("session_id")

    fun getAppId(): String? = string("app_id")

    fun isReadReceiptsEnabled(): Boolean = preferences.getBoolean("read_receipts_enabled", false)

    fun isMessageReadEnabled(): Boolean = preferences.getBoolean("message_read_enabled", false)

    fun isMessageEditEnabled(): Boolean = preferences.getBoolean("message_edit_enabled", false)

    fun isMessageDeleteEnabled(): Boolean = preferences.getBoolean("message_delete_enabled", false)

    /**
     * A missing key yields the given default inside the success; the data is typed Any? but holds
     * a Long.
     */
    fun getLong(key: String, default: Long): Result<Any?> = Result.success(preferences.getLong(key, default))

    /** Null data when the preference was never set. */
    fun getBoolean(key: String): Result<Boolean?> =
        Result.success(if (preferences.contains(key)) preferences.getBoolean(key, false) else null)

    companion object {
        const val FILE_NAME = "chat_preferences"

        @Volatile
        private var instance: PreferencesDataSource? = null

        // The unlocked read returns quickly once the instance is set, and the second check under
        // the lock stops two threads from each creating one.
        fun getInstance(application: Application): PreferencesDataSource =
            instance ?: synchronized(this) { instance ?: PreferencesDataSource(application).also { instance = it } }
    }
}
