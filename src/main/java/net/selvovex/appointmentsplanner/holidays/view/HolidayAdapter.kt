/*
 * Shows a holiday list in a RecyclerView, filled by the presenter through setHolidays. A row can
 * be clicked and deleted only when the current user created it or the default group is active;
 * other rows show the creator and have no handlers. Clicks and confirmed deletes go to
 * HolidayCallback, with the item looked up by its adapter position at click time.
 */
package net.selvovex.appointmentsplanner.holidays.view

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.dialogs.YesNoDialog
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.Utils

class HolidayAdapter(private val context: Context, private val callback: HolidayCallback) : RecyclerView.Adapter<HolidayAdapter.HolidayViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    private val primaryTypeface: Typeface? = ResourcesCompat.getFont(MainApplication.applicationContext, R.font.nunito)
    private val secondaryTypeface: Typeface? = ResourcesCompat.getFont(MainApplication.applicationContext, R.font.nunito_regular)
    /**
     * Read once when the adapter is created and compared with each row's createdBy.
     */
    private val currentUserId: String? = ApplicationPreferences.getInstance().userEmail
    /**
     * Public so the presenter can build the lists it posts from what is shown.
     */
    val holidays = mutableListOf<HolidayItem>()

    /**
     * Replaces the contents and sorts the caller's list in place, newest start first; null leaves
     * the list empty, and the full-set notify rebinds every row.
     */
    fun setHolidays(myHolidays: MutableList<HolidayItem>?) {
        holidays.clear()
        if (myHolidays != null) {
            if (myHolidays.size > 1) {
                myHolidays.sortByDescending { it.startTime }
            }
            holidays.addAll(myHolidays)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return holidays.size
    }

    inner class HolidayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.holiday_name)
        val dateView: TextView = itemView.findViewById(R.id.holiday_date)
        val descriptionView: TextView = itemView.findViewById(R.id.holiday_description)
        val deleteButton: ImageView = itemView.findViewById(R.id.holiday_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolidayViewHolder {
        val view = inflater.inflate(R.layout.item_holiday, parent, false)
        return HolidayViewHolder(view)
    }

    override fun onBindViewHolder(holder: HolidayViewHolder, position: Int) {
        val item = holidays[position]

        // Rows pass this check when the user owns them or the default group is active.
        if (currentUserId == item.createdBy || ApplicationPreferences.getInstance().isDefaultGroup) {
            holder.deleteButton.visibility = View.VISIBLE
            holder.deleteButton.tag = position

            holder.deleteButton.setOnClickListener({ onDeleteClick(holder, it)})

            holder.itemView.setOnClickListener({ onItemClick(holder, it)})

            // Default-group rows hide the name; own rows in a shared group show a fixed label.
            if (ApplicationPreferences.getInstance().isDefaultGroup) {
                holder.nameView.visibility = View.GONE
            } else {
                holder.nameView.text = context.getString(R.string.my_day_off)
                holder.nameView.typeface = primaryTypeface
                holder.nameView.visibility = View.VISIBLE
            }

            holder.nameView.alpha = 1f

        } else {
            // Other members' rows show the creator's email, and listeners are cleared because
            // recycled holders may still carry handlers from an owned row.
            holder.nameView.text = item.createdBy
            holder.nameView.typeface = secondaryTypeface
            holder.nameView.visibility = View.VISIBLE

            holder.deleteButton.visibility = View.GONE

            holder.itemView.setOnClickListener(null)
            holder.deleteButton.setOnClickListener(null)
        }

        // Equal start and end show one date; otherwise a start–end range is formatted.
        if (item.startTime == item.endTime) {
            holder.dateView.text = Utils.formatDate(item.startTime)
        } else {
            holder.dateView.text = context.getString(R.string.holiday_start_end, Utils.formatDate(item.startTime), Utils.formatDate(item.endTime))
        }

        if (Utils.isBlank(item.description)) {
            holder.descriptionView.visibility = View.GONE
        } else {
            holder.descriptionView.visibility = View.VISIBLE
            holder.descriptionView.text = item.description
        }
        holder.nameView.requestLayout()
    }

    /**
     * Position is read at click time; getOrNull returns null for -1 or a stale index, so such
     * clicks are ignored.
     */
    private fun onItemClick(holder: HolidayViewHolder, view: View) {
        holidays.getOrNull(holder.adapterPosition)?.let { callback.onHolidayClicked(it) }
    }

    private fun onDeleteClick(holder: HolidayViewHolder, view: View) {
        // The item is captured before the dialog opens, so confirming acts on it even if the list
        // changes meanwhile.
        val holidayToDelete = holidays.getOrNull(holder.adapterPosition) ?: return
        YesNoDialog.showMessage(context, context.getString(R.string.want_to_delete)) {confirmDelete(holidayToDelete, it)}
    }

    private fun confirmDelete(holidayToDelete: HolidayItem, view: View?) {
        callback.onDeleteRequested(holidayToDelete)
    }

    interface HolidayCallback {
        fun onHolidayClicked(holiday: HolidayItem)
        fun onDeleteRequested(holiday: HolidayItem)
    }
}
