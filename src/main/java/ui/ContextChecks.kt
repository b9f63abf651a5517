package ui

import androidx.fragment.app.FragmentActivity

object ContextChecks {

    /** Whether the activity is there and neither finishing nor destroyed. */
    fun isActive(activity: FragmentActivity?): Boolean =
        activity != null && !activity.isFinishing && !activity.isDestroyed
}
