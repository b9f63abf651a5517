package checks

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/** Not null, and not empty when it is a text, a collection, a map or an array. */
@OptIn(ExperimentalContracts::class)
fun isNotNullOrEmpty(value: Any?): Boolean {
    contract { returns(true) implies (value != null) }
    return when (value) {
        null -> false
        is CharSequence -> value.isNotEmpty()
        is Collection<*> -> value.isNotEmpty()
        is Map<*, *> -> value.isNotEmpty()
        is Array<*> -> value.isNotEmpty()
        else -> true
    }
}
