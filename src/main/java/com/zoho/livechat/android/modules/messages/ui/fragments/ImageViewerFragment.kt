/*
 * Shows one chat message's image full screen. The title, time and ids come from the arguments, and
 * the message itself is looked up in the activity's ChatViewModel list. A local file is preferred
 * over the attachment URL. Closing pops the back stack, and destroying the view fires the close
 * listener.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import imageloading.ImageLoader
import java.io.File

/**
 * Shows a message's image full screen over the chat. Arguments: chat_id, message_id, time,
 * display_name, file_name. Close or Back leaves it; the close listener runs then.
 */
class ImageViewerFragment : Fragment() {
    /**
     * The listener is held only in this field, so a fragment the system recreates has none until
     * it is set again.
     */
    private var onClose: (() -> Unit)? = null

    fun setOnCloseListener(listener: () -> Unit) {
        onClose = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.image_viewer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        // When display_name is missing, the file name is used as the title.
        view.findViewById<TextView>(R.id.image_viewer_title).text =
            args.getString("display_name") ?: args.getString("file_name")
        view.findViewById<TextView>(R.id.image_viewer_time).text = DateUtils.formatDateTime(
            context, args.getLong("time"), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
        )
        view.findViewById<View>(R.id.image_viewer_close).setOnClickListener {
            // Popping destroys the view, which reaches onDestroyView and so the close listener.
            parentFragmentManager.popBackStack()
        }

        // The message comes from the chat's current list in the activity's view model.
        val chatId = args.getString("chat_id")
        val messageId = args.getString("message_id")
        // This only reads the list's current value: if the list is null or has no matching
        // message, message is null and nothing can be loaded from it.
        val message = ViewModelProvider(requireActivity()).get(ChatViewModel::class.java)
            .messagesStateFlow.value?.firstOrNull { it.chatId == chatId && it.id == messageId }
        val image = view.findViewById<ZoomableImageView>(R.id.image_viewer_image)
        image.setZoomable(true)
        // The local file is used only when a path is set and the file still exists; otherwise the
        // attachment URL is tried.
        val localFile = message?.extras?.localFilePath?.let { File(it) }?.takeIf { it.exists() }
        ImageLoader.loadImage(image, localFile ?: message?.attachment?.url)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This runs on every view destruction, not only after the close button.
        onClose?.invoke()
    }
}
