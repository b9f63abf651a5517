/*
 * Hides the soft keyboard by passing the view to LiveChatUtil.
 */
package ui

import android.view.View
import com.zoho.livechat.android.utils.LiveChatUtil

object KeyboardUtil {

    fun hideKeyboard(view: View?) = LiveChatUtil.hideKeyboard(view)
}
