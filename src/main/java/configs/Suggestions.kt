package configs

/** The replies offered to the visitor under a form question. */
data class Suggestions(val items: List<Suggestion>) {
    /** One offered reply; type says what it stands for, e.g. "department". */
    data class Suggestion(val type: String?, val text: String?)
}
