/*
 * Shows one day as a RecyclerView with one row per time slot. The slot length comes from the
 * appDifferenceFormat preference: mode 0 gives 24 hourly slots, and modes 1 to 4 give 15, 30, 20
 * and 10 minute slots. setDayMillis stores the day and calls reloadForDay, which reads the visible
 * hour range, the range from getWorkTimeRange and the day's appointments grouped by start hour.
 * getItemViewType and onBindViewHolder both go through slotState, so hidden slots get a bare
 * LinearLayout and visible ones get an inflated row filled with appointment cards. Tapping a row
 * opens NewAppointmentActivity at that slot's time, and tapping a card opens a popup menu for that
 * appointment.
 */
package net.selvovex.appointmentsplanner.day

import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.appointments.view.NewAppointmentActivity
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.dialogs.AppointmentPopupMenu
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.Utils
import net.selvovex.appointmentsplanner.utils.WorkScheduleUtils
import net.selvovex.appointmentsplanner.utils.parseColorOrDefault

class DayRecyclerAdapter(context: DayActivity) : RecyclerView.Adapter<DayRecyclerAdapter.HoursViewHolder>() {

    /**
     * Visible hour range set by reloadForDay. lastHour is exclusive, and 24 stands for midnight.
     */
    private var firstHour: Int = 0
    private var lastHour: Int = 0
    private val preferences = ApplicationPreferences.getInstance()
    /**
     * Marker for the four hour and minute fields below when the day has no range from
     * getWorkTimeRange.
     */
    private val unsetValue = 0
    private var startHour = unsetValue
    private var endHour = unsetValue
    private var startMinute = unsetValue
    private var endMinute = unsetValue
    private var dayMillis: Long = 0
    /**
     * Read again in reloadForDay, so a changed preference takes effect the next time a day is
     * loaded.
     */
    private var slotMode = preferences.appDifferenceFormat
    private val activity: DayActivity = context
    private val inflater: LayoutInflater = LayoutInflater.from(activity)
    /**
     * Keyed by hour of day. Each list holds the appointments starting in that hour, and
     * isAppointmentInSlot later splits them by minute.
     */
    private val appointmentsByHour = SparseArray<MutableList<Appointment?>>()
    private val colorResIds = SparseArray<Int>()
    /**
     * Seconds since midnight from getWorkTimeRange. reloadForDay splits them into startHour,
     * startMinute, endHour and endMinute.
     */
    private var workStartSeconds: Long = 0
    private var workEndSeconds: Long = 0

    init {
        colorResIds.put(0, R.color.appointment_color_1)
        colorResIds.put(1, R.color.appointment_color_2)
        colorResIds.put(2, R.color.appointment_color_3)
        colorResIds.put(3, R.color.appointment_color_4)
        colorResIds.put(4, R.color.appointment_color_5)
        colorResIds.put(5, R.color.appointment_color_6)
        colorResIds.put(6, R.color.appointment_color_7)
        colorResIds.put(7, R.color.appointment_color_8)
        colorResIds.put(8, R.color.appointment_color_9)
    }

    /**
     * Returns the break start (getWorkTimeRange is the day's break) only for the first slot that
     * lies inside the break, so that one row can show the whole break. Example in mode 2 with a
     * break from 9:15: slot 19 is 9:30, and its previous slot 9:00 is before 9:15, so slot 19 gets
     * the range. Every other slot gets null.
     */
    private fun workStartForSlot(slot: Int): Pair<Int, Int>? {
        if (!WorkScheduleUtils.isTimeRangeSet(workStartSeconds, workEndSeconds)) return null
        val slotTime = slotToHourMinute(slot)
        val hour = slotTime.first
        val minute = slotTime.second

        return when (slotMode) {
            0 -> {
                // In hourly mode only the slot for startHour qualifies, and only if the range ends
                // in a later hour. A range from 9:15 to 9:45 gives no slot.
                if (hour == startHour && endHour > hour) Pair(startHour, startMinute) else null
            }
            1, 2, 3, 4 -> {
                val startTotal = startHour * 60 + startMinute
                val endTotal = endHour * 60 + endMinute
                val slotTotal = hour * 60 + minute

                // Start of the slot before this one, one slot length earlier. The range start must
                // lie after it, so later slots inside the range don't match.
                val prevSlotTotal = when (slotMode) {
                    1 -> slotTotal - 15
                    2 -> slotTotal - 30
                    3 -> slotTotal - 20
                    4 -> slotTotal - 10
                    else -> slotTotal - 30
                }

                // Only the first slot inside work hours carries the work time range
                if (slotTotal >= startTotal && slotTotal < endTotal && prevSlotTotal < startTotal) {
                    Pair(startHour, startMinute)
                } else {
                    null
                }
            }
            else -> null
        }
    }

    /**
     * Maps a slot index to the hour and minute it starts at. For example, in mode 3 slot 29 gives
     * 29/3 = 9 and (29%3)*20 = 40, which is 9:40. Any mode outside 1 to 4 treats the slot as the
     * hour.
     */
    private fun slotToHourMinute(slot: Int): Pair<Int, Int> {
        return when (slotMode) {
            1 -> {
                val h = slot / 4
                val m = (slot % 4) * 15
                Pair(h, m)
            }
            2 -> {
                val h = slot / 2
                val m = if (slot % 2 == 0) 0 else 30
                Pair(h, m)
            }
            3 -> {
                val h = slot / 3
                val m = (slot % 3) * 20
                Pair(h, m)
            }
            4 -> {
                val h = slot / 6
                val m = (slot % 6) * 10
                Pair(h, m)
            }
            else -> Pair(slot, 0)
        }
    }

    /**
     * Half-open test: the start minute counts as inside and the end minute as outside. It returns
     * false when startHour or endHour equals unsetValue.
     */
    private fun isWithinWorkHours(hour: Int, minute: Int): Boolean {
        if (startHour == unsetValue || endHour == unsetValue) return false
        val totalMinutes = hour * 60 + minute
        val startTotal = startHour * 60 + startMinute
        val endTotal = endHour * 60 + endMinute
        return totalMinutes >= startTotal && totalMinutes < endTotal
    }

    /**
     * Uses the same slot arithmetic as slotToHourMinute, applied to a Calendar set to dayMillis.
     * The result is that day's date at the slot's time with seconds zeroed, and openNewAppointment
     * uses it as the new appointment's start.
     */
    fun slotToMillis(slot: Int): Long {
        val cal = java.util.Calendar.getInstance()
        cal.timeInMillis = dayMillis
        when (slotMode) {
            1 -> { // 15 min
                val h = slot / 4
                val m = (slot % 4) * 15
                cal.set(java.util.Calendar.HOUR_OF_DAY, h)
                cal.set(java.util.Calendar.MINUTE, m)
            }
            2 -> { // 30 min
                val h = slot / 2
                val m = if (slot % 2 == 0) 0 else 30
                cal.set(java.util.Calendar.HOUR_OF_DAY, h)
                cal.set(java.util.Calendar.MINUTE, m)
            }
            3 -> { // 20 min
                val h = slot / 3
                val m = (slot % 3) * 20
                cal.set(java.util.Calendar.HOUR_OF_DAY, h)
                cal.set(java.util.Calendar.MINUTE, m)
            }
            4 -> { // 10 min
                val h = slot / 6
                val m = (slot % 6) * 10
                cal.set(java.util.Calendar.HOUR_OF_DAY, h)
                cal.set(java.util.Calendar.MINUTE, m)
            }
            else -> { // one per hour
                cal.set(java.util.Calendar.HOUR_OF_DAY, slot)
                cal.set(java.util.Calendar.MINUTE, 0)
            }
        }
        cal.set(java.util.Calendar.SECOND, 0)
        return cal.timeInMillis
    }

    fun slotLabel(slot: Int): String {
        val (hour, minute) = slotToHourMinute(slot)
        return Utils.formatTime(hour, minute, preferences.is24HourFormat)!!
    }

    /**
     * Returns 1 for a visible slot and 0 for a hidden one. getItemViewType uses this value too, so
     * hidden rows get an empty placeholder view. Slots inside the break are hidden, except the
     * first one, which shows the range.
     */
    fun slotState(slot: Int): Int {
        val baseState = if (firstHour > lastHour) {
            // Range crosses midnight (e.g., 22:00 -> 06:00) - show all from 0 to 24
            alwaysVisible(slot)
        } else {
            // Normal range (e.g., 09:00 -> 17:00) - apply standard filter
            isSlotInRange(slot)
        }
        // If slot is visible, hide it when it lies inside the break (except the break start slot)
        if (baseState == 1) {
            val (currentHour, currentMinute) = slotToHourMinute(slot)
            val workStart = workStartForSlot(slot)
            // Example in mode 2 with a range from 9:15 to 11:00: slot 19 (9:30) stays and shows
            // the range, slots 20 and 21 (10:00, 10:30) are hidden, and slot 22 (11:00) is shown
            // because the end is exclusive.
            if (workStart == null && isWithinWorkHours(currentHour, currentMinute)) {
                return 0
            }
        }
        return baseState
    }

    /**
     * A slot is hidden when its hour is before firstHour or at or after lastHour. For a range of 8
     * to 17 in mode 1, slot 67 (16:45) is shown and slot 68 (17:00) is hidden.
     */
    fun isSlotInRange(slot: Int): Int {
        val hour = when (slotMode) {
            1 -> slot / 4
            2 -> slot / 2
            3 -> slot / 3
            4 -> slot / 6
            else -> slot
        }
        return if (hour < firstHour || hour >= lastHour) 0 else 1
    }

    // Every slot is visible
    fun alwaysVisible(@Suppress("UNUSED_PARAMETER") slot: Int): Int {
        return 1
    }

    /**
     * Appointments are already grouped by hour, so only the minute is checked against the slot's
     * part of the hour. For example, in mode 1 slot 37 covers 9:15 to 9:29, so an appointment at
     * 9:20 matches. In hourly mode every appointment of the hour matches, and the appointment must
     * not be null.
     */
    fun isAppointmentInSlot(appointment: Appointment?, slot: Int): Boolean {
        if (slotMode < 1 || slotMode > 4) return true
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = appointment!!.startTime
        val minute = calendar.get(Calendar.MINUTE)
        when (slotMode) {
            1 -> when (slot % 4) {
                0 -> return minute >= 0 && minute < 15
                1 -> return minute >= 15 && minute < 30
                2 -> return minute >= 30 && minute < 45
                3 -> return minute >= 45 && minute < 60
            }
            2 -> return if (slot % 2 == 0) {
                minute >= 0 && minute < 30
            } else {
                minute >= 30 && minute < 60
            }
            3 -> when (slot % 3) {
                0 -> return minute >= 0 && minute < 20
                1 -> return minute >= 20 && minute < 40
                2 -> return minute >= 40 && minute < 60
            }
            4 -> when (slot % 6) {
                0 -> return minute >= 0 && minute < 10
                1 -> return minute >= 10 && minute < 20
                2 -> return minute >= 20 && minute < 30
                3 -> return minute >= 30 && minute < 40
                4 -> return minute >= 40 && minute < 50
                5 -> return minute >= 50 && minute < 60
            }
            else -> return true
        }
        // Reached when no branch of the inner when matched the remainder.
        return true
    }

    override fun onBindViewHolder(holder: HoursViewHolder, position: Int) {
        // Hidden slots were created as bare LinearLayouts in onCreateViewHolder and have none of
        // the row views, so there is nothing to bind.
        val state = slotState(position)
        if (state == 0) {
            return
        }

        // The work start slot shows the whole work time range
        val workStart = workStartForSlot(position)
        // This row shows only the range text and no cards. It returns before a click listener is
        // set, so tapping it opens no new appointment.
        if (workStart != null) {
            val startStr = Utils.formatTime(workStart.first, workStart.second, preferences.is24HourFormat)
            val endStr = Utils.formatTime(endHour, endMinute, preferences.is24HourFormat)
            holder.timeLabel?.text = activity.getString(R.string.work_time_range, startStr, endStr)
            holder.slotContainer?.removeAllViews()
            return
        }
        holder.timeLabel?.text = slotLabel(position)
        holder.slotContainer?.removeAllViews()
        // The listener captures this position, which openNewAppointment turns into the start time
        // of the new appointment.
        holder.rootView.setOnClickListener { openNewAppointment(this, position, it) }
        // Picks the hour bucket for the slot by dividing by the slots per hour, so position 37 in
        // mode 1 reads hour 9.
        val appointmentsInSlot = when (slotMode) {
            1 -> appointmentsByHour[position / 4]
            3 -> appointmentsByHour[position / 3]
            2 -> appointmentsByHour[position / 2]
            4 -> appointmentsByHour[position / 6]
            else -> appointmentsByHour[position]
        }
        // The indicator is set visible only when a matching appointment exists. It is hidden
        // first, so a slot without a matching appointment stays without it.
        holder.indicatorView?.visibility = View.GONE
        if (appointmentsInSlot != null) {
            for (appointment in appointmentsInSlot) {
                if (isAppointmentInSlot(appointment, position)) {
                    holder.indicatorView?.visibility = View.VISIBLE
                    val lp = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    lp.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                    lp.rightMargin = 10
                    // Inflated with attachToRoot false, because the card is added below with its
                    // own layout params.
                    val cardView = inflater.inflate(R.layout.cardview_single_appointment, holder.slotContainer, false) as CardView
                    val textColor: Int
                    val color = appointment?.color.parseColorOrDefault()
                    // Text turns white on a dark card colour and black on a light one, so the
                    // title stays readable.
                    textColor = if (Utils.isDarkColor(color)) Color.WHITE else Color.BLACK
                    cardView.setCardBackgroundColor(color)
                    val title = cardView.findViewById<View>(R.id.cardview_single_appointment_titleView) as TextView
                    title.text = appointment!!.getTitleConfidentialAware()
                    title.setTextColor(textColor)
                    val description = cardView.findViewById<View>(R.id.cardview_single_appointment_descriptionView) as TextView
                    if (!TextUtils.isEmpty(appointment.description)) {
                        description.text = appointment.getDescriptionConfidentialAware()
                        description.visibility = View.VISIBLE
                        description.setTextColor(textColor)
                    } else {
                        description.visibility = View.GONE
                    }
                    // Tapping the card opens the popup menu for this card's appointment instead of
                    // the row's new-appointment action.
                    cardView.setOnClickListener { showAppointmentMenu(this@DayRecyclerAdapter, cardView, appointment, it) }
                    holder.slotContainer?.addView(cardView, lp)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HoursViewHolder {
        // viewType is slotState's value. A value of 1 inflates the full row, while 0 gives an
        // empty LinearLayout, so the holder's lookups return null and its fields are nullable.
        return if (viewType == 1) {
            HoursViewHolder(inflater.inflate(R.layout.cardview_single_hour_old, parent, false))
        } else {
            HoursViewHolder(LinearLayout(activity))
        }
    }

    override fun onViewRecycled(holder: HoursViewHolder) {
        // Clears the row tap listener so a reused row doesn't keep opening an earlier slot's time.
        // The range row depends on this, since onBindViewHolder sets no listener for it.
        holder.itemView.setOnClickListener(null)
        super.onViewRecycled(holder)
    }

    /**
     * Only refreshes fields and calls no notify method, so the RecyclerView is redrawn by the
     * caller.
     */
    fun reloadForDay() {
        slotMode = preferences.appDifferenceFormat
        val r = ApplicationPreferences.getInstance().getWorkTimeRangeWithOvernight(dayMillis)
        firstHour = r.first.first.toInt()
        lastHour = r.second.first.toInt()
        // An end hour of 0 means midnight. Turning it into 24 keeps a range such as 18:00 to 0:00
        // as a normal range of 18 to 24 instead of one that crosses midnight.
        if (lastHour == 0) lastHour = 24
        val w = ApplicationPreferences.getInstance().getWorkTimeRange(dayMillis)
        workStartSeconds = w.first
        workEndSeconds = w.second
        if (WorkScheduleUtils.isTimeRangeSet(workStartSeconds, workEndSeconds)) {
            // Seconds since midnight are split into hour and minute. For example, 33300 s gives 9
            // h and (33300 % 3600)/60 = 15 min.
            startHour = (workStartSeconds / 3600L).toInt()
            startMinute = ((workStartSeconds % 3600L) / 60L).toInt()
            endHour = (workEndSeconds / 3600L).toInt()
            endMinute = ((workEndSeconds % 3600L) / 60L).toInt()
        } else {
            startHour = unsetValue
            endHour = unsetValue
            startMinute = unsetValue
            endMinute = unsetValue
        }
        val appointments = NewAppointmentsManager.getOrCreateInstance().getAppointmentsOnDate(dayMillis)
        // Cleared first, so appointments of the previously loaded day don't stay in the buckets.
        appointmentsByHour.clear()
        if (appointments != null && appointments.isNotEmpty()) {
            val calendar = java.util.Calendar.getInstance()
            for (a in appointments) {
                calendar.timeInMillis = a!!.startTime
                // Grouped by the hour of the start time in the default time zone of
                // Calendar.getInstance.
                val h = calendar.get(java.util.Calendar.HOUR_OF_DAY)
                val list = appointmentsByHour[h] ?: ArrayList()
                list.add(a)
                appointmentsByHour.put(h, list)
            }
        }
    }

    fun setDayMillis(dayMillis: Long) {
        this.dayMillis = dayMillis
        reloadForDay()
    }

    override fun getItemCount(): Int {
        return when (slotMode) {
            // Slot counts per mode are 96 quarter hours, 48 half hours, 72 twenty-minute slots,
            // 144 ten-minute slots, or 24 hours. Positions are used as slot indices, so these
            // counts must match the divisors in slotToHourMinute.
            1 -> 24 * 4
            2 -> 12 * 4
            3 -> 24 * 3
            4 -> 24 * 6
            else -> 24
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Returns the same value as slotState, so a row's layout matches whether it is shown.
        return slotState(position)
    }

    /**
     * rootView is also passed on as itemView, so the listener set on rootView is the one
     * onViewRecycled clears.
     */
    inner class HoursViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val timeLabel: TextView? = itemView.findViewById(R.id.cardview_single_hour_time)
        val slotContainer: LinearLayout? = itemView.findViewById(R.id.cardview_single_hour_slot_container)
        val indicatorView: View? = itemView.findViewById(R.id.cardview_single_hour_indicator)
    }

    companion object {

        private fun openNewAppointment(adapter: DayRecyclerAdapter, position: Int, v: View) {
            val appointment = Appointment.getLastAppointment2()
            // Keeps the appointment from Appointment.getLastAppointment2() and only replaces its
            // start time with the tapped slot's time.
            appointment.startTime = adapter.slotToMillis(position)
            val intent = Intent(adapter.activity, NewAppointmentActivity::class.java)
            // Passed as an Intent extra, which requires Appointment to be Parcelable or
            // Serializable.
            intent.putExtra("APPOINTMENT", appointment)
            adapter.activity.startActivity(intent)
        }

        private fun showAppointmentMenu(adapter: DayRecyclerAdapter, cardView: CardView, appointment: Appointment, v: View) {
            val menu = AppointmentPopupMenu.createMenu(adapter.activity, cardView, appointment)
            menu.show()

        }
    }
}
