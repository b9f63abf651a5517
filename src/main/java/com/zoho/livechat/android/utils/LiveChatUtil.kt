package com.zoho.livechat.android.utils

import android.content.Context
import android.util.Log
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object LiveChatUtil {

    private const val TAG = "LiveChat"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    /** The stored chat, read through the conversations store the app has opened (null before that). */
    fun getChat(chatId: String): SalesIQChat? = ConversationsLocalDataSource.openedInstance()?.getChat(chatId)

    /** "Today", "Yesterday" (as R.string.today / yesterday) or the date of a time in milliseconds. */
    fun getDateDifference(context: Context, time: Long): String {
        val day = Calendar.getInstance().apply {
            timeInMillis = time
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val yesterday = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        return when (day.timeInMillis) {
            today.timeInMillis -> context.getString(R.string.today)
            yesterday.timeInMillis -> context.getString(R.string.yesterday)
            else -> SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(time))
        }
    }
}
