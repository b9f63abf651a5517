package swipe

import adapters.ChatAdapter
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/**
 * Swipe-to-reply: a message row swiped in [swipeDirs] reports its message and springs back
 * instead of being removed. Placeholder and typing rows do not swipe.
 */
class SwipeReplyCallback(
    dragDirs: Int,
    swipeDirs: Int,
    private val onSwipe: (Message) -> Unit
) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val message = (viewHolder as? ChatAdapter.MessageHolder)?.message
        return if (message == null || message.isTyping == true) 0 else super.getSwipeDirs(recyclerView, viewHolder)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val message = (viewHolder as? ChatAdapter.MessageHolder)?.message
        // Rebinding the row brings it back into place.
        viewHolder.bindingAdapter?.notifyItemChanged(viewHolder.bindingAdapterPosition)
        if (message != null) onSwipe(message)
    }
}
