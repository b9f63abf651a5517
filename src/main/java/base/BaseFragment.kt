package base

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** Base of the SDK's fragments. */
open class BaseFragment : Fragment() {

    /** The context the fragment is attached to, or null when detached. */
    fun a(): Context? = context

    /** The host activity, or null when detached. */
    fun c(): FragmentActivity? = activity

    /** The host activity; throws when the fragment is not attached. */
    fun A2(): FragmentActivity = requireActivity()

    /** The fragment's arguments, or null when none were set. */
    fun A0(): Bundle? = arguments

    /** Called when the fragment's view is destroyed, after the view state is released. */
    open fun J1() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        J1()
    }
}
