/*
 * Reads and writes chat state in the SQLite database from SalesIQDatabase. That state is
 * conversation rows, one time per chat and type in the sync-times table, and each chat's list of
 * server times still to sync. Methods that take a nullable id treat null as a no-op, answering
 * null or a success holding null. Time reads and writes share readTime and writeTime, keyed by a
 * SyncType name or by the fixed LAST_MODIFIED type. One shared instance comes from getInstance
 * through double-checked locking.
 */
package com.zoho.livechat.android.modules.conversations.data.local

import android.app.Application
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ChatContract.Conversations
import com.zoho.livechat.android.provider.SalesIQDatabase
import com.zoho.livechat.android.provider.SalesIQDatabase.Companion.CONVERSATIONS
import com.zoho.livechat.android.provider.SalesIQDatabase.Companion.SYNC_TIMES
import com.zoho.livechat.android.provider.SalesIQDatabase.Companion.UNSYNCED_TIMES
import result.Result
import sync.MessageSync.SyncType

/**
 * Stored conversations and, per chat, the sync times (one per SyncType, -2 for Top meaning the
 * top was reached), the last modified time of its messages and the list of unsynced server times.
 */
class ConversationsLocalDataSource(application: Application) {

    private val database = SalesIQDatabase.getInstance(application)

    fun getChat(chatId: String?): SalesIQChat? = chatId?.let { readChat("CHATID = ?", it) }

    fun getChatFromAcknowledgementKey(acknowledgementKey: String?): SalesIQChat? =
        acknowledgementKey?.let { readChat("ACKNOWLEDGEMENTKEY = ?", it) }

    fun getChatFromConversationId(conversationId: String?): SalesIQChat? =
        conversationId?.let { readChat("CONVID = ?", it) }

    /** Marks every message of the chat as read: its unread count becomes 0. */
    fun clearUnreadCount(chatId: String?) {
        chatId ?: return
        // An id with no stored row updates nothing and raises no error.
        database.writableDatabase.update(
            CONVERSATIONS,
            ContentValues().apply { put("UNREADCOUNT", 0) },
            "CHATID = ?",
            arrayOf(chatId)
        )
    }

    /**
     * Limit "1" reads at most one row, and use closes the cursor even when the early return for no
     * match fires.
     */
    private fun readChat(selection: String, arg: String): SalesIQChat? =
        database.readableDatabase.query(CONVERSATIONS, Conversations.PROJECTION, selection, arrayOf(arg), null, null, null, "1").use { cursor ->
            if (!cursor.moveToFirst()) return null
            Conversations.toChat(cursor)
        }

    /** Stores the code of the last error the server gave for a conversation. */
    fun handleError(conversationId: String?, code: Int) {
        conversationId ?: return
        // Matched by conversation id, unlike clearUnreadCount, which matches on CHATID.
        database.writableDatabase.update(
            CONVERSATIONS,
            ContentValues().apply { put("ERRORCODE", code) },
            "CONVID = ?",
            arrayOf(conversationId)
        )
    }

    /**
     * The answer is a success even when nothing is stored; its data is then null.
     */
    fun getSyncTime(chatId: String?, type: SyncType?): Result<Long?> = Result.success(readTime(chatId, type?.name))

    fun updateSyncTime(chatId: String?, type: SyncType?, syncTime: Long?) = writeTime(chatId, type?.name, syncTime)

    fun getMessageLastModifiedTime(chatId: String?): Result<Long?> = Result.success(readTime(chatId, LAST_MODIFIED))

    fun updateMessageLastModifiedTime(chatId: String?, time: Long) = writeTime(chatId, LAST_MODIFIED, time)

    private fun readTime(chatId: String?, type: String?): Long? {
        // A missing row and a NULL TIME column both read as null.
        if (chatId == null || type == null) return null
        return database.readableDatabase.query(
            SYNC_TIMES, arrayOf("TIME"), "CHATID = ? AND TYPE = ?", arrayOf(chatId, type), null, null, null
        ).use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }
    }

    private fun writeTime(chatId: String?, type: String?, time: Long?) {
        if (chatId == null || type == null) return
        val values = ContentValues().apply {
            put("CHATID", chatId)
            put("TYPE", type)
            // A null time is stored as NULL, which readTime gives back as null.
            put("TIME", time)
        }
        // With CONFLICT_REPLACE, a row that breaks a uniqueness constraint replaces the old row
        // instead of failing.
        database.writableDatabase.insertWithOnConflict(SYNC_TIMES, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getUnSyncedTimeList(chatId: String?): Result<List<Long>?> {
        chatId ?: return Result.success(null)
        // Ordered by SERVERTIME ascending, so stored times of 300 and 100 come back as [100, 300],
        // and a chat with none gives an empty list, not null.
        return database.readableDatabase.query(
            UNSYNCED_TIMES, arrayOf("SERVERTIME"), "CHATID = ?", arrayOf(chatId), null, null, "SERVERTIME"
        ).use { cursor -> Result.success(List(cursor.count) { cursor.moveToPosition(it); cursor.getLong(0) }) }
    }

    /** Adds a server time to the chat's unsynced list. */
    fun updateSyncTimeList(id: String, serverTime: Long) {
        // With CONFLICT_IGNORE, a row that the table's constraints reject is skipped instead of
        // throwing.
        database.writableDatabase.insertWithOnConflict(
            UNSYNCED_TIMES,
            null,
            ContentValues().apply {
                put("CHATID", id)
                put("SERVERTIME", serverTime)
            },
            SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    fun removeUnSyncTimeList(chatId: String?, serverTime: Long) {
        chatId ?: return
        database.writableDatabase.delete(UNSYNCED_TIMES, "CHATID = ? AND SERVERTIME = ?", arrayOf(chatId, serverTime.toString()))
    }

    /** Replaces the chat's unsynced list. */
    fun syncTimeList(chatId: String?, serverTimes: List<Long>) {
        chatId ?: return
        val db = database.writableDatabase
        // The delete and the inserts commit together. If an insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls everything back, leaving
        // the old list in place.
        db.beginTransaction()
        try {
            db.delete(UNSYNCED_TIMES, "CHATID = ?", arrayOf(chatId))
            serverTimes.forEach { updateSyncTimeList(chatId, it) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * Stored as the TYPE of a sync-times row, alongside the SyncType names.
         */
        private const val LAST_MODIFIED = "message_last_modified_time"

        @Volatile
        private var instance: ConversationsLocalDataSource? = null

        /**
         * The unlocked read returns quickly once the instance is set, and the second check under
         * the lock keeps two threads from each opening one.
         */
        fun getInstance(application: Application): ConversationsLocalDataSource =
            instance ?: synchronized(this) {
                instance ?: ConversationsLocalDataSource(application).also { instance = it }
            }

        /** The instance getInstance made, if any. */
        fun openedInstance(): ConversationsLocalDataSource? = instance
    }
}
