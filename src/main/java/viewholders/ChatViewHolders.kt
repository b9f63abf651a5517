package viewholders

// Holders the chat screen keeps a field for; none of their members is used yet.

class ChatInputViewHolder
class ChatFooterViewHolder
class ChatHeaderViewHolder
