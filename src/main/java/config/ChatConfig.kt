package config

import android.content.res.Resources
import com.zoho.livechat.android.utils.LiveChatPrefs
import core.ChatPreferences

/** Display settings of the chat screen. */
object ChatConfig {

    /** Whether the time a visitor has waited for an operator is kept off screen. */
    fun isWaitingTimerHidden(): Boolean = LiveChatPrefs.booleanSetting("waitingTimerHidden", false)

    fun updateChatVisibility(visible: Boolean, chatId: String?) = ChatPreferences.setChatOpened(visible, chatId)

    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels
}
