/*
 * Small helpers that map nullable values to defaults (0, 0L, false) or to yes/no answers, so
 * callers avoid inline null checks. The not-null checks declare Kotlin contracts, so a true result
 * smart-casts the argument to non-null at the call site.
 */
package app.util

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/** Null and number checks; FileUtil, utils.ObjectUtil and utils.CommonUtil are other names for it. */
@OptIn(ExperimentalContracts::class)
object ObjectUtil {

    fun isGreaterThan(value: Long, other: Int): Boolean = value > other

    /**
     * Trims the text first, then gives 0 for null or non-numeric text, so " 42 " gives 42 and "4x"
     * gives 0.
     */
    fun toInteger(value: String?): Int = value?.trim()?.toIntOrNull() ?: 0

    fun isNull(value: Any?): Boolean = value == null

    fun isNotNull(value: Any?): Boolean {
        contract { returns(true) implies (value != null) }
        return value != null
    }

    fun isNotEmpty(value: String?): Boolean {
        contract { returns(true) implies (value != null) }
        return !value.isNullOrEmpty()
    }

    /** Not null, and not empty when it is a text. */
    fun isNotEmpty(value: Any?): Boolean {
        contract { returns(true) implies (value != null) }
        // Values that are not text, collections included, count as not empty whenever they are not
        // null.
        return if (value is CharSequence) value.isNotEmpty() else value != null
    }

    fun isNotNullOrEmpty(value: String?): Boolean {
        contract { returns(true) implies (value != null) }
        return !value.isNullOrEmpty()
    }

    fun isNotNullAndNotEmpty(value: String?): Boolean {
        contract { returns(true) implies (value != null) }
        return !value.isNullOrEmpty()
    }

    fun isTrue(value: Boolean?): Boolean = value == true

    fun orFalse(value: Boolean?): Boolean = value ?: false

    fun getInt(value: Int?): Int = value ?: 0

    fun orZero(value: Int?): Int = value ?: 0

    fun getLong(value: Long?): Long = value ?: 0L

    fun toLongOrNull(value: String?): Long? = value?.trim()?.toLongOrNull()

    /** A name without the HTML markup it may carry, trimmed. */
    fun sanitize(value: String): String = value.replace(Regex("<[^>]*>"), "").trim()

    fun orZero(value: Long?): Long = value ?: 0L

    /**
     * Unparseable text gives 0 instead of throwing, so "12a" gives 0.
     */
    fun parseLong(value: String): Long = value.trim().toLongOrNull() ?: 0L
}

typealias FileUtil = ObjectUtil
