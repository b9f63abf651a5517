package extensions

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

object DrawableUtil {

    /** A copy of the drawable drawn in [color]; the shared drawable keeps its colours. */
    fun getTintedDrawable(context: Context, @DrawableRes res: Int, @ColorInt color: Int): Drawable? =
        ContextCompat.getDrawable(context, res)?.mutate()?.apply {
            colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
}
