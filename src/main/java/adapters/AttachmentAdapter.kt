/*
 * Shows attach options as icon-and-label rows inflated from option_row. addOption appends an
 * option and inserts only its row. A tap calls the constructor's onSelect with the option and the
 * listener from setOnItemClickListener with the row's index. Either callback may be absent.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import options.AttachmentOption

/** The options of the attach dialog. A tap reports the option and its index. */
class AttachmentAdapter(
    private val onSelect: ((AttachmentOption) -> Unit)? = null
) : RecyclerView.Adapter<AttachmentAdapter.OptionHolder>() {
    private val options = ArrayList<AttachmentOption>()
    /**
     * Set separately from onSelect; a tap calls whichever of the two are set, onSelect first.
     */
    private var onItemClick: ((Int) -> Unit)? = null

    fun addOption(option: AttachmentOption) {
        options.add(option)
        notifyItemInserted(options.size - 1)
    }

    /**
     * Returns null rather than throwing for an index outside the list.
     */
    fun getOption(position: Int): AttachmentOption? = options.getOrNull(position)

    fun setOnItemClickListener(listener: (index: Int) -> Unit) {
        onItemClick = listener
    }

    override fun getItemCount() = options.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        OptionHolder(LayoutInflater.from(parent.context).inflate(R.layout.option_row, parent, false))

    override fun onBindViewHolder(holder: OptionHolder, position: Int) {
        val option = options[position]
        holder.icon.setImageResource(option.icon)
        holder.label.text = option.label
        holder.itemView.setOnClickListener {
            onSelect?.invoke(option)
            // The position is read at tap time, so it follows later inserts. It is
            // RecyclerView.NO_POSITION (-1) if the row is no longer bound.
            onItemClick?.invoke(holder.bindingAdapterPosition)
        }
    }

    class OptionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.option_icon)
        val label: TextView = view.findViewById(R.id.option_label)
    }
}
