package helpers

import android.graphics.Typeface
import com.zoho.livechat.android.utils.LiveChatPrefs
import core.ChatPreferences
import display.DisplayUtil

object CommonUtil {

    private const val QUEUE_STATE = "queue_state_"

    private val font: Typeface by lazy { Typeface.create("sans-serif", Typeface.NORMAL) }

    /** The font of the chat's plain text. */
    fun getRegularFont(): Typeface? = font

    fun dpToPx(dp: Float): Int = DisplayUtil.dpToPx(dp)

    fun isQueueEnabled(): Boolean = LiveChatPrefs.isQueueEnabled()

    /** Stores whether the queue applies to chat [chid]. */
    fun setQueueState(enabled: Boolean, chid: String?) {
        chid ?: return
        ChatPreferences.getPreferences()?.edit()?.putBoolean(QUEUE_STATE + chid, enabled)?.apply()
    }

    /** Whether bots may hand the chat off to an operator (a setting of the chat config). */
    fun isHandOffEnabled(): Boolean = LiveChatPrefs.booleanSetting("handOffEnabled", false)
}
