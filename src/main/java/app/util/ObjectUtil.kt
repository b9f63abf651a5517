package app.util

/** Null and number checks; FileUtil, utils.ObjectUtil and utils.CommonUtil are other names for it. */
object ObjectUtil {

    fun isGreaterThan(value: Long, other: Int): Boolean = value > other

    fun toInteger(value: String?): Int = value?.trim()?.toIntOrNull() ?: 0

    fun isNull(value: Any?): Boolean = value == null

    fun isNotNull(value: Any?): Boolean = value != null

    fun isNotEmpty(value: String?): Boolean = !value.isNullOrEmpty()

    fun isNotNullOrEmpty(value: String?): Boolean = !value.isNullOrEmpty()

    fun orZero(value: Long?): Long = value ?: 0L

    fun parseLong(value: String): Long = value.trim().toLongOrNull() ?: 0L
}

typealias FileUtil = ObjectUtil
