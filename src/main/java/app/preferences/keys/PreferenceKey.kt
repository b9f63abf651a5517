/*
 * Names of preferences; keyOf turns each into its snake_case storage key.
 */
package app.preferences.keys

enum class PreferenceKey {
    FeedbackValidityDuration,
    ShowFeedbackAfterSkip
}
