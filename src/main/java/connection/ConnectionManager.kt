package connection

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The state of the chat connection, which session.ChatSession opens and keeps. */
object ConnectionManager {

    enum class ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /** The states under the other name some callers use. */
    object ConnectionStatus {
        val CONNECTED = ConnectionState.CONNECTED
    }

    private val mutableState = MutableStateFlow(ConnectionState.DISCONNECTED)

    val state: StateFlow<ConnectionState> = mutableState.asStateFlow()

    fun getConnectionState(): ConnectionState = mutableState.value

    fun getConnectionStatus(): ConnectionState = mutableState.value

    internal fun setState(state: ConnectionState) {
        mutableState.value = state
    }
}
