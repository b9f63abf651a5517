package common

import session.ChatSession

/** The current time in milliseconds on the chat server's clock (the offset the session learnt). */
object ServerTime {

    fun currentTime(): Long = ChatSession.getServerTime()

    fun getCurrentTime(): Long = currentTime()
}
