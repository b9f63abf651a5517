package errors

// Error codes the chat server answers with (SalesIQResponse.Error.code).

/** A message the request names is not on the server, or is there already: sync the messages. */
object MessagesOutOfSyncError {
    const val code: Int = 1001
}

/** The conversation is closed. */
object ConversationUnavailableError {
    const val code: Int = 1002
}

/** The server has no such conversation. */
object ConversationInvalidError {
    const val code: Int = 1003
}
