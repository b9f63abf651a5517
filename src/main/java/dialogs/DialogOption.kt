package dialogs

/**
 * One entry of the "more options" dialog: [id] is R.id.end_chat, R.id.feedback or
 * R.id.chat_transcript, [icon] a drawable id.
 */
class DialogOption(val id: Int, val label: String, val icon: Int)
