/*
 * Calls the chat server's REST endpoints for reading, deleting, sending and fetching messages and
 * for pushing payloads. Each public method builds a path from URL-encoded segments plus a query
 * string, multipart parts or a JSON body. It then passes these to request, which opens an
 * HttpURLConnection on the IO dispatcher and writes the body. read turns the status and JSON reply
 * into a SalesIQResponse, passing the reply's data field through the method's converter. A
 * required id that is null makes the method fail through missing without any network call. One
 * shared instance comes from getInstance, and calls keep no state between them.
 */
package app.api

import android.app.Application
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import entities.UploadFileType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import payload.ChatPayload
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.TreeMap
import java.util.UUID

/**
 * The chat server's messages API over HTTP, at [ChatServerUrl]. Every call runs on the IO
 * dispatcher; a failure, the server's error or one that never reached it, comes back as a failed
 * [SalesIQResponse] with the error code (-1 when the server gave none).
 */
class ChatApiImpl(application: Application) {

    private val gson = Gson()
    /**
     * Built once so Gson can parse data into a List<MessageResponse> despite type erasure.
     */
    private val messageListType = object : TypeToken<List<MessageResponse>>() {}.type
    /**
     * Converter for calls whose data is not used: it returns Unit whatever the body holds, so only
     * the status decides success.
     */
    private val noData: (JsonElement?) -> Unit = { }

    /**
     * An empty PUT: neither parts nor json is passed, so no body is written.
     */
    suspend fun readMessage(screenName: String, chatId: String, messageId: String): SalesIQResponse<Unit> =
        request("PUT", "/${enc(screenName)}/chats/${enc(chatId)}/messages/${enc(messageId)}/read", converter = noData)

    suspend fun deleteMessage(screenName: String, chatId: String?, messageId: String?): SalesIQResponse<Unit> =
        if (chatId == null || messageId == null) {
            // Fails without a request and names only the null ids; if only chatId is null, the
            // message lists just chatId.
            missing("/messages (DELETE)", "chatId" to chatId, "messageId" to messageId)
        } else {
            request("DELETE", "/${enc(screenName)}/chats/${enc(chatId)}/messages/${enc(messageId)}", converter = noData)
        }

    // Sends several messages as one request; files[i] (or null) belongs to messageIds[i].
    suspend fun sendMessages(
        screenName: String,
        conversationId: String?,
        messageIds: List<String>,
        chid: String?,
        cursor: String?,
        files: List<File?>,
        fileNames: List<String>,
        fileTypes: List<String>,
        onProgress: (String, Int?) -> Unit
    ): SalesIQResponse<Unit> {
        if (conversationId == null) {
            return missing("/messages/batch (POST)", "conversationId" to null)
        }
        // Fixed parts come first, then chid and cursor only when they are non-null. After them
        // comes one part per non-null file, named file_<index>, so file_2 pairs with
        // messageIds[2]. files must therefore be no longer than messageIds.
        val parts = listOfNotNull(
            Part("messageIds", gson.toJson(messageIds)),
            Part("fileNames", gson.toJson(fileNames)),
            Part("fileTypes", gson.toJson(fileTypes)),
            chid?.let { Part("chid", it) },
            cursor?.let { Part("cursor", it) }
        ) + files.mapIndexedNotNull { index, file ->
            file?.let { Part("file_$index", file = it, progressId = messageIds[index]) }
        }
        return request(
            "POST",
            "/${enc(screenName)}/conversations/${enc(conversationId)}/messages/batch",
            parts = parts,
            onProgress = onProgress,
            converter = noData
        )
    }

    // Pages the messages of a conversation; with lastMessageTime it gives the messages modified after it.
    suspend fun getMessages(
        screenName: String,
        conversationId: String,
        limit: Int,
        fromTime: Long?,
        toTime: Long?,
        direction: String?,
        messageId: String? = null,
        lastMessageTime: Long? = null
    ): SalesIQResponse<List<MessageResponse>> = request(
        "GET",
        "/${enc(screenName)}/conversations/${enc(conversationId)}/messages" + query(
            "limit" to limit,
            "fromTime" to fromTime,
            "toTime" to toTime,
            "direction" to direction,
            "messageId" to messageId,
            "lastMessageTime" to lastMessageTime
        )
    ) { gson.fromJson<List<MessageResponse>>(it, messageListType) }

    /**
     * Parsed the same way as getMessages, but filtered by the zldt query value alone.
     */
    suspend fun getMessagesByZldt(screenName: String, zldt: String): SalesIQResponse<List<MessageResponse>> =
        request("GET", "/${enc(screenName)}/messages" + query("zldt" to zldt)) {
            gson.fromJson<List<MessageResponse>>(it, messageListType)
        }

    // Sends one message (with its files), or edits (isEdit) or replies to (isReply) the message uniqueId.
    suspend fun sendMessage(
        screenName: String,
        conversationId: String?,
        messageId: String?,
        visitorId: String?,
        sessionId: String?,
        uniqueId: String?,
        content: String?,
        respondedJson: String?,
        files: List<File>?,
        fileName: String?,
        uploadFileType: UploadFileType,
        attachmentType: String?,
        onUploadProgress: (String, Int?) -> Unit,
        isEdit: Boolean,
        isReply: Boolean,
        isWmsRetry: Boolean?
    ): SalesIQResponse<Unit> {
        if (conversationId == null) {
            return missing("/messages (POST)", "conversationId" to null)
        }
        // Null fields are dropped rather than sent empty. isEdit and isReply always go as "true"
        // or "false"; isWmsRetry goes only when given.
        val fields = listOf(
            "messageId" to messageId,
            "visitorId" to visitorId,
            "sessionId" to sessionId,
            "uniqueId" to uniqueId,
            "content" to content,
            "respondedMessage" to respondedJson,
            "fileName" to fileName,
            "uploadType" to uploadFileType.name,
            "attachmentType" to attachmentType,
            "isEdit" to isEdit.toString(),
            "isReply" to isReply.toString(),
            "isWmsRetry" to isWmsRetry?.toString()
        ).mapNotNull { (name, value) -> value?.let { Part(name, it) } }
        // Every file uses the part name "file" and reports progress under messageId; with a null
        // messageId, no progress is reported.
        return request(
            "POST",
            "/${enc(screenName)}/conversations/${enc(conversationId)}/messages",
            parts = fields + files.orEmpty().map { Part("file", file = it, progressId = messageId) },
            onProgress = onUploadProgress,
            converter = noData
        )
    }

    // Pushes chat data to the server under the app id, as its type name and its fields.
    suspend fun sendPayload(appId: String, payload: ChatPayload?): SalesIQResponse<Unit> {
        // type is the payload's runtime class name. For a null payload, both type and data are
        // JSON null.
        val body = JsonObject().apply {
            addProperty("type", payload?.javaClass?.simpleName)
            add("data", gson.toJsonTree(payload))
        }
        return request("POST", "/apps/${enc(appId)}/payloads", json = body.toString(), converter = noData)
    }

    /**
     * Each part needs a value or a file: writeMultipart sizes a part that has no value by its
     * file, and a file with a progressId counts toward that id's progress.
     */
    private class Part(val name: String, val value: String? = null, val file: File? = null, val progressId: String? = null)

    /**
     * Lists only the names whose value is null, giving for example "...must not be null for
     * /messages (POST): conversationId".
     */
    private fun <T> missing(request: String, vararg values: Pair<String, Any?>): SalesIQResponse<T> =
        SalesIQResponse.failure(
            Throwable(
                "The following variable(s) must not be null for $request: " +
                    values.filter { it.second == null }.joinToString { it.first }
            )
        )

    /**
     * URLEncoder does form encoding and turns spaces into "+". Replacing them with %20 makes them
     * valid in a path, so "a b" becomes "a%20b"; a literal plus is already %2B and is left alone.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Null params are skipped, so limit 20 with direction null gives "?limit=20"; with every param
     * null, the result is just "?".
     */
    private fun query(vararg params: Pair<String, Any?>): String =
        params.filter { it.second != null }.joinToString("&", prefix = "?") { "${it.first}=${enc(it.second.toString())}" }

    private suspend fun <T> request(
        method: String,
        path: String,
        parts: List<Part>? = null,
        json: String? = null,
        onProgress: (String, Int?) -> Unit = { _, _ -> },
        converter: (JsonElement?) -> T?
    ): SalesIQResponse<T> = withContext(Dispatchers.IO) {
        // Any exception from connecting, writing, reading or parsing becomes a failed response
        // instead of propagating.
        try {
            // The path is appended to ChatServerUrl's base, with its trailing slash trimmed; the
            // base is read again on every call.
            val connection = URL(ChatServerUrl.get() + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                // Multipart wins over JSON. With neither, no body is written, as for GET, the read
                // PUT and DELETE.
                if (parts != null) {
                    writeMultipart(connection, parts, onProgress)
                } else if (json != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(json.toByteArray()) }
                }
                read(connection, converter)
            } finally {
                // Runs even when reading fails, so the connection is always released.
                connection.disconnect()
            }
        } catch (e: Exception) {
            SalesIQResponse.failure(e)
        }
    }

    private fun <T> read(connection: HttpURLConnection, converter: (JsonElement?) -> T?): SalesIQResponse<T> {
        // Reading responseCode sends the request if it is not yet sent and blocks until the status
        // arrives.
        val status = connection.responseCode
        // Error statuses put their body on errorStream, which may be null; either way, a missing
        // body becomes an empty string.
        val text = (if (status < 400) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        // Only the last value of a repeated header is kept, and the status line's null-named entry
        // is skipped; lookups ignore case.
        connection.headerFields.forEach { (name, values) ->
            if (name != null && values.isNotEmpty()) headers[name] = values.last()
        }
        if (status in 200..299) {
            // Any 2xx reply must carry a JSON object; an empty or non-object body throws here and
            // becomes a failure through request's catch.
            val body = JsonParser.parseString(text).asJsonObject
            // A missing moreDataAvailable counts as false.
            return SalesIQResponse(
                data = converter(body.get("data")),
                isSuccess = true,
                moreDataAvailable = body.get("moreDataAvailable")?.asBoolean ?: false,
                headers = headers
            )
        }
        // The server's error is {"error": {"code": n, "message": "..."}}; any other body keeps the HTTP status.
        val error = runCatching { JsonParser.parseString(text).asJsonObject.getAsJsonObject("error") }.getOrNull()
        // A 404 with the body "not found" gives code 404 and message "not found". A body of
        // {"error":{"code":7}} gives code 7, with the whole body as the message.
        return SalesIQResponse(
            data = null,
            isSuccess = false,
            headers = headers,
            error = SalesIQResponse.Error(
                SalesIQResponse.Error.ErrorResponse(
                    SalesIQResponse.Error.ErrorResponse.Error(
                        error?.get("code")?.asInt ?: status,
                        error?.get("message")?.asString ?: text
                    )
                )
            )
        )
    }

    // Streams a multipart/form-data body; each file's share of its message's bytes is reported as a percentage.
    private fun writeMultipart(connection: HttpURLConnection, parts: List<Part>, onProgress: (String, Int?) -> Unit) {
        // A fresh random boundary for each request, so it is very unlikely to appear inside a
        // part.
        val boundary = "chat-" + UUID.randomUUID()
        // Each head holds the boundary line, the Content-Disposition (with the file name for file
        // parts), an octet-stream type for files, and the blank line that ends the part's headers.
        val heads = parts.map { part ->
            val fileName = part.file?.let { "; filename=\"${it.name}\"" }.orEmpty()
            val type = if (part.file != null) "Content-Type: application/octet-stream\r\n" else ""
            "--$boundary\r\nContent-Disposition: form-data; name=\"${part.name}\"$fileName\r\n$type\r\n".toByteArray()
        }
        val values = parts.map { it.value?.toByteArray() }
        val end = "--$boundary--\r\n".toByteArray()
        // The exact byte count for fixed-length streaming: every head, its value or file size, two
        // bytes for the CRLF after each part, and the closing boundary. A file's length must not
        // change between this count and the upload.
        val length = parts.indices.sumOf { heads[it].size + (values[it]?.size?.toLong() ?: parts[it].file!!.length()) + 2 } + end.size
        // Totals are per message id, so two 50-byte files of one message reach 100 only after both
        // have been sent.
        val totals = parts.filter { it.file != null && it.progressId != null }
            .groupBy { it.progressId!! }
            .mapValues { (_, files) -> files.sumOf { it.file!!.length() } }
        val sent = HashMap<String, Long>()
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Sets Content-Length and streams the body without buffering it all in memory.
        connection.setFixedLengthStreamingMode(length)
        connection.outputStream.use { out ->
            parts.forEachIndexed { index, part ->
                out.write(heads[index])
                values[index]?.let { out.write(it) }
                part.file?.inputStream()?.use { input ->
                    val buffer = ByteArray(8192)
                    var read = input.read(buffer)
                    while (read >= 0) {
                        out.write(buffer, 0, read)
                        part.progressId?.let { id ->
                            val before = sent[id] ?: 0L
                            sent[id] = before + read
                            val total = totals.getValue(id)
                            // Reports only when the whole percentage changes. With a total of
                            // 1000, going from 5 to 8 bytes stays at 0 and is skipped, while 5 to
                            // 15 reports 1. An empty file never enters the loop, so a zero total
                            // is never divided by.
                            if (before * 100 / total != (before + read) * 100 / total) {
                                onProgress(id, ((before + read) * 100 / total).toInt())
                            }
                        }
                        read = input.read(buffer)
                    }
                }
                // The CRLF that ends each part; it is the +2 per part in length.
                out.write("\r\n".toByteArray())
            }
            out.write(end)
        }
    }

    companion object {

        @Volatile
        private var instance: ChatApiImpl? = null

        fun getInstance(application: Application): ChatApiImpl =
            instance ?: synchronized(this) {
                instance ?: ChatApiImpl(application).also { instance = it }
            }
    }
}
