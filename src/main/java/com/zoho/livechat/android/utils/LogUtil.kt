package com.zoho.livechat.android.utils

import com.zoho.livechat.android.ZohoLiveChat
import java.io.File

/** The chat's log file (in the app's files, "logs"), written by LiveChatUtil.log. */
object LogUtil {

    private const val MAX_LENGTH = 1024 * 1024L

    private fun directory(): File? =
        ZohoLiveChat.getApplicationManager()?.applicationContext?.filesDir?.let { File(it, "logs") }

    /** Adds a line to the log; a log past 1 MB is started again. */
    @Synchronized
    fun append(line: String) {
        val directory = directory() ?: return
        runCatching {
            directory.mkdirs()
            val file = File(directory, "chat.log")
            if (file.length() > MAX_LENGTH) file.delete()
            file.appendText("${System.currentTimeMillis()} $line\n")
        }
    }

    /** Paths of the log files there are. */
    fun getLogFiles(): ArrayList<String> =
        directory()?.listFiles()?.filter { it.isFile }?.mapTo(ArrayList()) { it.absolutePath } ?: ArrayList()
}
