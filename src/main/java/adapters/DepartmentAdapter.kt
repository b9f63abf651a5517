/*
 * Feeds a ListView-style list of departments. Each row shows the department name and enables its
 * status view only when the department is available.
 */
package adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.Department

/** The department list of the department picker; the dot is green for an available department. */
class DepartmentAdapter(
    private val activity: Activity?,
    private val departments: List<Department>
) : BaseAdapter() {

    override fun getCount() = departments.size

    override fun getItem(position: Int): Department = departments[position]

    /**
     * Positions double as ids, so ids stay stable only while the list is unchanged.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row when one is given; a new row is inflated with the activity when
        // there is one, or else with the parent's context.
        val view = convertView
            ?: LayoutInflater.from(activity ?: parent.context).inflate(R.layout.department_row, parent, false)
        val department = getItem(position)
        view.findViewById<TextView>(R.id.department_name).text = department.name
        view.findViewById<View>(R.id.department_status).isEnabled = department.isAvailable
        return view
    }
}
