package core

import com.zoho.livechat.android.utils.LiveChatPrefs

/** Whether the chat is switched on for this app (the chat config can switch it off). */
object SdkState {
    fun isEnabled(): Boolean = LiveChatPrefs.booleanSetting("sdkEnabled", true)
}
