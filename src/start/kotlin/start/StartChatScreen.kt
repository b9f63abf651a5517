package start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ChatServerUrl
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.ui.fragments.ChatFragment
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import connection.ConnectionManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ChatServerStub
import java.io.File

/**
 * The start (mvn -B -q -Pstart test): the chat server stand-in on a free loopback port, then the app
 * as Android starts it (its init provider, then the launcher activity with the extras the SDK passes
 * when it opens a new chat). Prints the texts the chat screen shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartChatScreen {

    @Test
    fun start() {
        val server = ChatServerStub.start(0)
        server.addDepartment("1", "General", true) // as the stand-in's main() starts it
        System.setProperty(ChatServerUrl.PROPERTY, server.url())
        try {
            Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
            val intent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ChatActivity::class.java.name)
                .putExtra("chid", ChatFragment.TEMP_CHAT_ID)
            val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
            settle(5000) { ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED }
            settle(500)

            println("Chat server stand-in: ${server.url()}")
            println("Title: ${activity.supportActionBar?.title}")
            println("Subtitle: ${activity.supportActionBar?.subtitle ?: ""}")
            val list = activity.findViewById<RecyclerView>(R.id.chat_recycler_view)
            println("Message list: ${list.adapter?.itemCount ?: 0} rows")
            texts(list).forEach { println("  row: $it") }
            val input = activity.findViewById<TextView>(R.id.msg_edit_text)
            println("Input: text \"${input.text}\", hint \"${input.hint ?: ""}\", enabled ${input.isEnabled}")
            val others = texts(activity.findViewById(R.id.chat_fragment_container), skip = listOf(list, input))
            println("Other texts on screen: ${others.ifEmpty { listOf("none") }.joinToString(" | ")}")

            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/chat-screen.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: $png (${bitmap.width}x${bitmap.height})")
        } finally {
            server.stop()
            System.clearProperty(ChatServerUrl.PROPERTY)
        }
    }

    /** Runs the main looper for up to [millis] ms, until [done] holds. */
    private fun settle(millis: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts of the shown TextViews under [view] but not under [skip], hints of empty ones included. */
    private fun texts(view: View, skip: List<View> = emptyList()): List<String> = when {
        !view.isShown || view in skip -> emptyList()
        view is TextView -> listOfNotNull((view.text?.takeIf { it.isNotEmpty() } ?: view.hint)?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), skip) }
        else -> emptyList()
    }
}
