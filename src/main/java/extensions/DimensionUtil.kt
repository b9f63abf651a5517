/*
 * Whole dp to pixels through DisplayUtil, rounded to the nearest pixel.
 */
package extensions

import display.DisplayUtil

object DimensionUtil {

    fun toPx(dp: Int): Int = DisplayUtil.dpToPx(dp.toFloat())
}
