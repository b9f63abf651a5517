package sync

import session.ChatServer

/**
 * Fetches the app's chat config, its settings and departments (GET /apps/{appId}/config), and keeps
 * it as JSON in the chat preferences under chat_config.
 */
class ChatConfigSyncThread(private val appId: String?) : Thread("chat-config-sync") {

    override fun run() {
        if (appId == null) return
        val reply = ChatServer.request("GET", "/apps/${ChatServer.enc(appId)}/config")
        if (reply.isSuccess && reply.data != null) {
            ChatServer.preferences()?.edit()?.putString(CONFIG_KEY, reply.data.toString())?.apply()
        }
    }

    companion object {
        const val CONFIG_KEY = "chat_config"
    }
}
