package conversations

import android.app.Application
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import result.Result
import sync.MessageSync.SyncType

/** Conversations as the app sees them. */
class ConversationsRepository private constructor(application: Application) {

    private val localDataSource = ConversationsLocalDataSource.getInstance(application)

    /**
     * Makes the conversation sync again from scratch: its stored sync times are cleared, so the
     * next message sync fetches its transcript anew.
     */
    fun syncConversation(chatId: String?, conversationId: String?): Result<Unit> {
        chatId ?: return Result.failure(Result.Error("chatId must not be null to sync conversation $conversationId"))
        SyncType.entries.forEach { localDataSource.updateSyncTime(chatId, it, null) }
        return Result.success(Unit)
    }

    companion object {
        @Volatile
        private var instance: ConversationsRepository? = null

        fun getInstance(application: Application): ConversationsRepository =
            instance ?: synchronized(this) { instance ?: ConversationsRepository(application).also { instance = it } }
    }
}
