package swipe

import androidx.recyclerview.widget.ItemTouchHelper

/** Attaches swipe-to-reply to the message list. */
class SwipeItemTouchHelper(callback: SwipeReplyCallback) : ItemTouchHelper(callback)
