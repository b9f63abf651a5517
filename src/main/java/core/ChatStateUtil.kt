/*
 * Reports whether the chat connection is up, and hands out the chat session's preferences.
 */
package core

import android.content.SharedPreferences
import connection.ConnectionManager
import session.ChatSession

object ChatStateUtil {

    fun isConnected(): Boolean = ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED

    fun getPreferences(): SharedPreferences? = ChatSession.getPreferences()
}
