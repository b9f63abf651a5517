package extensions

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.AttrRes
import com.zoho.livechat.android.utils.ContextUtil
import session.ChatSession

fun View?.hide() {
    this?.visibility = View.GONE
}

fun View?.makeGone() = hide()

fun View.makeVisible() {
    visibility = View.VISIBLE
}

/** Takes the view out of its parent. */
fun removeView(view: View) {
    (view.parent as? ViewGroup)?.removeView(view)
}

fun getThemeColor(context: Context, @AttrRes attr: Int): Int = ContextUtil.getAttributeColor(context, attr)

/** A new message id for a transfer to another department, sent with the transfer request. */
fun transferData(): String = ChatSession.generateId().toString()
