/*
 * Maps a SalesIQChat to and from a row of the conversations table. Writers build ContentValues
 * with toValues and pass them to ConversationProvider, and readers query with PROJECTION and turn
 * each cursor row back into a chat with toChat. The private cursor helpers return null when a
 * column is missing from the cursor or holds NULL, so toChat can read partial projections without
 * throwing.
 */
package com.zoho.livechat.android.provider

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.zoho.livechat.android.models.SalesIQChat

/** Names of what ConversationProvider serves: the conversations table of SalesIQDatabase. */
object ChatContract {

    /**
     * ConversationProvider's UriMatcher accepts only this authority followed by the table name, so
     * CONTENT_URI is the one URI it serves.
     */
    const val AUTHORITY = "com.zoho.livechat.android.conversations"

    object Conversations {
        const val TABLE = SalesIQDatabase.CONVERSATIONS
        val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY/$TABLE")

        /** Every column, and the row id as PKID. */
        val PROJECTION = arrayOf("rowid AS PKID", "*")

        /**
         * Not a table column: it exists only in cursors built with PROJECTION, where the SQLite
         * rowid is aliased to this name.
         */
        const val PKID = "PKID"
        const val CHATID = "CHATID"
        const val CONVID = "CONVID"
        const val VISITORID = "VISITORID"
        const val CHATENDTIME = "CHATENDTIME"
        const val RCHATID = "RCHATID"
        const val VISITID = "VISITID"
        const val QUESTION = "QUESTION"
        const val DEPTID = "DEPTID"
        const val DEPARTMENTNAME = "DEPARTMENTNAME"
        const val STATUS = "STATUS"
        const val DRAFT = "DRAFT"
        const val TIME = "TIME"
        const val LASTMSGTIME = "LASTMSGTIME"
        const val TOPSYNCCOMPLETED = "TOPSYNCCOMPLETED"
        const val ATTENDERNAME = "ATTENDERNAME"
        const val ATTENDEREMAIL = "ATTENDEREMAIL"
        const val ATTENDERID = "ATTENDERID"
        const val ATTENDERIMGKEY = "ATTENDERIMGKEY"
        const val ISBOTATTENDER = "ISBOTATTENDER"
        const val ISTRIGGEREDCHAT = "ISTRIGGEREDCHAT"
        const val QUEUEPOSITION = "QUEUEPOSITION"
        const val QUEUESTARTTIME = "QUEUESTARTTIME"
        const val QUEUEENDTIME = "QUEUEENDTIME"
        const val TIMERSTARTTIME = "TIMERSTARTTIME"
        const val TIMERENDTIME = "TIMERENDTIME"
        const val WAITINGTIMERSTARTTIME = "WAITINGTIMERSTARTTIME"

        /** The row of a chat (all but the row id, the unread count and the repository's own columns). */
        fun toValues(chat: SalesIQChat): ContentValues = ContentValues().apply {
            // PKID is never put, so an insert gets a fresh rowid. ACKNOWLEDGEMENTKEY, ERRORCODE
            // and UNREADCOUNT are left out too, so an update with these values keeps their stored
            // contents.
            put(CHATID, chat.chid)
            put(CONVID, chat.convID)
            put(VISITORID, chat.visitorid)
            put(CHATENDTIME, chat.chatEndTime)
            put(RCHATID, chat.rchatid)
            put(VISITID, chat.visitid)
            put(QUESTION, chat.question)
            put(DEPTID, chat.deptid)
            put(DEPARTMENTNAME, chat.departmentName)
            put(STATUS, chat.status)
            put(DRAFT, chat.draft)
            put(TIME, chat.time)
            put(LASTMSGTIME, chat.lastmsgtime)
            // Booleans are bound as 1 or 0, which toChat turns back into true when the stored
            // number is nonzero.
            put(TOPSYNCCOMPLETED, chat.topSyncCompleted)
            put(ATTENDERNAME, chat.attenderName)
            put(ATTENDEREMAIL, chat.attenderEmail)
            put(ATTENDERID, chat.attenderid)
            put(ATTENDERIMGKEY, chat.attenderImgkey)
            put(ISBOTATTENDER, chat.isBotAttender)
            put(ISTRIGGEREDCHAT, chat.isTriggeredChat)
            put(QUEUEPOSITION, chat.queuePosition)
            put(QUEUESTARTTIME, chat.queueStartTime)
            put(QUEUEENDTIME, chat.queueEndTime)
            put(TIMERSTARTTIME, chat.timerStartTime)
            put(TIMERENDTIME, chat.timerEndTime)
            put(WAITINGTIMERSTARTTIME, chat.waitingTimerStartTime)
        }

        /** The chat in the cursor's current row; columns the cursor lacks keep their defaults. */
        fun toChat(cursor: Cursor): SalesIQChat = SalesIQChat().apply {
            // Filled only when the query used PROJECTION or otherwise selected a PKID column.
            // Example: inserting into an empty table gives rowid 1, and this sets pkid to 1.
            cursor.long(PKID)?.let { pkid = it }
            cursor.string(CHATID)?.let { chid = it }
            // Fields assigned directly, like this one, become null when the column is missing or
            // NULL. Fields set inside let keep the value SalesIQChat() gave them.
            convID = cursor.string(CONVID)
            visitorid = cursor.string(VISITORID)
            cursor.long(CHATENDTIME)?.let { chatEndTime = it }
            rchatid = cursor.string(RCHATID)
            visitid = cursor.string(VISITID)
            question = cursor.string(QUESTION)
            deptid = cursor.string(DEPTID)
            departmentName = cursor.string(DEPARTMENTNAME)
            // SQLite INTEGER columns are read as Long and narrowed to the field's Int here.
            cursor.long(STATUS)?.let { status = it.toInt() }
            cursor.string(DRAFT)?.let { draft = it }
            cursor.long(TIME)?.let { time = it }
            cursor.long(LASTMSGTIME)?.let { lastmsgtime = it }
            cursor.long(TOPSYNCCOMPLETED)?.let { topSyncCompleted = it != 0L }
            attenderName = cursor.string(ATTENDERNAME)
            attenderEmail = cursor.string(ATTENDEREMAIL)
            attenderid = cursor.string(ATTENDERID)
            attenderImgkey = cursor.string(ATTENDERIMGKEY)
            cursor.long(ISBOTATTENDER)?.let { isBotAttender = it != 0L }
            cursor.long(ISTRIGGEREDCHAT)?.let { isTriggeredChat = it != 0L }
            cursor.long(QUEUEPOSITION)?.let { queuePosition = it.toInt() }
            cursor.long(QUEUESTARTTIME)?.let { queueStartTime = it }
            cursor.long(QUEUEENDTIME)?.let { queueEndTime = it.toInt() }
            cursor.long(TIMERSTARTTIME)?.let { timerStartTime = it }
            cursor.long(TIMERENDTIME)?.let { timerEndTime = it }
            cursor.long(WAITINGTIMERSTARTTIME)?.let { waitingTimerStartTime = it }
        }

        /**
         * getColumnIndex returns -1 for a column the cursor does not have, and takeIf turns that
         * case, and a NULL value, into null.
         */
        private fun Cursor.string(column: String): String? =
            getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let { getString(it) }

        private fun Cursor.long(column: String): Long? =
            getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let { getLong(it) }
    }
}
