package core

import android.content.Context
import android.content.SharedPreferences
import app.preferences.PreferencesDataSource
import com.zoho.livechat.android.provider.MobilistenInitProvider
import state.ChatScreenState

/** The chat's one preferences file, reached without a Context (null before the app has started). */
object ChatPreferences {

    fun getPreferences(): SharedPreferences? =
        MobilistenInitProvider.applicationContext()?.getSharedPreferences(PreferencesDataSource.FILE_NAME, Context.MODE_PRIVATE)

    fun isConnected(): Boolean = ChatStateUtil.isConnected()

    /** Whether the chat [chatId] is open on screen. */
    fun setChatOpened(opened: Boolean, chatId: String?) = ChatScreenState.setChatOnScreen(opened, chatId)
}
