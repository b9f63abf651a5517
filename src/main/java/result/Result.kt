package result

/**
 * The outcome of a repository or data-source call: the data on success, the cause on failure.
 * SalesIQResult, DataResult and Resource are other names for this class.
 */
class Result<out T>(val data: T?, val error: Throwable? = null) : SalesIQResult<T> {

    @get:JvmName("getIsSuccess")
    val isSuccess: Boolean
        get() = error == null

    /** The function forms some callers use for [isSuccess] and [data]. */
    fun isSuccess(): Boolean = isSuccess

    @Suppress("UNCHECKED_CAST")
    fun data(): T = data as T

    @Suppress("UNCHECKED_CAST")
    fun <R> map(transform: (T) -> R): Result<R> =
        if (error == null) Result(transform(data as T)) else Result(null, error)

    fun <R> withData(data: R): Result<R> = Result(data, error)

    /** A failure known only by its message. */
    class Error(message: String) : SalesIQResult.Error(message)

    companion object {
        fun <T> success(data: T): Result<T> = Result(data)

        fun <T> failure(error: Throwable): Result<T> = Result(null, error)

        fun <T> fromThrowable(error: Throwable): Result<T> = failure(error)
    }
}

typealias Resource<T> = Result<T>

fun <T> kotlin.Result<T>.toResult(): Result<T> = fold({ Result.success(it) }, { Result.failure(it) })
