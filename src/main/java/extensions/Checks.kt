/*
 * Null and emptiness checks on any receiver. Their contracts let the compiler smart-cast the
 * receiver to non-null after the matching result.
 */
package extensions

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

@OptIn(ExperimentalContracts::class)
fun Any?.isNotNull(): Boolean {
    contract { returns(true) implies (this@isNotNull != null) }
    return this != null
}

@OptIn(ExperimentalContracts::class)
fun Any?.isNull(): Boolean {
    // Only a false result proves the receiver non-null. A true result tells the compiler nothing.
    contract { returns(false) implies (this@isNull != null) }
    return this == null
}

/** Not null; said of a chat, a draft or a timer. */
fun Any?.isValid(): Boolean = this != null

@OptIn(ExperimentalContracts::class)
fun CharSequence?.isNotNullAndNotEmpty(): Boolean {
    contract { returns(true) implies (this@isNotNullAndNotEmpty != null) }
    return !isNullOrEmpty()
}

fun Int?.orZero(): Int = this ?: 0
