package com.zoho.livechat.android.utils

import kotlinx.coroutines.Job
import java.util.concurrent.ConcurrentHashMap

object LiveChatPrefs {
    /** Running uploads by "chatId_messageId", so that they can be cancelled. */
    val uploadJobs: MutableMap<String, Job> = ConcurrentHashMap()
}
