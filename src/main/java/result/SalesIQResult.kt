package result

/** The name the chat screen gives [Result]. */
interface SalesIQResult<out T> {

    /** A failure known only by its message ([Result.Error] is one). */
    open class Error(message: String) : Throwable(message)
}
