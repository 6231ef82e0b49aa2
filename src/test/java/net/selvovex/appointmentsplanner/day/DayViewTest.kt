/*
 * Opens DayActivity the way the home calendar does, with an intent holding a day's midnight, and
 * checks what the day page shows and starts. Pages are found as fragments whose day equals that
 * midnight. Taps on hour rows, cards and header buttons are checked through the next started
 * activity or the newest dialog or window. Because a relaunch within a second is dropped,
 * newLaunch() resets the activity's static launch time. It runs before each test and again before
 * any second open, and it also marks the time-slot design as chosen so that dialog stays away.
 */
package net.selvovex.appointmentsplanner.day

import net.selvovex.appointmentsplanner.settle
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper
import net.selvovex.appointmentsplanner.holidays.view.HolidayItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.Utils
import net.selvovex.appointmentsplanner.utils.WorkScheduleUtils
import net.selvovex.appointmentsplanner.utils.billing.GracePeriodManager
import net.selvovex.appointmentsplanner.workschedule.view.WorkScheduleCloudItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** Job 7, the day view, opened as the home calendar opens it: DayActivity with a day's midnight. */
@RunWith(RobolectricTestRunner::class)
class DayViewTest {

    private val prefs get() = ApplicationPreferences.getInstance()
    /**
     * The date moves on a week and is then set to that week's Monday at 0:00. The work schedule
     * helper below defines hours for Mondays only.
     */
    private val day = Calendar.getInstance().apply { // next week's Monday
        add(Calendar.DAY_OF_YEAR, 7); set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Before
    fun newLaunch() { // a launch within a second of the last one is dropped
        // The static field is reset through reflection. Without this, a second open() in the same
        // test would start nothing.
        DayActivity::class.java.getDeclaredField("lastLaunchMillis").apply { isAccessible = true }.setLong(null, 0L)
        prefs.isTimeSlotChosen = true
    }

    @Test
    fun dayShowsItsAppointmentsASlotOpensTheEditorAndACardItsMenu() {
        // With the design not yet chosen, opening the day shows DayTimeSlotDesignDialog under the
        // tag "DayPreferencesDialog" and marks the choice as made.
        prefs.isTimeSlotChosen = false
        save("Ann", day + 10 * HOUR)
        val a = open()
        assertTrue(a.supportFragmentManager.findFragmentByTag("DayPreferencesDialog") is DayTimeSlotDesignDialog)
        assertTrue(prefs.isTimeSlotChosen)
        // The children of parentLayout after the first one are appointment cards, and exactly one
        // card is expected for Ann.
        val cards = page(a).findViewById<ViewGroup>(R.id.parentLayout).children.drop(1).toList()
        assertEquals(listOf("Ann"), cards.map { it.findViewById<TextView>(R.id.title).text.toString() }) // laid out once

        // Hour row 14 opens the editor at day + 14 h.
        page(a).findViewById<ViewGroup>(R.id.hoursLayout).getChildAt(14).performClick()
        assertEquals(day + 14 * HOUR, startOf(a))
        cards[0].performClick()
        // Item 0 of the card's popup is edit. It starts the editor with type 1 and the card's
        // appointment.
        menu().performItemClick(null, 0, 0) // edit
        val edit = shadowOf(a).nextStartedActivity
        assertEquals(1, edit.getIntExtra("type", 0))
        assertEquals("Ann", edit.getParcelableExtra<Appointment>("APPOINTMENT")!!.title)
    }

    @Test
    fun theFreeLimitStopsNewAppointmentsAndThePaidStateLiftsItWithTheBanner() {
        // Twenty appointments reach the free limit. The ad shows, and the add button opens a
        // dialog instead of the editor.
        repeat(20) { save("Client $it", day + 8 * HOUR + it * 60_000L) }
        var a = open()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.adView).visibility)
        page(a).findViewById<ViewGroup>(R.id.hoursLayout).getChildAt(14).performClick()
        a.findViewById<View>(R.id.actionbarAddBtn).performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // The paid flags and a purchase token are stored before a fresh launch. The ad is then
        // gone and the add button opens the editor on this day.
        prefs.putBoolean("IS_FULL_PREMIUM", true) // as BillingManager.activatePremium
        prefs.putString("ACTIVE_SKU", SKU)
        GracePeriodManager.savePurchaseToken("test-purchase-token", SKU)
        newLaunch()
        a = open()
        assertEquals(View.GONE, a.findViewById<View>(R.id.adView).visibility)
        a.findViewById<View>(R.id.actionbarAddBtn).performClick()
        assertEquals(day, Utils.getStartOfDay(startOf(a)))
    }

    @Test
    fun landscapeShowsThreeDaysFromTheDayOnScreenAndTheArrowsMoveByThree() {
        prefs.isThreeDayViewEnabled = true
        val controller = Robolectric.buildActivity(DayActivity::class.java, intent()).setup()
        settle()
        // The comment gives item 23 as the next day.
        controller.get().findViewById<ViewPager>(R.id.pager).currentItem = 23 // the next day
        RuntimeEnvironment.setQualifiers("+land")
        val a = controller.recreate().get()
        settle()
        val three = a.supportFragmentManager.findFragmentByTag("three_new_day_fragment") as ThreeNewDayFragment
        // After rotating, the three-day fragment holds day, day + 1 and day + 2.
        assertEquals((0..2).map { Utils.addDays(day, it) }, three.childFragmentManager.fragments.map { (it as NewDayFragment).dayTimestamp })
        three.requireView().findViewById<View>(R.id.threeShiftForwardButton).performClick()
        a.findViewById<View>(R.id.actionbarAddBtn).performClick()
        // One forward shift moves by three days. The next day selected before rotating (day + 1)
        // plus three gives day + 4 for the add button.
        assertEquals(Utils.addDays(day, 4), Utils.getStartOfDay(startOf(a)))
    }

    @Test
    fun preferencesRebuildTheGridInTheChosenSlotsAndADesignChangeReopensTheDay() {
        val a = open()
        page(a).findViewById<View>(R.id.toolbarSettings).performClick()
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        // Per the comment, spinner position 2 is 20 minutes. After saving, the grid is rebuilt
        // with that slot size, so row 9 gains a minute40 cell that opens 9:40.
        dialog.findViewById<Spinner>(R.id.dialogDayPreferencesAppDifferenceSpinner).setSelection(2) // 20 minutes
        dialog.findViewById<View>(R.id.saveButton).performClick()
        settle()
        page(a).findViewById<ViewGroup>(R.id.hoursLayout).getChildAt(9).findViewById<View>(R.id.minute40).performClick()
        assertEquals(day + 9 * HOUR + 40 * 60_000L, startOf(a))

        page(a).findViewById<View>(R.id.toolbarSettings).performClick()
        settle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogDayPreferencesTimeslotDesignBtn).performClick()
        settle()
        val design = ShadowDialog.getLatestDialog()
        // Choosing the old design and saving sets the preference, relaunches the day with the same
        // TIMESTAMP and finishes this activity.
        design.findViewById<View>(R.id.option_timeslot_old).performClick()
        design.findViewById<View>(R.id.button_save).performClick()
        assertTrue(prefs.isOldStyleEnabled)
        assertEquals(day, shadowOf(a).nextStartedActivity.getLongExtra("TIMESTAMP", 0))
        assertTrue(a.isFinishing)
    }

    @Test
    fun theHeaderShowsBackTheThreeDayToggleAndThePreferencesInBothStyles() {
        // Runs in both styles, whose header ids differ. Index 0 is back, 1 the three-day toggle
        // and 2 the preferences, in both lists.
        listOf(false, true).forEach { old ->
            prefs.isOldStyleEnabled = old
            prefs.isThreeDayViewEnabled = false
            newLaunch()
            val a = open()
            val ids = if (old) listOf(R.id.btnBack, R.id.menuBtn, R.id.btnSettings) else listOf(R.id.backBtn, R.id.dayTab, R.id.toolbarSettings)
            val header = ids.map { a.findViewById<View>(it) }
            // Every header view must have been laid out with a nonzero size.
            assertTrue(header.all { it.width > 0 && it.height > 0 })
            assertTrue(a.findViewById<FloatingActionButton>(R.id.actionbarAddBtn).drawable != null)
            header[2].performClick()
            settle()
            assertTrue(a.supportFragmentManager.findFragmentByTag("DayPreferencesDialog") is DayPreferencesDialog)
            header[1].performClick()
            // The toggle turns the three-day view on from the false set above.
            assertTrue(prefs.isThreeDayViewEnabled)
            header[0].performClick()
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun hoursOffWorkAndTheBreakAreShadedAndAHolidayIsNamed() {
        workNineToFiveWithABreakAtOne()
        // A holiday running from day to day, titled "Trip", is shown as "Holiday\nTrip".
        prefs.holidays = listOf(HolidayItem(null, day, day, "Trip"))
        val page = page(open())
        assertEquals("Holiday\nTrip", page.findViewById<TextView>(R.id.holiday).text.toString())
        val rows = page.findViewById<ViewGroup>(R.id.hoursLayout).children.toList()
        // Among rows 8 to 17, only 8, 13 and 17 show the separator. These are the hours before
        // work, the one-hour break and the hour work ends.
        assertEquals(listOf(8, 13, 17), (8..17).filter { rows[it].findViewById<View>(R.id.seperatorContainer).visibility == View.VISIBLE })
    }

    @Test
    fun oldStyleListsTheWorkHoursWithTheirCardsAndFoldsTheBreakIntoOneRow() {
        workNineToFiveWithABreakAtOne()
        prefs.isOldStyleEnabled = true
        save("Ann", day + 10 * HOUR)
        val a = open()
        // row() returns null for positions that have no row, so only the work hours and the folded
        // break produce labels.
        val labels = (0..23).mapNotNull { row(a, it)?.findViewById<TextView>(R.id.cardview_single_hour_time)?.text?.toString() }
        assertEquals(listOf("09:00", "10:00", "11:00", "12:00", "Break: 13:00 - 14:00", "14:00", "15:00", "16:00"), labels)
        // Ann's card sits in the 10:00 row. Clicking it opens a menu with items, and clicking the
        // 14:00 row opens the editor at day + 14 h.
        val card = row(a, 10)!!.findViewById<ViewGroup>(R.id.cardview_single_hour_slot_container).getChildAt(0)
        assertEquals("Ann", card.findViewById<TextView>(R.id.cardview_single_appointment_titleView).text)
        card.performClick()
        assertTrue(menu().count > 0)
        row(a, 14)!!.performClick()
        assertEquals(day + 14 * HOUR, startOf(a))
    }

    private fun workNineToFiveWithABreakAtOne() {
        // Schedule times are seconds after midnight, so 9 × 3600 is 09:00. Break 0 runs from 13:00
        // to 14:00 on Monday.
        prefs.set24HourFormat(true)
        prefs.workSchedule = WorkScheduleCloudItem().apply {
            mondayStartTime = 9 * 3600L
            mondayEndTime = 17 * 3600L
            WorkScheduleUtils.setBreakTimes(this, Calendar.MONDAY, 0, 13 * 3600L, 14 * 3600L)
        }
    }

    /**
     * Writes directly to AppointmentsDBHelper with a duration of 3600.
     */
    private fun save(title: String, start: Long) =
        AppointmentsDBHelper.getInstance().addAppointment(Appointment.Builder().withTitle(title).withStartTime(start).withDuration(3600L).build())

    private fun intent() = Intent(RuntimeEnvironment.getApplication(), DayActivity::class.java).putExtra("TIMESTAMP", day)

    private fun open(): DayActivity = Robolectric.buildActivity(DayActivity::class.java, intent()).setup().get().also { settle() }

    /**
     * The page whose fragment shows this day. first() throws if no such fragment is attached.
     */
    private fun page(a: DayActivity) = a.supportFragmentManager.fragments.filterIsInstance<NewDayFragment>().first { it.dayTimestamp == day }.requireView()

    private fun row(a: DayActivity, at: Int): View? {
        // Uses the old style's DayFragment list for the same day. Scrolling lays out the position,
        // and the holder is null if the list has no item there.
        val list = a.supportFragmentManager.fragments.filterIsInstance<DayFragment>().first { it.timestamp == day }
            .requireView().findViewById<RecyclerView>(R.id.appointmentsRecyclerView)
        list.scrollToPosition(at)
        settle()
        return list.findViewHolderForAdapterPosition(at)?.itemView
    }

    /**
     * Reads the start time of the appointment in the next started activity. That intent is taken
     * from the queue, so each call consumes one start.
     */
    private fun startOf(a: DayActivity) = shadowOf(a).nextStartedActivity.getParcelableExtra<Appointment>("APPOINTMENT")!!.startTime

    /** The card's popup menu, in the newest window. */
    private fun menu(): ListView {
        settle()
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val roots = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        fun find(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        return find(roots.last() as View)!!
    }

    private companion object {
        const val HOUR = 3_600_000L
        const val SKU = "net.selvovex.appointments.one.month"
    }
}
