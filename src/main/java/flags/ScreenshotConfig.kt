package flags

import com.zoho.livechat.android.utils.LiveChatPrefs

/** Whether the app forbids sending screenshots of itself in a chat. */
object ScreenshotConfig {
    val isRestricted: Boolean
        get() = LiveChatPrefs.booleanSetting("screenshotRestricted", false)
}
