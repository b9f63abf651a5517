package com.zoho.salesiqembed.android.tracking

import session.ChatServer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/** The state of bot triggers' actions, kept on the server (PUT /{screenName}/bots/{botId}/actions). */
object UTSUtil {

    enum class ActionState {
        Delayed
    }

    // Each bot's custom actions, as the server last answered them.
    private val customActions = ConcurrentHashMap<String, List<String>>()

    fun getCustomActions(botId: String): List<String> = customActions[botId].orEmpty()

    /** Sends the bot's actions with their new state on a background thread. */
    fun updateBotTriggeredActionsList(botId: String, state: ActionState, actions: List<String>) {
        thread(name = "bot-trigger") {
            val reply = ChatServer.call("PUT", ChatServer.json("state" to state.name, "actions" to actions), "bots", botId, "actions")
            val answered = reply.data?.takeIf { reply.isSuccess && it.isJsonObject }?.asJsonObject?.getAsJsonArray("actions")
            if (answered != null) customActions[botId] = answered.map { it.asString }
        }
    }
}
