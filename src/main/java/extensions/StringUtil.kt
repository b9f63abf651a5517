package extensions

import utils.formatSenderName

object StringUtil {

    /** The initials of a name (at most two letters), or null without a name. */
    fun getInitials(name: String?): String? = formatSenderName(name)
}
