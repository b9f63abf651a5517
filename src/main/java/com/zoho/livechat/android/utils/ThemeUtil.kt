/*
 * Theme helpers. Two colour-attribute lookups both go to ContextUtil, one accepting a nullable
 * context. A third helper builds a plain GradientDrawable of a given shape, filled with one solid
 * colour.
 */
package com.zoho.livechat.android.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorInt

object ThemeUtil {

    fun getColorAttribute(context: Context?, attr: Int): Int = ContextUtil.getAttributeColor(context, attr)

    fun getColorFromAttribute(context: Context, attr: Int): Int = ContextUtil.getAttributeColor(context, attr)

    /** A plain background of [shape] (a GradientDrawable shape: 0 rectangle, 1 oval ...) filled with [color]. */
    fun createBackground(shape: Int, @ColorInt color: Int): Drawable =
        GradientDrawable().apply {
            this.shape = shape
            setColor(color)
        }
}
