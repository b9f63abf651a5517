/*
 * Reads a colour from a theme attribute by handing the lookup to ContextUtil.
 */
package com.zoho.livechat.android.utils

import android.content.Context

object ResourceUtil {

    fun getColorAttribute(context: Context, attr: Int): Int = ContextUtil.getAttributeColor(context, attr)
}
