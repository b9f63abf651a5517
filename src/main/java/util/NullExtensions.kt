/*
 * Null and empty checks callable as extensions on nullable values.
 */
package util

fun Any?.isNotNull(): Boolean = this != null

fun Any?.isNull(): Boolean = this == null

fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()
