package app.util

/** The device clock; app.time.TimeProvider is the shared one. */
open class Clock {
    fun currentTime(): Long = System.currentTimeMillis()
}
