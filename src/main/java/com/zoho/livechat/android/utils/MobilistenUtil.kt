package com.zoho.livechat.android.utils

import android.content.ContentResolver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.annotation.StringRes
import com.zoho.livechat.android.ZohoLiveChat
import visitor.VisitorRepository

object MobilistenUtil {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Whether the app is laid out right to left. */
    fun isRtl(): Boolean =
        ZohoLiveChat.getApplicationManager()?.applicationContext?.resources?.configuration?.layoutDirection ==
            View.LAYOUT_DIRECTION_RTL

    fun showToast(@StringRes res: Int, duration: Int) {
        val context = ZohoLiveChat.getApplicationManager()?.applicationContext ?: return
        showToast(context.getString(res), duration)
    }

    /** Shows a toast; from any thread (it is posted to the main thread). */
    fun showToast(text: String, duration: Int) {
        val context = ZohoLiveChat.getApplicationManager()?.applicationContext ?: return
        mainHandler.post { Toast.makeText(context, text, duration).show() }
    }

    fun showToast(text: String) = showToast(text, Toast.LENGTH_SHORT)

    fun showToastFromResource(@StringRes res: Int) = showToast(res, Toast.LENGTH_SHORT)

    object Components {
        private val repository by lazy { VisitorRepository() }

        fun getVisitorRepository(): VisitorRepository = repository
    }

    object FileType {
        /** The MIME type of a content or file uri: from its provider, else from its extension. */
        fun getMimeType(uri: Uri?): String? {
            uri ?: return null
            if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                ZohoLiveChat.getApplicationManager()?.applicationContext?.contentResolver?.getType(uri)?.let { return it }
            }
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
        }
    }
}
