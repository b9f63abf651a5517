package usecases

import sync.MessageSync

object SyncMessagesTranscriptUseCase {

    /** The [MessageSync.SyncType] values under this name. */
    object SyncType {
        val LoadMore = MessageSync.SyncType.LoadMore
    }
}
