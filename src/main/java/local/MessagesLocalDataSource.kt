/*
 * Stores chat messages as rows of the MESSAGES table and maps each row to and from MessageEntity.
 * Every SQL condition is built through the private Filter, which joins conditions with AND and
 * keeps their arguments in order. A null id drops its condition instead of matching NULL. Every
 * write goes through write(), which runs the change in a transaction and then bumps
 * database.messageChanges. observe() maps that counter to a fresh query, which is how the returned
 * Flows get new lists. Every method wraps its value as a success. A SQLite exception is thrown,
 * not returned as a failure.
 */
package local

import android.app.Application
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.gson.GsonProvider
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.SalesIQDatabase
import com.zoho.livechat.android.provider.SalesIQDatabase.Companion.MESSAGES
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import result.Result
import utils.formatSenderName

/**
 * The local messages store on SQLite. A message is keyed by chat id and client message id; a
 * "messageId" argument matches either the server's or the client's id. Flows read again after
 * every write.
 */
class MessagesLocalDataSource(application: Application) {

    /**
     * All reads and writes go through this database object. Its messageChanges counter is the link
     * between write() and observe().
     */
    private val database = SalesIQDatabase.getInstance(application)

    // Reads

    fun getMessages(): Result<Flow<List<MessageEntity>>> = Result.success(observe { query(Filter()) })

    /**
     * A null conversationId drops the CONVID condition, so the Flow covers the whole chat.
     */
    fun getMessages(conversationId: String?, chatId: String): Result<Flow<List<MessageEntity>>> =
        Result.success(observe { query(Filter().conversation(conversationId).chat(chatId)) })

    /** The message just above (fromTop) or below the given one. */
    fun getMessage(id: String, chatId: String, fromTop: Boolean): Result<MessageEntity?> {
        // The subquery finds the reference message's CLIENTTIME by either of its ids. If no row
        // matches, the comparison is NULL and the result is a success holding null.
        val time = "(SELECT CLIENTTIME FROM $MESSAGES WHERE CHATID = ? AND ? IN (MSGID, CLIENTMSGID))"
        // The arguments fill the '?' marks in order: chat(chatId) first, then the subquery's chat
        // id and id, giving [chatId, chatId, id]. Example: with times 10, 20 and 30 and the id of
        // the 20 row, fromTop gives the 10 row (descending, limit 1) and otherwise the 30 row.
        val filter = Filter().chat(chatId).add(if (fromTop) "CLIENTTIME < $time" else "CLIENTTIME > $time", chatId, id)
        return Result.success(query(filter, if (fromTop) "CLIENTTIME DESC" else "CLIENTTIME", "1").firstOrNull())
    }

    /** The first message that matches every id given (messageToPayload is not an id of the row). */
    fun getMessage(
        sid: String?,
        chatId: String?,
        messageToPayload: String? = null,
        uniqueId: String? = null,
        messageId: String? = null
    ): Result<MessageEntity?> =
        Result.success(query(Filter().conversation(sid).chat(chatId).unique(uniqueId).message(messageId), limit = "1").firstOrNull())

    /** The message named by uniqueId or messageId; none when neither is given. */
    fun getMessageEntity(conversationId: String?, chatId: String?, messageToPayload: String?, uniqueId: String?, messageId: String?) =
        if (uniqueId == null && messageId == null) Result.success(null) else getMessage(conversationId, chatId, messageToPayload, uniqueId, messageId)

    /** The last message of every chat. */
    fun getLastMessages(): Result<List<MessageEntity>> =
        Result.success(
            query(Filter().add("CLIENTTIME = (SELECT MAX(CLIENTTIME) FROM $MESSAGES m WHERE m.CHATID = $MESSAGES.CHATID)"))
                .distinctBy { it.chatId }
        )

    /**
     * A null conversationId or chatId widens the match to every conversation or chat.
     */
    fun getMessagesOfType(conversationId: String?, chatId: String?, type: Message.MessageType): Result<Flow<List<MessageEntity>>> =
        Result.success(observe { query(Filter().conversation(conversationId).chat(chatId).type(type)) })

    fun getMessagesFlow(acknowledgementKey: String?, chatId: String, type: Message.MessageType, messageId: String? = null): Result<Flow<List<MessageEntity>>> =
        Result.success(observe { query(Filter().ackKey(acknowledgementKey).chat(chatId).type(type).message(messageId)) })

    /**
     * Only the id is matched in SQL. The types are filtered in Kotlin by comparing stringValue
     * with the stored TYPE, so an empty types list gives an empty result.
     */
    fun getMessagesByTypes(chatId: String, messageId: String, types: List<Message.MessageType>): List<MessageEntity> =
        query(Filter().chat(chatId).message(messageId)).filter { entity -> types.any { it.stringValue == entity.messageType } }

    /**
     * Matches CLIENTMSGID only, unlike message(), which also accepts MSGID.
     */
    fun getMessagesByIds(ids: List<String>): List<MessageEntity> = query(Filter().ids(ids))

    /** The visitor's own messages. */
    fun getAllMessages(visitorId: String): List<MessageEntity> = query(Filter().add("SENDERID = ?", visitorId))

    /**
     * The same all-messages Flow as getMessages().
     */
    fun fetchMessages(): Result<Flow<List<MessageEntity>>> = getMessages()

    /** A chat's messages, oldest first, each with the client time of the one before it (-2 for the first). */
    fun fetchMessageList(acknowledgementKey: String, chatId: String): Result<Flow<List<MessageEntity>>> =
        Result.success(
            observe {
                // A row is included when either its chat id or its acknowledgement key matches.
                // Rows come in CLIENTTIME order, the default of query().
                val messages = query(Filter().add("(CHATID = ? OR ACKKEY = ?)", chatId, acknowledgementKey))
                // Example: client times 100 and 250 give previousMessageTime -2 for the first row
                // and 100 for the second.
                messages.mapIndexed { index, entity ->
                    val previous = if (index == 0) -2L else messages[index - 1].time.clientTime
                    entity.copy(time = entity.time.copy(previousMessageTime = previous))
                }
            }
        )

    /**
     * The newest row by CLIENTTIME for the key, or a success holding null when there is none.
     */
    fun getLastMessageByAcknowledgementKey(acknowledgementKey: String) = last(Filter().ackKey(acknowledgementKey))

    fun lastMessageList(chatId: String) = last(Filter().chat(chatId))

    /** In a department chat the last message shown is the last one not sent automatically. */
    fun getLastDepartmentMessageByAcknowledgementKey(acknowledgementKey: String) =
        last(Filter().ackKey(acknowledgementKey).add("AUTOMATED = 0"))

    /**
     * AUTOMATED = 0 leaves out rows stored with automated true, which toValues writes as 1.
     */
    fun getLastDepartmentMessageByChatId(chatId: String) = last(Filter().chat(chatId).add("AUTOMATED = 0"))

    /**
     * Orders newest first and takes one row. An empty match gives a success holding null.
     */
    private fun last(filter: Filter): Result<MessageEntity?> =
        Result.success(query(filter, "CLIENTTIME DESC", "1").firstOrNull())

    /**
     * A null chatId or type drops its condition, so both null counts every row. COUNT(*) always
     * yields one row, which is why moveToFirst is not checked.
     */
    fun getMessageCount(chatId: String?, type: Message.MessageType?): Result<Number> {
        val filter = Filter().chat(chatId).type(type)
        return Result.success(
            database.readableDatabase.rawQuery("SELECT COUNT(*) FROM $MESSAGES WHERE ${filter.selection}", filter.args)
                .use { it.moveToFirst(); it.getLong(0) }
        )
    }

    /**
     * The value is never null, although the type allows it.
     */
    fun isMessageExists(chatId: String, messageId: String): Result<Boolean?> =
        Result.success(query(Filter().chat(chatId).message(messageId), limit = "1").isNotEmpty())

    /**
     * MAX over no rows yields one NULL row. The isNull check turns that into null, not 0.
     */
    fun getLatestServerTime(chatId: String?): Result<Long?> {
        val filter = Filter().chat(chatId)
        return Result.success(
            database.readableDatabase.rawQuery("SELECT MAX(SERVERTIME) FROM $MESSAGES WHERE ${filter.selection}", filter.args)
                .use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }
        )
    }

    // Writes

    /** Inserts a message; with replace it takes the place of a stored one with the same keys. */
    fun insertMessage(entity: MessageEntity, replace: Boolean): Result<Unit> = write {
        // On a clash with the table's constraints, REPLACE removes the stored row and writes this
        // one, while IGNORE keeps the stored row and drops the new one. Either way the call
        // succeeds.
        insert(entity, if (replace) SQLiteDatabase.CONFLICT_REPLACE else SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Same as insertMessage.
     */
    fun insertMessageEntity(entity: MessageEntity, replace: Boolean) = insertMessage(entity, replace)

    /** Inserts or replaces messages; one the server sent back (no extras) keeps the stored extras, e.g. its local file. */
    fun insertMessages(entities: List<MessageEntity>): Result<Unit> = write {
        // All inserts share one transaction, and observers are told once, after the last insert.
        entities.forEach { entity ->
            val extras = entity.extras
                ?: query(Filter().chat(entity.chatId).add("CLIENTMSGID = ?", entity.clientMessageId), limit = "1").firstOrNull()?.extras
            // The earlier row is looked up by chat id and client message id only. Its extras are
            // copied before REPLACE removes it.
            insert(entity.copy(extras = extras), SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Same as insertMessages.
     */
    fun insert(entities: List<MessageEntity>) = insertMessages(entities)

    /** Inserts messages, unread when their server time is in the chat's unsynced list. */
    fun insertMessagesWithUnSyncedTimes(chatId: String?, entities: List<MessageEntity>, unSyncedTimes: List<Long>?) =
        insertMessages(entities.map { it.copy(isUnread = unSyncedTimes.orEmpty().contains(it.time.serverTime)) })

    /**
     * Updates a stored message with what a Message carries (the entity is mapped from one): its
     * ids, times, sender details, labels and read flag stay as stored.
     */
    fun updateMessage(entity: MessageEntity, insertIfMissing: Boolean = false): Result<Unit> = write {
        val values = entity.toValues().apply {
            listOf(
                "CHATID", "CLIENTMSGID", "MSGID", "UNIQUEID", "CLIENTTIME", "FORMATTEDCLIENTTIME", "SERVERTIME",
                "SENDERDETAILS", "AUTOMATED", "FORMATTEDTIME", "ISUNREAD"
            ).forEach { remove(it) }
        }
        // A row is matched by chat id and client message id only. A server MSGID alone does not
        // find it.
        val filter = Filter().chat(entity.chatId).add("CLIENTMSGID = ?", entity.clientMessageId)
        // update returns the number of changed rows. With zero rows and insertIfMissing, the whole
        // entity is inserted, including the columns removed above. Without the flag, a missing row
        // is left missing and the call still succeeds.
        if (update(MESSAGES, values, filter.selection, filter.args) == 0 && insertIfMissing) {
            insert(entity, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * STATUS holds the enum ordinal, so reordering Message.MessageStatus changes what stored
     * numbers mean.
     */
    fun updateMessageStatus(chatId: String?, messageId: String?, status: Message.MessageStatus): Result<Unit> =
        set(Filter().chat(chatId).message(messageId)) { put("STATUS", status.ordinal) }

    fun updateStatus(chatId: String, messageId: String, status: Message.MessageStatus) =
        updateMessageStatus(chatId, messageId, status)

    /**
     * The ids are matched against CLIENTMSGID only.
     */
    fun updateMessageStatuses(chatId: String, messageIds: List<String>, status: Message.MessageStatus): Result<Unit> =
        set(Filter().chat(chatId).ids(messageIds)) { put("STATUS", status.ordinal) }

    /**
     * A null chatId or type drops its condition. A null status writes NULL, which toEntity reads
     * back as a null status.
     */
    fun updateMessagesStatus(chatId: String?, type: Message.MessageType?, status: Message.MessageStatus?): Result<Unit> =
        set(Filter().chat(chatId).type(type)) { put("STATUS", status?.ordinal) }

    /**
     * ISUNREAD is stored as the inverse of isRead.
     */
    fun updateReadStatus(conversationId: String?, chatId: String, messageId: String, isRead: Boolean): Result<Unit> =
        set(Filter().conversation(conversationId).chat(chatId).message(messageId)) { put("ISUNREAD", !isRead) }

    /**
     * A null isRead writes NULL to ISUNREAD.
     */
    fun updateMessageReadStatus(chatId: String?, messageId: String?, isRead: Boolean?): Result<Unit> =
        set(Filter().chat(chatId).message(messageId)) { put("ISUNREAD", isRead?.not()) }

    fun updateRespondedMessage(chatId: String?, messageId: String?, respondedMessage: String): Result<Unit> =
        set(Filter().chat(chatId).message(messageId)) { put("RESPONDEDMESSAGE", respondedMessage) }

    fun updateMessageExtras(chatId: String, messageId: String, extras: String?): Result<Unit> =
        set(Filter().chat(chatId).message(messageId)) { put("EXTRAS", extras) }

    /**
     * Matched by id alone, so rows with that id in every chat change.
     */
    fun updateMessageType(id: String, type: Message.MessageType): Result<Unit> =
        set(Filter().message(id)) { put("TYPE", type.stringValue) }

    /** Sets the sender of the visitor's messages in a chat (optionally one conversation or message). */
    fun updateVisitor(chatId: String, conversationId: String?, messageId: String?, visitorId: String, visitorName: String): Result<Unit> =
        set(Filter().chat(chatId).conversation(conversationId).message(messageId).add("SENDERID = ?", visitorId)) {
            // The details are stored as JSON of SenderDetails: the name and formatSenderName's
            // result for it.
            put("SENDERDETAILS", GsonProvider.getGson().toJson(Message.SenderDetails(visitorName, formatSenderName(visitorName))))
        }

    /**
     * Updates the visitor's rows across the whole chat.
     */
    fun updateVisitorDisplayName(chatId: String, visitorWmsId: String, name: String) =
        updateVisitor(chatId, null, null, visitorWmsId, name)

    /** Marks the chat's messages unread when their server time is in the list, read otherwise. */
    fun syncMessageTimes(chatId: String, serverTimes: List<Long>?): Result<Unit> = write {
        // A null list makes every row of the chat read.
        val times = serverTimes.orEmpty()
        // First every row of the chat is cleared, then only the listed times are set unread.
        // Example: [5, 9] leaves only the rows with SERVERTIME 5 or 9 unread. Both steps share one
        // transaction.
        update(MESSAGES, ContentValues().apply { put("ISUNREAD", false) }, "CHATID = ?", arrayOf(chatId))
        times.forEach {
            update(MESSAGES, ContentValues().apply { put("ISUNREAD", true) }, "CHATID = ? AND SERVERTIME = ?", arrayOf(chatId, it.toString()))
        }
    }

    /**
     * A null chatId drops the only condition, so every stored message is deleted.
     */
    fun deleteMessages(chatId: String?): Result<Unit> = delete(Filter().chat(chatId))

    fun deleteMessages(chatId: String, messageIds: List<String>): Result<Unit> = delete(Filter().chat(chatId).ids(messageIds))

    fun deleteMessage(chatId: String, messageId: String): Result<Unit> = delete(Filter().chat(chatId).message(messageId))

    fun deleteMessagesByType(chatId: String, type: Message.MessageType): Result<Unit> = delete(Filter().chat(chatId).type(type))

    // SQL

    /** A WHERE clause of the given conditions, each with its '?' arguments; a null value adds none. */
    private class Filter {
        // The always-true seed keeps the selection valid when no other condition is added, and
        // lets every later one join with AND.
        private val conditions = mutableListOf("1 = 1")
        // The values must stay in the order their '?' marks appear, because SQLite binds them by
        // position.
        private val values = mutableListOf<String>()

        val selection get() = conditions.joinToString(" AND ")
        val args get() = values.toTypedArray()

        fun add(condition: String, vararg args: String) = apply {
            conditions.add(condition)
            values.addAll(args)
        }

        // A null value adds no condition at all. It never becomes an IS NULL test.
        private fun addIf(condition: String, value: String?) = if (value == null) this else add(condition, value)

        fun chat(chatId: String?) = addIf("CHATID = ?", chatId)
        fun conversation(conversationId: String?) = addIf("CONVID = ?", conversationId)
        fun ackKey(acknowledgementKey: String?) = addIf("ACKKEY = ?", acknowledgementKey)
        fun unique(uniqueId: String?) = addIf("UNIQUEID = ?", uniqueId)
        // One argument is tested against both id columns, so a server or client id finds the row.
        fun message(messageId: String?) = addIf("? IN (MSGID, CLIENTMSGID)", messageId)
        fun type(type: Message.MessageType?) = addIf("TYPE = ?", type?.stringValue)
        // One '?' per id. Example: ["a", "b"] gives "CLIENTMSGID IN (?, ?)" with both values
        // appended.
        fun ids(ids: List<String>) = add("CLIENTMSGID IN (${ids.joinToString { "?" }})", *ids.toTypedArray())
    }

    /**
     * The default order is CLIENTTIME ascending. Every row is moved to in turn and mapped, and the
     * cursor is closed by use.
     */
    private fun query(filter: Filter, orderBy: String = "CLIENTTIME", limit: String? = null): List<MessageEntity> =
        database.readableDatabase.query(MESSAGES, null, filter.selection, filter.args, null, null, orderBy, limit)
            .use { cursor -> List(cursor.count) { cursor.moveToPosition(it); cursor.toEntity() } }

    /**
     * Every emission of messageChanges runs a blocking query in the collector's coroutine.
     */
    private fun observe(read: () -> List<MessageEntity>): Flow<List<MessageEntity>> =
        database.messageChanges.map { read() }

    /**
     * setTransactionSuccessful is reached only when the block completes. If it throws,
     * endTransaction rolls back and the exception propagates.
     */
    private fun write(block: SQLiteDatabase.() -> Unit): Result<Unit> {
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            db.block()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // The counter is bumped after the transaction has ended, so observers read the committed
        // rows. It is bumped even when nothing changed.
        database.messageChanges.value++
        return Result.success(Unit)
    }

    private fun set(filter: Filter, values: ContentValues.() -> Unit): Result<Unit> = write {
        update(MESSAGES, ContentValues().apply(values), filter.selection, filter.args)
    }

    private fun delete(filter: Filter): Result<Unit> = write { delete(MESSAGES, filter.selection, filter.args) }

    /**
     * The parameter list differs from the platform's insert, so this does not clash with it.
     */
    private fun SQLiteDatabase.insert(entity: MessageEntity, conflict: Int) {
        insertWithOnConflict(MESSAGES, null, entity.toValues(), conflict)
    }

    private fun MessageEntity.toValues() = ContentValues().apply {
        // A null chat id is stored as "", and is read back as "", not null.
        put("CHATID", chatId.orEmpty())
        put("CLIENTMSGID", clientMessageId)
        put("MSGID", messageId)
        put("ACKKEY", acknowledgementKey)
        put("CONVID", conversationId)
        put("UNIQUEID", uniqueId)
        put("TYPE", messageType)
        put("STATUS", status)
        put("CONTENT", content)
        put("FORMATTEDCONTENT", formattedContent)
        put("TEXTSEGMENTS", textSegments)
        put("SENDERID", senderId)
        put("SENDERDETAILS", senderDetails)
        put("ATTACHMENT", attachment)
        put("RESPONDEDMESSAGE", respondedMessage)
        put("RETRYMESSAGE", retryMessage)
        put("ISPENDING", isPending)
        put("EXTRAS", extras)
        put("META", meta)
        put("MODE", mode)
        // The three time fields are stored in separate columns and rebuilt into MessageEntity.Time
        // by toEntity.
        put("CLIENTTIME", time.clientTime)
        put("FORMATTEDCLIENTTIME", time.formattedClientTime)
        put("SERVERTIME", time.serverTime)
        put("AUTOMATED", automated)
        put("FORMATTEDTIME", formattedTime)
        put("ISUNREAD", isUnread)
    }

    private fun Cursor.toEntity(): MessageEntity {
        // getColumnIndexOrThrow throws when the table lacks a column, so every column named below
        // must exist.
        fun text(column: String): String? = getString(getColumnIndexOrThrow(column))
        fun long(column: String): Long = getLong(getColumnIndexOrThrow(column))
        // STATUS alone is checked for NULL, so a missing status stays null. Flag columns become
        // true for any non-zero value.
        val statusColumn = getColumnIndexOrThrow("STATUS")
        return MessageEntity(
            acknowledgementKey = text("ACKKEY"),
            conversationId = text("CONVID"),
            chatId = text("CHATID"),
            messageType = text("TYPE").orEmpty(),
            status = if (isNull(statusColumn)) null else getInt(statusColumn),
            clientMessageId = text("CLIENTMSGID").orEmpty(),
            messageId = text("MSGID").orEmpty(),
            content = text("CONTENT"),
            formattedContent = text("FORMATTEDCONTENT"),
            textSegments = text("TEXTSEGMENTS"),
            senderId = text("SENDERID"),
            senderDetails = text("SENDERDETAILS"),
            attachment = text("ATTACHMENT"),
            respondedMessage = text("RESPONDEDMESSAGE"),
            retryMessage = text("RETRYMESSAGE"),
            isPending = long("ISPENDING") != 0L,
            extras = text("EXTRAS"),
            time = MessageEntity.Time(long("CLIENTTIME"), text("FORMATTEDCLIENTTIME"), long("SERVERTIME")),
            uniqueId = text("UNIQUEID"),
            meta = text("META"),
            mode = text("MODE"),
            automated = long("AUTOMATED") != 0L,
            formattedTime = text("FORMATTEDTIME"),
            isUnread = long("ISUNREAD") != 0L
        )
    }

    companion object {
        /**
         * Volatile together with the second check inside synchronized ensures only one instance is
         * created. Later calls ignore their application argument.
         */
        @Volatile
        private var instance: MessagesLocalDataSource? = null

        fun getInstance(application: Application): MessagesLocalDataSource =
            instance ?: synchronized(this) { instance ?: MessagesLocalDataSource(application).also { instance = it } }
    }
}
