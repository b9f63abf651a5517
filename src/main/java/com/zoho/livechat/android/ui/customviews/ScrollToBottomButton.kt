package com.zoho.livechat.android.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatButton

/** The "jump to the latest message" button, shown while the list is scrolled up. */
class ScrollToBottomButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}
