package resources

import com.zoho.livechat.android.R

/** Theme attribute ids under the names the chat screen uses. */
object Attrs {
    val dialogNegativeButtonColor: Int get() = R.attr.dialog_negative_button_color
    val saveButtonBackground: Int get() = R.attr.save_button_background
    val reply_icon_color: Int get() = R.attr.reply_icon_color
}
