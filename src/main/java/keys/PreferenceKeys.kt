package keys

import app.preferences.keys.PreferenceKey
import app.preferences.mapping.keyOf

/** Other name of app.preferences.mapping.keyOf. */
fun preferenceKeyOf(key: PreferenceKey): String = keyOf(key)
