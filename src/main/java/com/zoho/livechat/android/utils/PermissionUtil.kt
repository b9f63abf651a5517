package com.zoho.livechat.android.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat

object PermissionUtil {

    /** Whether the activity on screen should explain [permission] before asking for it again. */
    fun shouldShowRationale(permission: String): Boolean {
        val activity = ZohoLiveChat.getApplicationManager()?.getCurrentActivity() ?: return false
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    /** Shows why a permission is needed; OK opens the app's settings (result under [requestCode]). */
    fun showPermissionDialog(context: Context?, requestCode: Int, message: String?): Dialog {
        val dialogContext = requireNotNull(context) { "A permission dialog needs a context" }
        return AlertDialog.Builder(dialogContext)
            .setMessage(message)
            .setPositiveButton(R.string.livechat_chat_okay) { _, _ -> openAppSettings(dialogContext, requestCode) }
            .setNegativeButton(R.string.livechat_chat_cancel, null)
            .show()
    }

    /** Tells that a permission must be allowed in the settings, and offers to open them. */
    fun showPermissionSettingsDialog(activity: FragmentActivity?, requestCode: Int, message: String) {
        if (activity == null || activity.isFinishing) return
        showPermissionDialog(activity, requestCode, message)
    }

    fun showSettingsDialog(activity: FragmentActivity?, requestCode: Int, message: String) =
        showPermissionSettingsDialog(activity, requestCode, message)

    private fun openAppSettings(context: Context, requestCode: Int) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        if (context is Activity) {
            context.startActivityForResult(intent, requestCode)
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

typealias PermissionDialogUtil = PermissionUtil
