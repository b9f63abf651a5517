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

typealias SyncMessages = MessageSync

typealias SyncTime = MessageSync
