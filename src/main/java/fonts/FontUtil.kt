/*
 * Hands out CommonUtil's regular chat font and creates none of its own.
 */
package fonts

import android.graphics.Typeface
import helpers.CommonUtil

object FontUtil {

    fun getTypeface(): Typeface? = CommonUtil.getRegularFont()
}
