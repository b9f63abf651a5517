package handlers

import android.view.View
import androidx.fragment.app.Fragment
import com.zoho.livechat.android.R

/**
 * Keeps the attach panel of the input area in step with the layout. The panel is [setAnchorView]'s
 * view (set for open chats with a human operator, cleared otherwise); on every layout pass it is
 * shown only while the input is shown.
 */
class ChatActionHandler(private val fragment: Fragment) {
    private var anchorView: View? = null

    fun setAnchorView(view: View?) {
        if (anchorView !== view) anchorView?.visibility = View.GONE
        anchorView = view
        handleAttachLayout()
    }

    fun handleAttachLayout() {
        val anchor = anchorView ?: return
        val inputShown = fragment.view?.findViewById<View>(R.id.input_layout)?.visibility == View.VISIBLE
        val visibility = if (inputShown) View.VISIBLE else View.GONE
        if (anchor.visibility != visibility) anchor.visibility = visibility
    }
}
