package resources

import com.zoho.livechat.android.R

/** View ids under the names the chat screen uses. */
object Ids {
    val fragmentContainer: Int get() = R.id.chat_fragment_container
    val previewImage: Int get() = R.id.preview_image
    val closeButton: Int get() = R.id.close_button
    val saveButtonContainer: Int get() = R.id.save_button_container
    val saveButtonIcon: Int get() = R.id.save_button_icon
    val captionText: Int get() = R.id.caption_text
}
