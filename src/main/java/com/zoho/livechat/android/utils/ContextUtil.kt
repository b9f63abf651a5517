package com.zoho.livechat.android.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat
import common.ServerTime

/** Colours from the theme and resources, screen size and theme name. */
object ContextUtil {

    /**
     * The colour [id] names in [context]'s theme: a colour attribute, or also a colour resource or a
     * drawable filled with one colour. Transparent when there is no context or no colour.
     */
    fun getAttributeColor(context: Context?, id: Int): Int {
        context ?: return Color.TRANSPARENT
        return when (context.resources.getResourceTypeName(id)) {
            "attr" -> {
                val value = TypedValue()
                when {
                    !context.theme.resolveAttribute(id, value, true) -> Color.TRANSPARENT
                    value.resourceId != 0 -> ContextCompat.getColor(context, value.resourceId)
                    else -> value.data
                }
            }
            "color" -> ContextCompat.getColor(context, id)
            else -> when (val drawable = ContextCompat.getDrawable(context, id)) {
                is ColorDrawable -> drawable.color
                is GradientDrawable -> drawable.color?.defaultColor ?: Color.TRANSPARENT
                else -> Color.TRANSPARENT
            }
        }
    }

    fun getColorAttribute(context: Context?, @AttrRes attr: Int): Int = getAttributeColor(context, attr)

    fun getColorFromAttr(context: Context?, @AttrRes attr: Int): Int = getAttributeColor(context, attr)

    fun getAttrColor(context: Context?, @AttrRes attr: Int): Int = getAttributeColor(context, attr)

    fun resolveColor(context: Context?, id: Int): Int = getAttributeColor(context, id)

    /** The theme's accent colour (links in the consent text). */
    fun getAccentColor(context: Context?): Int = getAttributeColor(context, androidx.appcompat.R.attr.colorAccent)

    fun getThemeColor(activity: Activity?): Int = getAccentColor(activity)

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /** "DARK" in night mode, else "LIGHT". */
    fun getThemeName(context: Context): String? =
        if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) "DARK"
        else "LIGHT"

    fun currentTime(): Long = ServerTime.currentTime()
}
