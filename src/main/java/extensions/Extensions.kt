package extensions

import utils.formatTime

fun Int.isGreaterThan(other: Int): Boolean = this > other

/** The time of day of this time in milliseconds; null for a time not set (below 0). */
fun Long.toFormattedTime(): String? = if (this >= 0) formatTime(this) else null

fun String.toLongOrZero(): Long = toLongOrNull() ?: 0L
