package settings

/** The chat settings are the preferences (settings.Preferences in other code). */
typealias SettingsDataSource = app.preferences.PreferencesDataSource
