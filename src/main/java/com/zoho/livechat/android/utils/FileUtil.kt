package com.zoho.livechat.android.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File
import java.io.InputStream

/** Files of the chat: picked files copied into the cache, camera photos and voice notes. */
object FileUtil {

    private fun context(): Context =
        checkNotNull(ZohoLiveChat.getApplicationManager()?.applicationContext) { "The app has not started" }

    /** The name the uri's provider gives, else its last path segment; "" when there is none. */
    fun getFileNameFromUri(uri: Uri?): String {
        uri ?: return ""
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            runCatching {
                context().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0)
                }
            }
        }
        return uri.lastPathSegment?.substringAfterLast('/').orEmpty()
    }

    /** A name unique to [time]: "report.pdf" becomes "report_<time>.pdf". */
    fun getFileName(name: String?, time: Long): String {
        val fileName = name.orEmpty()
        val dot = fileName.lastIndexOf('.')
        return if (dot > 0) "${fileName.substring(0, dot)}_$time${fileName.substring(dot)}" else "${fileName}_$time"
    }

    /** Copies [stream] into the cache directory as [name] and closes it; null when there is nothing to copy or it fails. */
    fun writeFileToCacheDirectory(stream: InputStream?, name: String): File? {
        stream ?: return null
        return runCatching {
            val file = File(context().cacheDir, name)
            stream.use { input -> file.outputStream().use { input.copyTo(it) } }
            file
        }.getOrNull()
    }

    /** An image's size; null when it is not known (a side of 0 or below, as an undecodable image gives). */
    fun getDimensions(width: Int, height: Int): Message.Attachment.Dimension? =
        if (width > 0 && height > 0) Message.Attachment.Dimension(width, height) else null

    /** Copies a camera photo into the app's pictures directory under [name]. */
    fun putImageInSdcard(file: File, name: String): File {
        val directory = context().getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(context().filesDir, "images")
        directory.mkdirs()
        val target = File(directory, name)
        if (target.absolutePath != file.absolutePath) file.copyTo(target, overwrite = true)
        return target
    }

    /** Renames [file] within its directory. */
    fun rename(file: File, newName: String): Boolean = file.renameTo(File(file.parentFile, newName))

    /** A file in the app's images directory, where the camera writes its photo. */
    fun getFileFromDisk(name: String): File {
        val directory = File(context().filesDir, "images")
        directory.mkdirs()
        return File(directory, name)
    }

    val fileCache = FileCache()

    class FileCache {
        /** The directory voice notes are recorded into. */
        fun getDirectory(): File = File(context().cacheDir, "voice_notes").apply { mkdirs() }
    }
}
