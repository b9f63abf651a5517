package sync

object TranscriptSync {

    /** The [MessageSync.SyncType] values under this name. */
    object ScrollType {
        val ScrollToMessage = MessageSync.SyncType.ScrollToMessage
        val Bottom = MessageSync.SyncType.Bottom
    }
}

object SyncMessagesTranscript {

    /** The [MessageSync.SyncType] values under this name. */
    object Direction {
        val Top = MessageSync.SyncType.Top
    }
}
