package app.messages

import coroutines.CoroutineProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

// The repository's data-source fields, by the names other code gives their types.

typealias CommLocalDatasourceImpl = com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource

typealias CommSyncDatasourceImpl = app.api.ChatApiImpl

/** The repository's chat-settings scope, where its background work (WMS checks, progress) runs. */
class ChatSettingsDataSourceImpl : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + CoroutineProvider.dispatcher()
}
