package scopes

import coroutines.CoroutineProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

object AppCoroutineScopes {

    /** Work that must outlive the screen that starts it; one failure does not cancel the rest. */
    val backgroundScope: CoroutineScope = CoroutineScope(SupervisorJob() + CoroutineProvider.dispatcher())
}
