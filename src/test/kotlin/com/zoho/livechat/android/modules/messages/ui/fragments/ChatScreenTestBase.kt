package com.zoho.livechat.android.modules.messages.ui.fragments

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.api.ChatApiImpl
import app.api.ChatServerUrl
import app.attachments.AttachmentDataSource
import app.messages.MessagesRepository
import app.preferences.PreferencesDataSource
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.SalesIQDatabase
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.LiveChatPrefs
import connection.ConnectionManager
import conversations.ConversationsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import local.MessagesLocalDataSource
import org.junit.After
import org.junit.Before
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import session.ChatSession
import stubs.ChatServerStub
import android.database.sqlite.SQLiteOpenHelper

/**
 * Set-up shared by the chat-screen tests: the chat server stand-in on a free loopback port, the
 * app started as Android starts it (its init provider opens the visitor's session), then the host
 * activity opened with the extras the SDK passes. The SDK's singletons outlive a test under
 * Robolectric, so they are reset by reflection before and after each test.
 */
abstract class ChatScreenTestBase {

    lateinit var app: Application
    lateinit var stub: ChatServerStub
    private var controller: ActivityController<ChatActivity>? = null

    val activity: ChatActivity get() = controller!!.get()

    val fragment: ChatFragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.chat_fragment_container) as ChatFragment

    @Before
    fun startServer() {
        resetSingletons()
        stub = ChatServerStub.start(0)
        System.setProperty(ChatServerUrl.PROPERTY, stub.url())
        app = RuntimeEnvironment.getApplication()
        // Work the last test left running may still ask for the singletons: made now, they are this app's.
        listOf(SalesIQDatabase::getInstance, PreferencesDataSource::getInstance, ChatApiImpl::getInstance,
            MessagesRepository::getInstance, ConversationsRepository::getInstance).forEach { it(app) }
        prefs { putString("visitor_id", VISITOR).putString("visitor_name", "Ann Lee") }
    }

    @After
    fun stopServer() {
        controller?.pause()?.stop()?.destroy()
        settle(100)
        // A session still being opened would otherwise change the connection state in the next test.
        Thread.getAllStackTraces().keys.filter { it.name == "chat-session" }.forEach { it.join(5000) }
        stub.stop()
        System.clearProperty(ChatServerUrl.PROPERTY)
        System.clearProperty("wms_message_waiting_threshold_duration")
        LiveChatPrefs.uploadJobs.clear()
        resetSingletons()
    }

    private fun resetSingletons() {
        listOf(
            MessagesRepository::class.java, PreferencesDataSource::class.java, ConversationsLocalDataSource::class.java,
            MessagesLocalDataSource::class.java, SalesIQDatabase::class.java, ConversationsRepository::class.java,
            ChatApiImpl::class.java, AttachmentDataSource::class.java
        ).forEach { type -> reset(type, "instance") { (it as? SQLiteOpenHelper)?.close() } }
        reset(ZohoLiveChat::class.java, "applicationManager")
        reset(MobilistenInitProvider::class.java, "appContext")
        reset(ChatSession::class.java, "currentChatId")
        (field(ChatSession::class.java, "queuedTasks").get(ChatSession) as MutableList<*>).clear()
        // FileProvider keeps the folders it shares from the first test, whose files folder is gone.
        (field(androidx.core.content.FileProvider::class.java, "sCache").get(null) as MutableMap<*, *>).clear()
        @Suppress("UNCHECKED_CAST")
        (field(ConnectionManager::class.java, "mutableState").get(ConnectionManager) as MutableStateFlow<ConnectionManager.ConnectionState>)
            .value = ConnectionManager.ConnectionState.DISCONNECTED
    }

    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    private fun reset(type: Class<*>, name: String, close: (Any?) -> Unit = {}) {
        val f = field(type, name)
        val owner = if (java.lang.reflect.Modifier.isStatic(f.modifiers)) null else type.getDeclaredField("INSTANCE").get(null)
        close(f.get(owner))
        f.set(owner, null)
    }

    /** Writes the session values where the app reads them. */
    fun prefs(block: android.content.SharedPreferences.Editor.() -> android.content.SharedPreferences.Editor) {
        app.getSharedPreferences(PreferencesDataSource.FILE_NAME, Context.MODE_PRIVATE).edit().block().commit()
    }

    /** Settings of the chat config the app fetches at start-up (set before [open]). */
    fun setting(name: String, value: Any) = stub.setting(name, value)

    /** Stores the chat as the app keeps a chat it has started (the init provider must have run). */
    fun storeChat(c: ChatServerStub.Conversation, status: Int, block: SalesIQChat.() -> Unit = {}): SalesIQChat =
        SalesIQChat(c.id, c.chatId, c.visitorId, System.currentTimeMillis(), status).apply(block)
            .also { ConversationProvider.syncConversation(it) }

    /** Starts the app as Android does: its init provider, which fetches the config and opens the session. */
    fun startApp() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        settle(5000) { ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED }
        settle(5000) { LiveChatPrefs.preferences()?.contains("chat_config") == true }
    }

    /** Opens the host activity with the [extras] the SDK passes, driven to resumed, and lets it settle. */
    fun open(vararg extras: Pair<String, Any>): ChatActivity {
        if (MobilistenInitProvider.applicationContext() == null) startApp()
        val intent = Intent(app, ChatActivity::class.java)
        extras.forEach { (k, v) ->
            when (v) {
                is String -> intent.putExtra(k, v)
                is Boolean -> intent.putExtra(k, v)
                is Int -> intent.putExtra(k, v)
            }
        }
        controller = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        settle(500)
        return activity
    }

    /** Leaves the screen as the visitor does (back): the activity is paused, stopped and destroyed. */
    fun close() {
        controller?.pause()?.stop()?.destroy()
        controller = null
        settle(300)
    }

    /** Leaves the screen and comes back to it; on resume the screen syncs what the server holds. */
    fun leaveAndReturn() {
        controller?.pause()?.resume()
        settle(300)
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    val input: TextView get() = view(R.id.msg_edit_text)

    /** Types [text] into the message input and taps send. */
    fun typeAndSend(text: String) {
        input.text = text
        settle(50)
        tap(view(R.id.send_button_layout))
        settle(200)
    }

    /**
     * Taps [target] as a finger does: down and up at its centre, given to its window, so the view
     * drawn there takes it. A view not shown, with no size or whose centre is out of sight fails at once.
     */
    fun tap(target: View) {
        settle(0)
        val at = IntArray(2).also { target.getLocationInWindow(it) }
        val x = at[0] + target.width / 2f
        val y = at[1] + target.height / 2f
        val seen = Rect()
        check(target.isShown && target.getGlobalVisibleRect(seen) && seen.contains(x.toInt(), y.toInt())) {
            "Nothing to tap: $target (${target.width}x${target.height}, in sight $seen)"
        }
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            target.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, it, x, y, 0))
        }
        // A list item's click comes once its pressed state has been shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration().toLong()))
        settle(50)
    }

    /** The texts of the message list's rows as shown. */
    fun rows(): List<String> = texts(view<RecyclerView>(R.id.chat_recycler_view))

    /** The status line ("8:40 AM · Sent") of the row showing [text], if one does. */
    fun statusOf(text: String): String? = rows().dropWhile { it != text }.drop(1).firstOrNull { it.contains(" · ") }

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The dialog on top, if one is showing. */
    fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /** Runs the main looper for up to [millis] ms, until [done] holds; background work answers meanwhile. */
    fun settle(millis: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** Waits (up to 15 s, for a loaded machine) for [condition], failing with [what] when it never holds. */
    fun eventually(what: String, condition: () -> Boolean) {
        check(settle(15000, condition)) { "Never happened: $what" }
    }

    /** Opens the action bar's "More options" dialog and taps its option labelled [label]. */
    fun tapMoreOption(label: String) {
        activity.getToolbar()!!.menu.performIdentifierAction(R.id.more_options, 0)
        val list = awaitDialog().listView
        val at = (0 until list.childCount).first { label in texts(list.getChildAt(it)) }
        tap(list.getChildAt(at))
        settle(100)
    }

    /** Waits for a dialog to show and gives it. */
    fun awaitDialog(): AlertDialog {
        eventually("a dialog shows") { dialog() != null }
        return dialog()!!
    }

    companion object {
        const val SCREEN = "shop"
        const val VISITOR = "visitor1"
    }
}

/** Set-up of the tests on one conversation: the server has it open for the visitor before each test. */
abstract class OpenConversationTestBase : ChatScreenTestBase() {

    lateinit var conv: ChatServerStub.Conversation

    val list get() = view<RecyclerView>(R.id.chat_recycler_view)

    @Before
    fun openConversation() {
        conv = stub.openConversation(SCREEN, VISITOR, "Ann Lee")
    }

    /** The row of the message list showing [text], if one does. */
    fun row(text: String): View? = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in texts(it) }
}
