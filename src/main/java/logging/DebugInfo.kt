package logging

/** An event written to the chat's debug log. */
sealed class DebugInfo {

    data class Details(val values: Map<String, String?>) : DebugInfo()
}
