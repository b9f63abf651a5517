/*
 * Exposes the conversations table through a ContentProvider that accepts only ChatContract's
 * CONTENT_URI. Query, insert, update and delete run straight on SalesIQDatabase. Writes that
 * change rows notify the resolver, and query registers its cursor for that URI, so open cursors
 * learn of changes. The companion functions are what the chat code calls. They reach the provider
 * through a ContentResolver, except deleteConversation, which also clears messages and sync times
 * directly in the database.
 */
package com.zoho.livechat.android.provider

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ChatContract.Conversations

/** Serves the conversations table (ChatContract.Conversations.CONTENT_URI) and writes chats into it. */
class ConversationProvider : ContentProvider() {

    /**
     * Lazy because context is null when the provider is constructed. The database opens on the
     * first call that needs it, not in onCreate.
     */
    private val database by lazy { SalesIQDatabase.getInstance(requireNotNull(context)) }

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        // Throws IllegalArgumentException for any other URI, including CONTENT_URI with a row id
        // appended.
        checkUri(uri)
        return database.readableDatabase
            .query(Conversations.TABLE, projection ?: Conversations.PROJECTION, selection, selectionArgs, null, null, sortOrder)
            .apply { setNotificationUri(context?.contentResolver, uri) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        checkUri(uri)
        // Throws SQLException when the row cannot be added, for example a second row with an
        // existing CHATID.
        val id = database.writableDatabase.insertOrThrow(Conversations.TABLE, null, values)
        notifyChange(uri)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        checkUri(uri)
        // Observers are notified only when at least one row changed.
        return database.writableDatabase.update(Conversations.TABLE, values, selection, selectionArgs)
            .also { if (it > 0) notifyChange(uri) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        checkUri(uri)
        return database.writableDatabase.delete(Conversations.TABLE, selection, selectionArgs)
            .also { if (it > 0) notifyChange(uri) }
    }

    override fun getType(uri: Uri): String {
        checkUri(uri)
        // Gives vnd.android.cursor.dir/vnd.com.zoho.livechat.android.conversations.conversations,
        // a directory type, since only the whole table is served.
        return "vnd.android.cursor.dir/vnd.${ChatContract.AUTHORITY}.${Conversations.TABLE}"
    }

    private fun checkUri(uri: Uri) {
        require(matcher.match(uri) == CONVERSATIONS) { "Unknown uri $uri" }
    }

    /**
     * A null observer means every registered observer of the URI is told.
     */
    private fun notifyChange(uri: Uri) = context?.contentResolver?.notifyChange(uri, null)

    companion object {
        private const val CONVERSATIONS = 1

        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(ChatContract.AUTHORITY, Conversations.TABLE, CONVERSATIONS)
        }

        /** Stores the chat: updates its row (by CHATID), or adds one and gives the chat its pkid. */
        fun syncConversation(chat: SalesIQChat?) {
            // Returns without writing when the chat is null, or when MobilistenInitProvider has
            // not stored a context yet.
            chat ?: return
            val resolver = MobilistenInitProvider.applicationContext()?.contentResolver ?: return
            val values = Conversations.toValues(chat)
            // Updating first avoids inserting a second row with the same CHATID, which the primary
            // key would reject. pkid is set only on insert. After an update it keeps whatever
            // value the chat already had.
            if (resolver.update(Conversations.CONTENT_URI, values, "${Conversations.CHATID}=?", arrayOf(chat.chid)) == 0) {
                resolver.insert(Conversations.CONTENT_URI, values)?.let { chat.pkid = ContentUris.parseId(it) }
            }
        }

        fun delete(resolver: ContentResolver?, uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int =
            resolver?.delete(uri, selection, selectionArgs) ?: 0

        /**
         * Deletes the visitor's chat row and, when asked, the chat's messages and its sync times
         * (the next load then fetches the whole transcript again).
         */
        fun deleteConversation(
            resolver: ContentResolver?,
            visitorId: String?,
            chatId: String?,
            deleteMessages: Boolean,
            deleteSyncTimes: Boolean
        ) {
            resolver ?: return
            chatId ?: return
            // With no visitor id, the row is matched by CHATID alone.
            if (visitorId.isNullOrEmpty()) {
                resolver.delete(Conversations.CONTENT_URI, "${Conversations.CHATID}=?", arrayOf(chatId))
            } else {
                resolver.delete(
                    Conversations.CONTENT_URI,
                    "${Conversations.CHATID}=? AND ${Conversations.VISITORID}=?",
                    arrayOf(chatId, visitorId)
                )
            }
            // The chat row is already gone at this point. Without a context, its messages and sync
            // times are kept.
            val context = MobilistenInitProvider.applicationContext() ?: return
            val database = SalesIQDatabase.getInstance(context)
            if (deleteMessages) {
                // Runs on the database directly, bypassing the provider, so no content URI is
                // notified. The counter bump after it is what tells message readers.
                database.writableDatabase.delete(SalesIQDatabase.MESSAGES, "CHATID=?", arrayOf(chatId))
                database.messageChanges.value += 1
            }
            if (deleteSyncTimes) {
                database.writableDatabase.delete(SalesIQDatabase.SYNC_TIMES, "CHATID=?", arrayOf(chatId))
                database.writableDatabase.delete(SalesIQDatabase.UNSYNCED_TIMES, "CHATID=?", arrayOf(chatId))
            }
        }
    }
}
