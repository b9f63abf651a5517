package com.zoho.livechat.android.models

/** A department a chat can be routed to; isAvailable is true while one of its operators is online. */
data class Department(
    val id: String?,
    val name: String?,
    val isAvailable: Boolean
)
