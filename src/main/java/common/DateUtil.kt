package common

import extensions.toFormattedTime

object DateUtil {

    /** The time of day of a message time, e.g. "09:41 AM"; null for a time not set (below 0). */
    fun getFormattedTime(time: Long): String? = time.toFormattedTime()
}
