package resources

import com.zoho.livechat.android.R

/** Layout ids under the names the chat screen uses. */
object Layouts {
    val sharePreview: Int get() = R.layout.share_preview
}
