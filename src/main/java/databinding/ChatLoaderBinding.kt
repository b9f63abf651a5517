package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.zoho.livechat.android.R

/** Views of R.layout.chat_loader, bound by hand (the build runs no view binding). */
class ChatLoaderBinding private constructor(val root: ConstraintLayout) {
    /** Has a <shape> background, so it is a GradientDrawable. */
    val loaderContainer: View = root.findViewById(R.id.loader_container)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ChatLoaderBinding {
            val root = inflater.inflate(R.layout.chat_loader, parent, false) as ConstraintLayout
            if (attachToParent) parent?.addView(root)
            return ChatLoaderBinding(root)
        }
    }
}
