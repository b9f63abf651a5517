package com.zoho.livechat.android.modules.messages.domain.entities

/** How far a chat's transcript has been synced from the server. */
data class MessageSyncData(
    val isBottomSyncCompleted: Boolean,
    val isTopSyncCompleted: Boolean
) {
    val isAllMessagesReceivedFromTop: Boolean
        get() = isTopSyncCompleted

    val hasMoreDataAvailableAtBottom: Boolean
        get() = !isBottomSyncCompleted
}
