package helpers

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.zoho.livechat.android.R
import com.zoho.livechat.android.utils.MobilistenUtil

object ChatUiHelper {

    /** Tells the visitor that ending the chat was already asked for. */
    fun onEndChatAlreadyRequested() {
        MobilistenUtil.showToast(R.string.livechat_end_chat_requested, Toast.LENGTH_SHORT)
    }

    /** Closes the chat screen: the activity that hosts it. */
    fun closeChatView(activity: FragmentActivity) {
        activity.finish()
    }
}
