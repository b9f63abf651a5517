package common

import android.content.SharedPreferences
import android.view.View
import core.ChatPreferences
import display.DisplayUtil

object ViewUtil {

    fun dpToPx(dp: Float): Int = DisplayUtil.dpToPx(dp)

    /** The chat's preferences file (null before the SDK is started). */
    fun getSharedPreferences(): SharedPreferences? = ChatPreferences.getPreferences()

    fun hide(view: View?) {
        view?.visibility = View.GONE
    }

    fun show(view: View?) {
        view?.visibility = View.VISIBLE
    }
}
