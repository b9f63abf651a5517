package time

import app.time.TimeProvider

/** The time to stamp a message with; no server offset is known, so the device clock. */
fun currentServerTime(): Long = TimeProvider.currentTime()
