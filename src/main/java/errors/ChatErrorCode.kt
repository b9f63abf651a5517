package errors

/** Error codes of the chat server the screen acts on (the codes are those of ServerErrors.kt). */
enum class ChatErrorCode(val code: Int) {
    INVALID_CONVERSATION_ID(ConversationInvalidError.code)
}

typealias ErrorCode = ChatErrorCode
