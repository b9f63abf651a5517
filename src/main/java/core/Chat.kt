package core

import android.content.SharedPreferences
import com.zoho.livechat.android.utils.LiveChatPrefs

/** Chat settings of the app's chat config. */
object Chat {

    /** Whether the visitor may move a chat to another department. */
    fun isTransferAllowed(): Boolean = LiveChatPrefs.booleanSetting("transferAllowed", false)

    fun getSharedPreferences(): SharedPreferences? = ChatPreferences.getPreferences()
}
