package coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object CoroutineProvider {
    /** Where storage and network work runs. */
    fun dispatcher(): CoroutineDispatcher = Dispatchers.IO
}
