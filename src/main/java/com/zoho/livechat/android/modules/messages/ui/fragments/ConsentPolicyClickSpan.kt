package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.fragment.app.Fragment

/**
 * The privacy-policy link in the consent text: a tap opens [url] in the browser. The colour comes
 * from a separate span, so only the underline is drawn here.
 */
class ConsentPolicyClickSpan(private val url: String?, private val fragment: Fragment? = null) : ClickableSpan() {

    override fun onClick(widget: View) {
        if (url.isNullOrEmpty()) return
        val context = fragment?.context ?: widget.context
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = true
    }
}
