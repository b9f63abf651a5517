package enums

/** What a message's local extras describe. */
enum class ExtrasType {
    Attachment
}
