package app.preferences.mapping

import app.preferences.keys.PreferenceKey

/** The SharedPreferences key of a preference, e.g. "feedback_validity_duration". */
fun keyOf(key: PreferenceKey): String = key.name.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()
