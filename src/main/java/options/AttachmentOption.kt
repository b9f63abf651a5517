package options

/** One choice of the attach dialog (screenshot, media or file); [icon] is a drawable id. */
class AttachmentOption(val label: String, val icon: Int)
