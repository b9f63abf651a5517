package com.zoho.livechat.android.modules.messages.domain.entities

/** Upload progress of one message, in percent. */
data class MessageProgress(
    val messageId: String,
    val progress: Int
)
