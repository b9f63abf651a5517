package com.zoho.livechat.android.modules.messages.ui.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import holders.ChatViewHolder
import listeners.MessageActionCallback

/**
 * Ends the reply bar's opening animation: the replied message's image is shown, and a list that
 * was at the newest message stays there.
 */
class InputHeightAnimatorListener(
    private val layout: View,
    private val firstVisiblePosition: Int,
    private val fragment: MessageActionCallback,
    private val message: Message?,
    private val holder: ChatViewHolder
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        fragment.onReplyBarOpened(message, holder)
        // Posted so the scroll runs after the bar's final height is laid out.
        if (firstVisiblePosition == 0) {
            layout.post { holder.chatRecyclerView.scrollToPosition(0) }
        }
    }
}
