package com.zoho.salesiqembed

import android.app.Activity
import com.zoho.livechat.android.models.SalesIQChat
import java.lang.ref.WeakReference

/** SDK entry point for the embed: the host's chat title and listener, and the activity a call came from. */
object ZohoSalesIQ {

    /** What the host app is told: chat events (e.g. "CHATVIEW_CLOSE") and the count of unread messages. */
    interface Listener {
        fun onChatEvent(event: String, chat: SalesIQChat?)

        fun onBadgeChange(count: Int)
    }

    @Volatile
    private var listener: Listener? = null

    /** Registered by the host app. */
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun getListener(): Listener? = listener

    object Chat {
        @Volatile
        private var title: String? = null

        /** The chat title the host set; null or empty keeps the default title. */
        fun getTitle(): String? = title

        fun setTitle(title: String?) {
            this.title = title
        }
    }

    /** The activity an action was started from, held weakly so that it is not kept alive. */
    class ActivityInfo private constructor(activity: Activity?) {
        private val reference = WeakReference(activity)

        val activity: Activity?
            get() = reference.get()

        companion object {
            fun of(activity: Activity?): ActivityInfo = ActivityInfo(activity)
        }
    }
}
