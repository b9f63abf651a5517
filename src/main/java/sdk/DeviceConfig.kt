package sdk

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Typeface
import core.ChatPreferences
import fonts.FontUtil

/** Sizes of this device's screen, and the chat's font and preferences. */
object DeviceConfig {

    /** Height of the navigation bar below the app's window, 0 when there is none. */
    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    fun getBottomInset(): Int {
        val resources = Resources.getSystem()
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id != 0) resources.getDimensionPixelSize(id) else 0
    }

    fun getRegularFont(): Typeface? = FontUtil.getTypeface()

    fun getDisplayHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    fun getDisplayWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    fun getPreferences(): SharedPreferences? = ChatPreferences.getPreferences()
}
