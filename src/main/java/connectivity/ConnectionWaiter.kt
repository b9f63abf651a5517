package connectivity

import connection.ConnectionManager
import connection.ConnectionManager.ConnectionState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import session.ChatSession

/** Waits for the chat connection, opening it when it is not. */
object ConnectionWaiter {

    private const val TIMEOUT_MILLIS = 15_000L

    /** True once connected; false when the connection fails or does not come up in time. */
    suspend fun waitForConnection(): Boolean {
        if (ConnectionManager.getConnectionState() != ConnectionState.CONNECTED) {
            ChatSession.connect()
        }
        return withTimeoutOrNull(TIMEOUT_MILLIS) {
            ConnectionManager.state.first { it != ConnectionState.CONNECTING }
        } == ConnectionState.CONNECTED
    }
}
