/*
 * Turns a byte count into a short size label, dividing by 1024 until the value is below 1024 or
 * the unit reaches TB.
 */
package common

import java.util.Locale

object FileSizeUtil {

    /** A size for people to read: "512 B", "1.5 KB", "10 MB". */
    fun formatFileSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var size = bytes / 1024.0
        var unit = 0
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        // Whole values drop the decimal: 2048 bytes gives "2 KB" and 1536 gives "1.5 KB",
        // formatted in the default locale.
        val text = if (size % 1.0 == 0.0) size.toLong().toString() else String.format(Locale.getDefault(), "%.1f", size)
        return "$text ${units[unit]}"
    }
}
