package com.zoho.livechat.android.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import com.zoho.livechat.android.ZohoLiveChat
import core.ChatPreferences
import session.ChatSession
import sync.ChatConfigSyncThread

/**
 * Started by the system before the app's code runs; it keeps the application context for the chat
 * and starts the chat with the host's settings.
 */
class MobilistenInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        appContext = context?.applicationContext
        ZohoLiveChat.getApplicationManager() // follows the app's activities from the start
        appContext?.let { start(it) }
        return true
    }

    /**
     * Keeps the host's settings (the application's meta-data chat.app_id and chat.screen_name) where
     * the session reads them, then fetches the app's chat config (whether the chat is enabled, its
     * settings) and opens the visitor's session, which keeps the visitor id, in the background.
     */
    private fun start(context: Context) {
        val host = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData ?: return
        val appId = host.getString(APP_ID)
        ChatPreferences.getPreferences()?.edit()
            ?.putString("app_id", appId)
            ?.putString("screen_name", host.getString(SCREEN_NAME))
            ?.apply()
        ChatConfigSyncThread(appId).start()
        ChatSession.connect()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        private const val APP_ID = "chat.app_id"
        private const val SCREEN_NAME = "chat.screen_name"

        @Volatile
        private var appContext: Context? = null

        fun applicationContext(): Context? = appContext
    }
}
