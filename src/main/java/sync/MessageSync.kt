package sync

object MessageSync {

    /** Which part of a chat's transcript a sync fetches; Reconnection syncs like Bottom. */
    enum class SyncType {
        Reconnection,
        Bottom,
        Top,
        LoadMore,
        ScrollToMessage
    }
}

/** Other names the code gives [MessageSync.SyncType]. */
object SyncMessages {
    typealias Direction = MessageSync.SyncType
}

object SyncTime {
    typealias Type = MessageSync.SyncType
}
