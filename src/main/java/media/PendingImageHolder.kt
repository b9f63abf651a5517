package media

import java.io.File

/** A camera picture taken while the chat screen was away, handed to the screen when it returns. */
object PendingImageHolder {
    @Volatile
    var isPending: Boolean = false

    @Volatile
    var imageFile: File? = null
}
