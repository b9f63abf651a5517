/*
 * Feeds DialogOption entries to a list. Each row is built from R.layout.option_row and shows the
 * option's icon and label. The row's item id is the option's id.
 */
package dialogs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.zoho.livechat.android.R

/** The list of the "more options" dialog. */
class DialogOptionsAdapter(private val options: List<DialogOption>) : BaseAdapter() {

    fun getOption(position: Int): DialogOption = options[position]

    override fun getCount() = options.size

    override fun getItem(position: Int): DialogOption = options[position]

    /**
     * The option's id is used as the row id, so the picked row tells the caller which action was
     * chosen.
     */
    override fun getItemId(position: Int) = options[position].id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row and inflates option_row only when there is none; icon and label
        // are both rewritten, so no old values stay.
        val view = convertView
            ?: LayoutInflater.from(parent.context).inflate(R.layout.option_row, parent, false)
        val option = options[position]
        view.findViewById<ImageView>(R.id.option_icon).setImageResource(option.icon)
        view.findViewById<TextView>(R.id.option_label).text = option.label
        return view
    }
}
