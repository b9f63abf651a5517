package session

import android.app.Application
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import app.api.ChatServerUrl
import app.preferences.PreferencesDataSource
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.MobilistenInitProvider
import core.ChatPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The chat API that the tasks, requests and the session call, over HTTP at [ChatServerUrl] with
 * the wire form of app.api.ChatApiImpl: a JSON body, {"data": ...} back, or {"error": {"code",
 * "message"}}. A call blocks: callers make it off the main thread. It never throws.
 */
internal object ChatServer {

    /** The code of an answered request. */
    const val OK = HttpURLConnection.HTTP_OK

    /** The code of a request that was not made or never reached the server. */
    const val NOT_SENT = -1

    val gson = Gson()

    /** [code] is [OK], the server's error code (the HTTP status when it gave none) or [NOT_SENT]. */
    class Reply(val code: Int, val message: String?, val data: JsonElement?) {
        val isSuccess: Boolean get() = code == OK

        fun chat(): ServerChat? = if (isSuccess && data?.isJsonObject == true) gson.fromJson(data, ServerChat::class.java) else null
    }

    /** The app's chat preferences, the file app.preferences.PreferencesDataSource reads. */
    fun preferences(): SharedPreferences? = ChatPreferences.getPreferences()

    fun settings(): PreferencesDataSource? =
        (MobilistenInitProvider.applicationContext() as? Application)?.let { PreferencesDataSource.getInstance(it) }

    /** A request under the screen name: path segments are encoded; a null one means a missing value. */
    fun call(method: String, body: JsonObject?, vararg segments: String?): Reply {
        val screenName = settings()?.getScreenName() ?: return Reply(NOT_SENT, "No screen name is set", null)
        if (segments.any { it == null }) return Reply(NOT_SENT, "A value of /${segments.joinToString("/")} is missing", null)
        return request(method, "/" + (listOf(screenName) + segments.map { it!! }).joinToString("/") { enc(it) }, body)
    }

    fun request(method: String, path: String, body: JsonObject? = null): Reply = try {
        val connection = URL(ChatServerUrl.get() + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val text = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            if (status in 200..299) {
                Reply(OK, null, json?.get("data"))
            } else {
                val error = json?.get("error")?.takeIf { it.isJsonObject }?.asJsonObject
                Reply(error?.get("code")?.asInt ?: status, error?.get("message")?.asString ?: text, null)
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        Reply(NOT_SENT, e.message ?: e.toString(), null)
    }

    /** Runs [block] on the main thread, where callbacks that touch views must run. */
    fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun json(vararg values: Pair<String, Any?>): JsonObject = JsonObject().apply {
        values.forEach { (name, value) -> add(name, gson.toJsonTree(value)) }
    }

    fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}

/**
 * A chat as the server answers it: its ids, status (1 waiting, 2 open, 3 missed, 4 ended), department,
 * attender (whether a bot) and queue place, with the estimated wait in seconds for each place.
 */
data class ServerChat(
    val chid: String?,
    val convID: String?,
    val visitorId: String?,
    val status: Int,
    val departmentId: String?,
    val departmentName: String?,
    val queuePosition: Int,
    val queueStartTime: Long,
    val question: String?,
    val attenderId: String?,
    val attenderName: String?,
    val queueWaitPerPosition: Int,
    val isBotAttender: Boolean
) {
    /** Sets on [chat] what the server says of its state: status, department, queue place and wait, whether a bot attends. */
    fun storeStateIn(chat: SalesIQChat) {
        chat.status = status
        departmentId?.let { chat.deptid = it }
        departmentName?.let { chat.departmentName = it }
        chat.queuePosition = queuePosition
        chat.queueStartTime = queueStartTime
        chat.queueEndTime = queueWaitPerPosition
        chat.isBotAttender = isBotAttender
    }
}
