package configs

/** The form question being answered; its field name says where the answer goes (e.g. "visitor_name"). */
data class FormData(val question: Question) {
    data class Question(val meta: Meta)
    data class Meta(val fieldName: String?)
}
