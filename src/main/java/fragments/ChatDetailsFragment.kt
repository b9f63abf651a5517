/*
 * Shows one chat's details. It takes the chat id from the arguments, loads the chat off the main
 * thread, then fills four labelled text views.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.zoho.livechat.android.R
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The details of the chat given in the "chid" argument: operator, e-mail, department, question. */
class ChatDetailsFragment : Fragment() {

    /**
     * Inflates without attaching (false), because the fragment's host attaches the returned view
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.chat_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without arguments or the "chid" key, chid is null, and that null is passed on to
        // getChat.
        val chid = arguments?.getString("chid")
        // The view lifecycle scope is cancelled when the view is destroyed, so the lookups after
        // the load never run against a destroyed view.
        viewLifecycleOwner.lifecycleScope.launch {
            // Only the load runs on IO. The code after withContext resumes on the scope's main
            // dispatcher, where views may be touched.
            val chat = withContext(Dispatchers.IO) { LiveChatUtil.getChat(chid) }
            // A null chat gives "" through orEmpty, so each label still shows, with an empty
            // value.
            view.findViewById<TextView>(R.id.chat_details_attender).text =
                getString(R.string.chat_details_attender, chat?.attenderName.orEmpty())
            view.findViewById<TextView>(R.id.chat_details_email).text =
                getString(R.string.chat_details_email, chat?.attenderEmail.orEmpty())
            view.findViewById<TextView>(R.id.chat_details_department).text =
                getString(R.string.chat_details_department, chat?.departmentName.orEmpty())
            view.findViewById<TextView>(R.id.chat_details_question).text =
                getString(R.string.chat_details_question, chat?.question.orEmpty())
        }
    }
}
