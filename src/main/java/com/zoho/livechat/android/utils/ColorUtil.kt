/*
 * Colour lookups giving an ARGB int, transparent when no context is given.
 */
package com.zoho.livechat.android.utils

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object ColorUtil {

    /**
     * Delegates, so attr may also name a colour resource or a one-colour drawable.
     */
    fun getAttributeColor(context: Context?, attr: Int): Int = ContextUtil.getAttributeColor(context, attr)

    /** A colour resource; transparent without a context. */
    fun getColor(context: Context?, @ColorRes color: Int): Int =
        if (context == null) Color.TRANSPARENT else ContextCompat.getColor(context, color)
}
