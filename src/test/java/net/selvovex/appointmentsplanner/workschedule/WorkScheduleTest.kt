/*
 * Opens WorkScheduleActivity from the drawer before each test, with 24-hour format, then drives
 * its switches, spinner and time-picker dialog the way a user would. It reads the result back from
 * ApplicationPreferences.workSchedule, where times are seconds from midnight. Every tap or pick is
 * followed by idle(), which advances the main looper 300 ms, past the screen's 200 ms delay. pick
 * finds the picker by its fragment tag and sets the hour wheel directly.
 */
package net.selvovex.appointmentsplanner.workschedule

import android.os.Looper
import android.view.View
import android.widget.NumberPicker
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.customViews.HourPickerView
import net.selvovex.appointmentsplanner.openFromDrawer
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.workschedule.view.WorkScheduleActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The personal work schedule, set through the day switches, the from-to picker and the break buttons. */
@RunWith(RobolectricTestRunner::class)
class WorkScheduleTest {

    /**
     * A getter, so each read returns the schedule saved so far.
     */
    private val saved get() = ApplicationPreferences.getInstance().workSchedule
    private lateinit var activity: WorkScheduleActivity

    // the screen takes switch toggles again 200 ms after each load
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    @Before
    fun open() {
        // 24-hour format makes the toast's times read "09:00" and "11:00".
        ApplicationPreferences.getInstance().set24HourFormat(true)
        activity = openFromDrawer<WorkScheduleActivity>(R.string.work_schedule_title).get()
        idle()
    }

    /**
     * The week card's id comes first because both week cards hold views with the same ids.
     */
    private fun tap(week: Int, id: Int) { activity.findViewById<View>(week).findViewById<View>(id).performClick(); idle() }

    /** Turns the hour wheel for from, then to, as a user would, and presses done. */
    private fun pick(from: Int?, to: Int?) {
        // The !! fails the test at once if no picker dialog is open.
        val dialog = (activity.supportFragmentManager.findFragmentByTag("RNewFromToTimePickerDialog") as DialogFragment).dialog!!
        val wheel = dialog.findViewById<HourPickerView>(R.id.hour_picker)
        val hours = wheel.findViewById<NumberPicker>(R.id.hourPicker)
        // Setting NumberPicker.value does not notify listeners, so onValueChange is called by
        // hand, with 0 as the old value.
        from?.let { hours.value = it; wheel.onValueChange(hours, 0, it) }
        // Tapping the to cell moves the wheel to the end time; idle() lets that switch happen
        // before the value is set.
        to?.let { dialog.findViewById<View>(R.id.to_time_cell).performClick(); idle(); hours.value = it; wheel.onValueChange(hours, 0, it) }
        dialog.findViewById<View>(R.id.dialog_done).performClick()
        idle()
    }

    // off, then on: the day's editor opens
    private fun setHours(week: Int, day: Int, from: Int, to: Int) { tap(week, day); tap(week, day); pick(from, to) }

    @Test
    fun theSecondWeekOfATwoWeekRotationGetsItsOwnHoursAndBreak() {
        // Position 1 is saved as workScheduleType 1 and shows the second week's card.
        activity.findViewById<Spinner>(R.id.work_schedule_type_spinner).setSelection(1)
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.week2_schedule_card).visibility)
        setHours(R.id.week2_schedule_card, R.id.monday_switch, 9, 17)
        tap(R.id.week2_schedule_card, R.id.monday_add_break_button)
        pick(null, null) // the offered 12:00 - 13:00
        saved.run {
            assertEquals(1, workScheduleType)
            // In seconds: 32400, 61200, 43200 and 46800.
            assertEquals(listOf(9, 17, 12, 13).map { it * 3600L }, listOf(mondayWeek2StartTime, mondayWeek2EndTime, mondayWeek2BreakStartTime, mondayWeek2BreakEndTime))
            assertEquals(0L, mondayEndTime) // the first week is untouched
        }
    }

    @Test
    fun aBreakOutsideTheWorkTimeIsRefused() {
        // A 09:00 to 11:00 day leaves the offered 12:00 to 13:00 break outside the work time.
        setHours(R.id.week1_schedule_card, R.id.tuesday_switch, 9, 11)
        tap(R.id.week1_schedule_card, R.id.tuesday_add_break_button)
        pick(null, null) // 12:00 - 13:00
        assertEquals(activity.getString(R.string.RGroupSignIn_MessageToast_BreakTimeNotInWorkTimeRange, "09:00", "11:00"), ShadowToast.getTextOfLatestToast())
        // The refused break leaves its end time at 0.
        assertEquals(0L, saved.tuesdayBreakEndTime)
    }
}
