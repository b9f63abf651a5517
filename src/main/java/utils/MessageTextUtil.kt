package utils

import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A run of a message's text: "link" for a web address, "text" otherwise. */
data class TextSegment(val type: String, val text: String)

private val linkPattern = Regex("""https?://\S+|www\.\S+""")

fun extractTextSegments(text: String): List<TextSegment> {
    val segments = mutableListOf<TextSegment>()
    var start = 0
    linkPattern.findAll(text).forEach { link ->
        if (link.range.first > start) segments.add(TextSegment("text", text.substring(start, link.range.first)))
        segments.add(TextSegment("link", link.value))
        start = link.range.last + 1
    }
    if (start < text.length) segments.add(TextSegment("text", text.substring(start)))
    return segments
}

/** The initials of a sender's name (at most two letters), or null without a name. */
fun formatSenderName(name: String?): String? =
    name?.split(' ')?.filter { it.isNotBlank() }?.take(2)?.joinToString("") { it.first().uppercase() }
        ?.ifEmpty { null }

/** The time of day of a time in milliseconds, e.g. "09:41 AM". */
fun formatTime(time: Long): String = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(time))

/** Trims the content and gives every line break as '\n'. */
fun normalizeContent(content: String): String = content.replace("\r\n", "\n").replace('\r', '\n').trim()

fun <T> Gson.fromJsonSafe(json: String?, type: Class<T>): T? =
    try {
        json?.let { fromJson(it, type) }
    } catch (e: JsonParseException) {
        null
    }

/** True while a feedback card has no rating yet. */
fun checkRating(rating: String?): Boolean = rating.isNullOrBlank()

fun isNotNullOrEmpty(list: List<String>?): Boolean = !list.isNullOrEmpty()

typealias CommonUtil = app.util.ObjectUtil

typealias ObjectUtil = app.util.ObjectUtil
