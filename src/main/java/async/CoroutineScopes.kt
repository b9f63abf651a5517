/*
 * Gives callers the application-wide background coroutine scope from AppCoroutineScopes.
 */
package async

import kotlinx.coroutines.CoroutineScope
import scopes.AppCoroutineScopes

/** Other name of [AppCoroutineScopes]. */
object CoroutineScopes {

    fun getBackgroundScope(): CoroutineScope = AppCoroutineScopes.backgroundScope
}
