package locks

import kotlinx.coroutines.sync.Mutex

/** Locks around read-then-write updates of stored messages. */
enum class MessageLocks {
    Shared;

    private val mutex = Mutex()

    fun getMutex(): Mutex = mutex
}
