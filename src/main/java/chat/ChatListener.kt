package chat

/** A listener of the chat; nothing is called through it. */
interface ChatListener
