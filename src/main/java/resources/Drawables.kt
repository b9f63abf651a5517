/*
 * Maps the chat screen's names to drawable resource ids, read through getters on each access.
 */
package resources

import com.zoho.livechat.android.R

/** Drawable ids under the names the chat screen uses. */
object Drawables {
    val fileIcon: Int get() = R.drawable.ic_file
    val saveIcon: Int get() = R.drawable.ic_save
    /**
     * Same id as fileIcon: both read R.drawable.ic_file.
     */
    val ic_file: Int get() = R.drawable.ic_file
    val ic_image: Int get() = R.drawable.ic_image
    val ic_video: Int get() = R.drawable.ic_video
    val ic_article: Int get() = R.drawable.ic_article
    val ic_audio: Int get() = R.drawable.ic_audio
    val ic_voice_note: Int get() = R.drawable.ic_voice_note
}
