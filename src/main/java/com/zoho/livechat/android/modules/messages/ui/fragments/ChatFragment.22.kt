package com.zoho.livechat.android.modules.messages.ui.fragments

import al.ChatActionHandler
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import fl.BaseFragment
import gk.SyncMessagesTranscript
import gl.ChatEventListener
import gl.ChatInteractionListener
import gl.ChatListener
import gl.ChatOptionsListener
import gl.MessageActionListener
import gl.MessageListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jl.hide
import jl.isNotNull
import jl.isNotNullAndEmpty
import jl.orDefault
import yg.DraftUpdateTask

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessageListener, ChatListener, View.OnTouchListener,
    MessageActionListener,
    ChatEventListener,
    ChatOptionsListener, ChatInteractionListener {
    private lateinit var chatListener: ChatActionHandler
    private var isChatClosed = false
    private lateinit var permissionLauncher: h.c_2<String>
    private lateinit var layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    internal class MessageScrollData(val message: Message, val position: Int)
    /**
     * Keeps at most the 3 most recent entries. A push onto a full history drops the oldest, and
     * pop returns the newest, or null when empty.
     */
    internal class MessageScrollHistory {
        val items: MutableList<MessageScrollData> by lazy { ArrayList() }
        val maxSize: Int
            get() = 3
        fun push(messageScrollData: MessageScrollData) {
            if (items.size >= maxSize) {
                items.removeAt(0)
            }
            items.add(messageScrollData)
        }

        fun pop(): MessageScrollData? {
            return if (items.isNotEmpty()) {
                items.removeAt(items.size - 1)
            } else null
        }

        fun clear() {
            items.clear()
        }
    }

    private inner class MessageScrollListener : RecyclerView.OnScrollListener() {
        private var firstVisibleItem = 0

        private var totalItemCount = 0

        private var lastVisibleItem = 0
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val firstVisibleItemPosition = getFirstVisiblePosition()
            // Position 0 counts as the bottom of the list, so reaching it discards any saved
            // scroll history.
            if (firstVisibleItemPosition == 0) {
                scrollHistory.clear()
                if (isTyping) {
                    if (recyclerView.childCount > 0) {
                        val firstChildView = recyclerView.getChildAt(0)
                        val firstChildHeight = firstChildView.height
                        val recyclerViewHeight = recyclerView.height
                        // While typing, if the first child is taller than the list, scroll by the
                        // overflow. For example, a 1200 px child in a 900 px list scrolls by 300.
                        // isTyping is then cleared, so this happens once.
                        if (firstChildHeight > recyclerViewHeight) {
                            val diff = firstChildHeight - recyclerViewHeight
                            recyclerView.scrollBy(0, diff)
                        }
                    }
                    isTyping = false
                }
            }
            // The first scroll after the menu opened with scrolling enabled detaches the keyboard
            // layout listener and resets both flags.
            if (menuOpen && scrollingEnabled) {
                chatViewHolder.getMessageEditText().viewTreeObserver.removeOnGlobalLayoutListener(keyboardLayoutListener)
                scrollingEnabled = false
                menuOpen = false
            }
            if (scrollTarget != null) {
                val firstPos =
                    layoutManager?.l2().takeIf { it != RecyclerView.NO_POSITION } ?: layoutManager?.n2()
                        .takeIf { it != RecyclerView.NO_POSITION }.orDefault()
                LiveChatUtil.log("$scrollTarget ${layoutManager?.l2()} ${layoutManager?.g2()} ${layoutManager?.n2()} ${layoutManager?.k2()} final: $firstPos $firstVisibleItemPosition")
                val range =
                    layoutManager?.k2()?.toInt().orDefault()..layoutManager?.n2()?.toInt().orDefault()
                // The pending target counts as reached once it lies in k2()..n2() or equals
                // firstPos. The input bar is then hidden and the target is dropped.
                if (scrollTarget != null && range.contains(scrollTarget!!)) {
                    inputBar.hide()
                    scrollTarget = null
                } else if (scrollTarget == firstPos) {
                    inputBar.hide()
                    scrollTarget = null
                }
            }
            // An empty adapter or a first visible position of 0 or below, including NO_POSITION
            // (-1), counts as being at the bottom.
            if (chatAdapter?.itemCount == 0 || (firstVisibleItemPosition).orDefault() <= 0) {
                atBottom = true
                chatViewHolder.getScrollToBottomButton().m()
            } else if (layoutPending) {
                atBottom = false
                chatViewHolder.getScrollToBottomButton().t()
            }
            if (chatViewModel.isMessagesReceivedAfterFirstApi == true) {
                firstVisibleItem = layoutManager?.l0().orDefault()
                totalItemCount = layoutManager?.W().orDefault()
                lastVisibleItem = layoutManager?.n2().orDefault()
                val messagesList = chatViewModel.messagesStateFlow.value
                // lastOrNull of a descending sort picks the message with the smallest serverTime.
                // Its time is where the top sync starts.
                val message = messagesList?.sortedWith(compareByDescending { it.serverTime })?.lastOrNull()
                // Requests older messages once the list is scrolled to its top end
                val shouldSync = !chatViewModel.messagesSyncDataStateFlow.value.isAllMessagesReceivedFromTop && ((chat?.visitorid.isNotNullAndEmpty() || chat?.status == 7) && ((lastVisibleItem == firstVisibleItem - 1) || (lastVisibleItem == firstVisibleItem - 10)) && (message?.serverTime.isNotNull() && ((message?.sequenceId ?: -1) == -1L || (message?.sequenceId ?: -1) > 1) || !keyboardVisible))
                if (shouldSync) {
                    chatViewModel.syncMessagesTranscript(
                        chat?.convID,
                        chat?.visitorid,
                        chat!!.chid!!,
                        chat?.rchatid,
                        fromTime = message?.serverTime,
                        isProactiveChat = chat?.status == 7,
                        showLoader = !keyboardVisible,
                        direction = SyncMessagesTranscript.Direction.Top
                    )
                    // After one top sync, later syncs run without a loader, and the
                    // !keyboardVisible branch no longer satisfies the condition alone.
                    keyboardVisible = true
                }
            }
        }
    }

    private inner class MainThreadHandler : Handler(Looper.getMainLooper()) {
        /**
         * Every message, whatever its content, triggers a refresh on the main thread.
         */
        override fun handleMessage(msg: android.os.Message) {
            refreshMessages()
        }
    }

    private inner class DraftSaveHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            // Polls every 3 s for the whole lifetime of the handler, even while there is no chat
            // yet.
            if (chat == null) {
                sendEmptyMessageDelayed(0, 3000L)
            } else {
                val text = chatViewHolder.getMessageEditText().text.toString().trim()
                // Skips saving while a message is being edited, or when the text matches draftText
                // ignoring case, or matches the stored draft.
                if (!draftText.equals(text, ignoreCase = true) && chatViewModel.currentEditMessage.value == null) {
                    if (text != chat?.draft?.trim()) {
                        DraftUpdateTask(
                            chat?.visitorid,
                            text,
                            LiveChatUtil.getSID(),
                            chat?.chid
                        ).execute()
                        lastSearch = text
                    }
                }
                sendEmptyMessageDelayed(0, 3000L)
            }
        }

    }

    private inner class ElapsedTimerHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            // Ticks every 100 ms. scrollPosition counts ticks, and sessionTimeout is the tick
            // limit.
            if (scrollPosition <= sessionTimeout && sending) {
                // UTC keeps the local offset out of the elapsed duration. For example, 65230 ms is
                // shown as "1:05.230".
                val tz = TimeZone.getTimeZone("UTC")
                val df = SimpleDateFormat("m:ss.SS", Locale.getDefault())
                df.timeZone = tz
                val currentTimestamp = System.currentTimeMillis() - lastScrollTime
                val time = df.format(Date(currentTimestamp))
                chatViewHolder.getRecordingTimerView().text = time
                scrollPosition += 1
                timeoutHandler?.sendEmptyMessageDelayed(0, 100L)
            }
            // At the limit, a synthetic ACTION_UP is sent to the record button, as if the user
            // released it.
            if (scrollPosition >= sessionTimeout) {
                try {
                    val event = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis() + 100,
                        MotionEvent.ACTION_UP,
                        0f,
                        0f,
                        0
                    )
                    chatViewHolder.getAudioRecordButton().dispatchTouchEvent(event)
                }catch (e: Exception){
                    LiveChatUtil.log(e)
                }
            }
        }

    }

    companion object {

    }
}
