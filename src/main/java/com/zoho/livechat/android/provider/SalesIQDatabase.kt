/*
 * Owns the single SQLiteOpenHelper for the chat's local storage. It creates four tables in
 * onCreate and exposes their names as constants for ConversationProvider and other callers.
 * getInstance hands out one shared helper built on the application context. messageChanges is a
 * counter that code writing to the messages table bumps, as deleteConversation does, so that
 * message readers collecting it can re-query.
 */
package com.zoho.livechat.android.provider

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The app's SQLite database: messages, conversations (columns named like SalesIQChat's fields,
 * keyed by CHATID), per-chat sync times and the unsynced server-time lists.
 */
class SalesIQDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, NAME, null, VERSION) {

    /** Counts writes to the messages table, so that message flows read again after each one. */
    val messageChanges = MutableStateFlow(0L)

    /**
     * Runs only when chat.db does not exist yet.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // A message is keyed by its client id within its chat, so the same CLIENTMSGID may occur
        // in different chats.
        db.execSQL(
            "CREATE TABLE $MESSAGES (CHATID TEXT NOT NULL, CLIENTMSGID TEXT NOT NULL, MSGID TEXT, ACKKEY TEXT, " +
                "CONVID TEXT, UNIQUEID TEXT, TYPE TEXT, STATUS INTEGER, CONTENT TEXT, FORMATTEDCONTENT TEXT, " +
                "TEXTSEGMENTS TEXT, SENDERID TEXT, SENDERDETAILS TEXT, ATTACHMENT TEXT, RESPONDEDMESSAGE TEXT, " +
                "RETRYMESSAGE TEXT, ISPENDING INTEGER, EXTRAS TEXT, META TEXT, MODE TEXT, CLIENTTIME INTEGER, " +
                "FORMATTEDCLIENTTIME TEXT, SERVERTIME INTEGER, AUTOMATED INTEGER, FORMATTEDTIME TEXT, " +
                "ISUNREAD INTEGER, PRIMARY KEY (CHATID, CLIENTMSGID))"
        )
        // CHATID is the primary key but not an INTEGER key, so the table keeps a separate rowid,
        // which ChatContract exposes as PKID.
        db.execSQL(
            "CREATE TABLE $CONVERSATIONS (CHATID TEXT PRIMARY KEY, CONVID TEXT, VISITORID TEXT, " +
                "ACKNOWLEDGEMENTKEY TEXT, CHATENDTIME INTEGER, ERRORCODE INTEGER, RCHATID TEXT, VISITID TEXT, " +
                "QUESTION TEXT, DEPTID TEXT, DEPARTMENTNAME TEXT, STATUS INTEGER, DRAFT TEXT, TIME INTEGER, " +
                "LASTMSGTIME INTEGER, TOPSYNCCOMPLETED INTEGER, ATTENDERNAME TEXT, ATTENDEREMAIL TEXT, ATTENDERID TEXT, " +
                "ATTENDERIMGKEY TEXT, ISBOTATTENDER INTEGER, ISTRIGGEREDCHAT INTEGER, QUEUEPOSITION INTEGER, " +
                "QUEUESTARTTIME INTEGER, QUEUEENDTIME INTEGER, TIMERSTARTTIME INTEGER, TIMERENDTIME INTEGER, " +
                "WAITINGTIMERSTARTTIME INTEGER, UNREADCOUNT INTEGER)"
        )
        // One time per chat and TYPE.
        db.execSQL("CREATE TABLE $SYNC_TIMES (CHATID TEXT NOT NULL, TYPE TEXT NOT NULL, TIME INTEGER, PRIMARY KEY (CHATID, TYPE))")
        // Each server time is kept at most once per chat. Inserting the same pair again conflicts
        // with the primary key.
        db.execSQL(
            "CREATE TABLE $UNSYNCED_TIMES (CHATID TEXT NOT NULL, SERVERTIME INTEGER NOT NULL, " +
                "PRIMARY KEY (CHATID, SERVERTIME))"
        )
    }

    /**
     * Does nothing, so raising VERSION would keep the existing tables and data unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        const val NAME = "chat.db"
        const val VERSION = 1
        const val MESSAGES = "messages"
        const val CONVERSATIONS = "conversations"
        const val SYNC_TIMES = "sync_times"
        const val UNSYNCED_TIMES = "unsynced_times"

        @Volatile
        private var instance: SalesIQDatabase? = null

        /**
         * The volatile read skips locking once the helper exists. The second check inside
         * synchronized keeps two threads from each building one.
         */
        fun getInstance(context: Context): SalesIQDatabase =
            instance ?: synchronized(this) {
                // The application context is stored, not the caller's, so the shared helper holds
                // no activity.
                instance ?: SalesIQDatabase(context.applicationContext).also { instance = it }
            }
    }
}
