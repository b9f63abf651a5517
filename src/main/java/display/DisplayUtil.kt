package display

import android.content.res.Resources

object DisplayUtil {

    /** Density-independent pixels to pixels on this screen, rounded. */
    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
