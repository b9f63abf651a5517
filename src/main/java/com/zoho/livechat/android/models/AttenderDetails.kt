package com.zoho.livechat.android.models

/** The operator or bot attending a chat, as the "connected to" banner shows it. */
data class AttenderDetails(
    val name: String?,
    val image: String?
)
