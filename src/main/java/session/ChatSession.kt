package session

import android.content.SharedPreferences
import connection.ConnectionManager
import connection.ConnectionManager.ConnectionState
import kotlin.concurrent.thread

/**
 * The visitor's session with the chat server. connect() opens it on a background thread
 * (POST /{screenName}/sessions); the session id and visitor id it gets are kept in the chat
 * preferences under session_id and visitor_id, where the app's other server calls read them.
 * Tasks queued while it is not connected run once it is; ChatEvents reads the server's events while it is.
 */
object ChatSession {

    private val queuedTasks = ArrayList<Thread>()

    @Volatile
    private var serverTimeOffset = 0L

    @Volatile
    private var currentChatId: String? = null

    @Volatile
    private var queueStartTime = 0L

    @Volatile
    internal var chatAvailable = false
        private set

    private var lastId = 0L

    fun connect() {
        synchronized(this) {
            if (ConnectionManager.getConnectionState() != ConnectionState.DISCONNECTED) return
            ConnectionManager.setState(ConnectionState.CONNECTING)
        }
        thread(name = "chat-session") { open() }
    }

    fun reconnect() = connect()

    /** Forgets the session and its chat, then opens a new one. */
    fun reset() {
        synchronized(this) {
            currentChatId = null
            queueStartTime = 0L
            chatAvailable = false
            if (ConnectionManager.getConnectionState() == ConnectionState.CONNECTED) {
                ConnectionManager.setState(ConnectionState.DISCONNECTED)
            }
        }
        connect()
    }

    /** Starts [task] now when connected, else once the session is open. */
    fun queueTask(task: Thread) {
        synchronized(this) {
            if (ConnectionManager.getConnectionState() != ConnectionState.CONNECTED) {
                queuedTasks.add(task)
                return
            }
        }
        task.start()
    }

    /** The visitor's chat the server has open or waiting, as of the session or the last chat started. */
    fun getCurrentChatId(): String? = currentChatId

    /** When the current chat joined its department's queue, in server time. */
    fun getQueueStartTime(): Long = queueStartTime

    fun getPreferences(): SharedPreferences? = ChatServer.preferences()

    fun currentTime(): Long = System.currentTimeMillis()

    fun getCurrentTime(): Long = currentTime()

    /** The time on the server's clock, as learnt when the session was opened. */
    fun getServerTime(): Long = System.currentTimeMillis() + serverTimeOffset

    /** A new id: the current time, or one more than the last id when that is not later. */
    @Synchronized
    fun generateId(): Long {
        lastId = maxOf(System.currentTimeMillis(), lastId + 1)
        return lastId
    }

    /** A chat the server started or answered for this visitor becomes the current one. */
    internal fun onChat(chat: ServerChat) {
        currentChatId = chat.chid
        queueStartTime = chat.queueStartTime
    }

    internal fun onChatClosed(chid: String?) {
        if (chid != null && chid == currentChatId) {
            currentChatId = null
            queueStartTime = 0L
        }
    }

    private fun open() {
        val reply = ChatServer.call("POST", ChatServer.json("visitorId" to ChatServer.settings()?.getVisitorId()), "sessions")
        val session = reply.data?.takeIf { reply.isSuccess && it.isJsonObject }?.asJsonObject
        val tasks: List<Thread>
        synchronized(this) {
            if (session == null) {
                ConnectionManager.setState(ConnectionState.DISCONNECTED)
                return
            }
            ChatServer.preferences()?.edit()
                ?.putString("session_id", session.get("sessionId").asString)
                ?.putString("visitor_id", session.get("visitorId").asString)
                ?.apply()
            serverTimeOffset = session.get("serverTime").asLong - System.currentTimeMillis()
            chatAvailable = session.get("chatAvailable").asBoolean
            currentChatId = session.get("currentChatId")?.takeUnless { it.isJsonNull }?.asString
            queueStartTime = session.get("queueStartTime").asLong
            ConnectionManager.setState(ConnectionState.CONNECTED)
            ChatEvents.start(session.get("sessionId").asString)
            tasks = ArrayList(queuedTasks)
            queuedTasks.clear()
        }
        tasks.forEach { it.start() }
    }
}
