package errors

/** Why a chat-server request could not be made or failed. */
sealed class RequestFailure(val message: String) {

    class MissingSession(message: String) : RequestFailure(message)

    class MissingParameters(message: String) : RequestFailure(message)

    class Throwables(val throwable: Throwable) : RequestFailure(throwable.message ?: throwable.toString())
}
