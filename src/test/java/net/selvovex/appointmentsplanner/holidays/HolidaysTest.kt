/*
 * Drives the holidays screen under Robolectric end to end, through a few tap helpers. open()
 * builds and starts the activity, form() reaches the dialog fragment tagged "NewHolidayDialog",
 * and pickDates chains the start and end pickers that one tap on the start card brings up. Results
 * are checked against the holidays stored in ApplicationPreferences and against the adapter's
 * list, so each test reads state the activity itself wrote. form() only works while that dialog is
 * showing, so it must follow a tap on the add button or on a row.
 */
package net.selvovex.appointmentsplanner.holidays

import net.selvovex.appointmentsplanner.idle
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.holidays.view.HolidayAdapter
import net.selvovex.appointmentsplanner.holidays.view.HolidayItem
import net.selvovex.appointmentsplanner.holidays.view.HolidaysActivity
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HolidaysTest {

    /**
     * A getter, so each use asks ApplicationPreferences.getInstance() again rather than keeping
     * one object from when the test class was built.
     */
    private val prefs get() = ApplicationPreferences.getInstance()
    private lateinit var activity: HolidaysActivity
    private lateinit var controller: ActivityController<HolidaysActivity>

    /**
     * setup() takes the activity through create, start and resume; idle() then drains posted
     * main-looper work so the list and dialogs exist before the first tap.
     */
    private fun open() { controller = Robolectric.buildActivity(HolidaysActivity::class.java).setup(); activity = controller.get(); idle() }
    /**
     * Looked up again on each call because a rotation rebuilds the dialog; the !! calls throw if
     * the fragment has no showing dialog.
     */
    private fun form() = (activity.supportFragmentManager.findFragmentByTag("NewHolidayDialog") as DialogFragment).dialog!!.window!!.decorView
    private fun tap(root: View, id: Int) { root.findViewById<View>(id).performClick(); idle() }
    /**
     * The list is measured and laid out by hand so that a first child is attached to be clicked or
     * searched.
     */
    private fun row() = activity.findViewById<RecyclerView>(R.id.recyclerView).apply { measure(0, 0); layout(0, 0, 1000, 1000) }.getChildAt(0)
    /**
     * Reads the descriptions in the adapter's own order, so a test checks both the filter and the
     * ordering.
     */
    private fun listed() = (activity.findViewById<RecyclerView>(R.id.recyclerView).adapter as HolidayAdapter).holidays.map { it.description }

    /**
     * Millis for today plus `days`, at local midnight, or at 23:59:59.999 when endOfDay is set;
     * e.g. day(3, true) is the last millisecond of the day three days ahead, the end of a
     * whole-day holiday.
     */
    private fun day(days: Int, endOfDay: Boolean = false) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, days)
        if (endOfDay) set(Calendar.HOUR_OF_DAY, 23) else set(Calendar.HOUR_OF_DAY, 0)
        listOf(Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).forEach { set(it, if (endOfDay) 59 else 0) }
    }.timeInMillis

    /** Picks the start and then, in the picker that follows, the end date. */
    private fun pickDates(from: Int, to: Int) {
        // One tap opens the start picker and confirming it opens the end picker, so each round of
        // the loop takes the latest dialog instead of holding the first.
        tap(form(), R.id.startDateCard)
        listOf(from, to).forEach { days ->
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            // Only year, month and day go to the picker, so the time of day is left to the screen.
            Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }.let { picker.updateDate(it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DAY_OF_MONTH)) }
            // The idle() that follows lets the next picker, or the form, show before the next
            // round.
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
    }

    @Test
    fun aHolidayIsAddedEditedAndDeleted() {
        open()
        tap(activity.window.decorView, R.id.holidaysFab)
        pickDates(3, 5)
        form().findViewById<EditText>(R.id.customMessageEditText).setText("Trip")
        tap(form(), R.id.confirm)
        // whole days: from midnight to the end of the last day
        assertEquals(listOf(HolidayItem(null, day(3), day(5, true), "Trip")), prefs.holidays)
        tap(activity.window.decorView, R.id.holidaysFab) // the same days again are refused
        pickDates(3, 5)
        tap(form(), R.id.confirm)
        // A refused save shows a toast and leaves the form open, which is why decline is tapped
        // next to close it.
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast())
        tap(form(), R.id.decline)

        row().performClick() // a tap edits, and the form survives a rotation
        idle()
        // recreate() destroys and rebuilds the activity, so the reference is replaced; form() then
        // finds the restored dialog by its tag.
        activity = controller.recreate().get()
        idle()
        form().findViewById<EditText>(R.id.customMessageEditText).setText("Trip home")
        tap(form(), R.id.confirm)
        assertEquals(listOf("Trip home"), prefs.holidays.map { it.description })

        // The delete button must have a laid-out width, not just exist, before it is tapped.
        assertTrue(row().findViewById<View>(R.id.holiday_delete).width > 0)
        tap(row(), R.id.holiday_delete)
        // The holiday is removed only after yes in the confirmation dialog.
        tap(ShadowDialog.getLatestDialog().window!!.decorView, R.id.btnYes)
        assertEquals(emptyList<HolidayItem>(), prefs.holidays)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_events_view).visibility)
    }

    @Test
    fun inAGroupTheSwitchListsOnlyOwnHolidaysAndTheSpinnerSwitchesGroups() {
        // Seeds a group setup: the user's email matches the group's member email, the group is
        // selected, and personal and group holidays are stored apart so the group view and the
        // personal view can be told apart.
        val team = MyGroupItem("Team", "me@example.com", "g1")
        prefs.setUserEmail("me@example.com")
        prefs.setMyGroups(listOf(team))
        prefs.selectGroup(team, null)
        prefs.holidays = listOf(HolidayItem(null, day(1), day(1), "Personal"))
        prefs.setGroupHolidays(listOf(HolidayItem("me@example.com", day(2), day(2), "Mine"), HolidayItem("bo@example.com", day(4), day(4), "Bo's")), "g1")
        open()
        // Both members' group holidays are listed and the personal one is not.
        assertEquals(listOf("Bo's", "Mine"), listed())

        // The toggle keeps only holidays whose owner email equals the user's.
        tap(activity.window.decorView, R.id.toggleSwitch)
        assertEquals(listOf("Mine"), listed())

        activity.findViewById<Spinner>(R.id.groupSpinner).setSelection(0) // the personal group
        idle()
        assertEquals(listOf("Personal"), listed())
        // In the personal group the toggle row is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.toggleRow).visibility)
    }
}
