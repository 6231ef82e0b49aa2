/*
 * Tests the home screen by seeding appointments, opening the app and checking what each tap
 * starts. saveAppointment stores an appointment in the current group through
 * NewAppointmentsManager, and startedIntents drains the activities Robolectric recorded as
 * started. Because draining also clears the record, a test calls startedIntents once to discard
 * earlier starts, then again after its taps to read just those, in order. One test moves reminder
 * trigger times straight in the database to reach the overdue state.
 */
package net.selvovex.appointmentsplanner.home

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.appointments.view.NewAppointmentActivity
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.datastore.RemindersDBHelper
import net.selvovex.appointmentsplanner.day.DayActivity
import net.selvovex.appointmentsplanner.idle
import net.selvovex.appointmentsplanner.latestDialog
import net.selvovex.appointmentsplanner.openApp
import net.selvovex.appointmentsplanner.reminders.RemindersActivity
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Saves an appointment of the personal group; an SMS lead time also stores an SMS reminder. */
fun saveAppointment(title: String, start: Long, smsBefore: Long = 0, notificationBefore: Long = 0, number: String = "0711 222"): Appointment {
    // A one-hour appointment with the given lead times; the second SMS lead time is always zero.
    val appointment = Appointment.Builder().withTitle(title).withNumber(number).withStartTime(start).withDuration(3600L)
        .withNotificationBefore(notificationBefore).withSMSReminderBefore(smsBefore).withSMSReminderBefore2(0).build()
    // A text pattern is set only when an SMS lead time is given.
    if (smsBefore > 0) appointment.sMSReminderBeforeTextPattern = "See you soon"
    // The callback gets an error or null; check throws unless it is null, so a failed save fails
    // the test at once.
    NewAppointmentsManager.getOrCreateInstance().saveAppointmentToCurrentGroup(appointment) { check(it == null) }
    return appointment
}

/** The activities started so far, oldest first. */
fun startedIntents(activity: Activity): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun homeListsUpcomingAppointmentsAndOpensDayEditorAndNewAppointment() {
        val now = System.currentTimeMillis()
        // Started ten minutes ago, so it is running now; the other starts in two hours.
        saveAppointment("Running", now - 600_000)
        saveAppointment("Later", now + 7_200_000)
        val activity = openApp()
        // Measured and laid out by hand so view holders exist for both positions.
        val list = activity.findViewById<RecyclerView>(R.id.recycle_view).apply { measure(1000, 2000); layout(0, 0, 1000, 2000) }
        assertEquals(2, list.adapter!!.itemCount)

        // the running appointment comes first with its buttons out, the later one collapsed
        val running = list.findViewHolderForAdapterPosition(0)!!.itemView
        val later = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Running", running.findViewById<TextView>(R.id.text_home_pending_appointment_title).text)
        assertEquals(View.VISIBLE, running.findViewById<View>(R.id.image_editNumber).visibility)
        assertEquals(View.GONE, later.findViewById<View>(R.id.image_editNumber).visibility)
        // Tapping the collapsed card expands it and shows its buttons.
        later.performClick()
        assertEquals(View.VISIBLE, later.findViewById<View>(R.id.image_callNumber).visibility)
        // Discards starts recorded so far, so the later read holds only the four taps below.
        startedIntents(activity)

        later.findViewById<View>(R.id.image_callNumber).performClick()
        later.findViewById<View>(R.id.image_editNumber).performClick()
        val grid = activity.findViewById<GridView>(R.id.gridView)
        // Clicks the cell at position 10; the expected timestamp is read back from the grid's item
        // at that same position, a Date.
        grid.performItemClick(grid.getChildAt(10), 10, 10)
        activity.findViewById<View>(R.id.actionbarAddBtn).performClick()

        val started = startedIntents(activity)
        // Only the dial intent carries an action; the other three name a component.
        assertEquals(listOf(Intent.ACTION_DIAL, null, null, null), started.map { it.action })
        // The number is passed on as stored, space included.
        assertEquals("tel:0711 222", started[0].dataString)
        assertEquals(NewAppointmentActivity::class.java.name, started[1].component!!.className)
        // type 1 with the tapped appointment as a parcelable extra; for the add button only the
        // presence of the extra is checked.
        assertEquals(1, started[1].getIntExtra("type", 0))
        assertEquals("Later", started[1].getParcelableExtra<Appointment>("APPOINTMENT")!!.title)
        assertEquals(DayActivity::class.java.name, started[2].component!!.className)
        assertEquals((grid.getItemAtPosition(10) as java.util.Date).time, started[2].getLongExtra("TIMESTAMP", 0))
        assertEquals(NewAppointmentActivity::class.java.name, started[3].component!!.className)
        assertTrue(started[3].hasExtra("APPOINTMENT"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the fonts' own heights
    fun theMonthShowsItsLastWeekAndTheArrowsStepTheMonth() {
        val activity = openApp()
        val grid = activity.findViewById<GridView>(R.id.gridView)
        // Every day cell is attached as a child, and the last one must end within the grid's
        // height, so no week of the month is cut off.
        assertEquals(grid.count, grid.childCount)
        assertTrue(grid.getChildAt(grid.childCount - 1).bottom <= grid.height)
        val title = activity.findViewById<TextView>(R.id.monthTitle)
        val month = title.text.toString()
        val (previous, next) = listOf(R.id.previous_month_button, R.id.next_month_button).map { activity.findViewById<View>(it) }
        assertTrue(previous.width > 0 && next.width > 0)
        next.performClick()
        // next changes the title and previous brings back the starting one.
        assertFalse(month == title.text.toString())
        previous.performClick()
        assertEquals(month, title.text.toString())
    }

    @Test
    fun smsBannerCountsUnsentRemindersOpensThemAndCanBeTurnedOff() {
        val now = System.currentTimeMillis()
        // Starts in 40 minutes with a 30-minute SMS lead, so its reminder is due in 10 minutes:
        // today and not yet sent.
        saveAppointment("Today", now + 2_400_000L, smsBefore = 1_800_000L)
        var activity = openApp()
        val banner = activity.findViewById<View>(R.id.sms_reminder_banner)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(activity.getString(R.string.sms_banner_today_count, "1"), activity.findViewById<TextView>(R.id.banner_text).text)

        // an overdue reminder takes over, and the tap asks for the range from it to the end of today
        val overdue = now - 3_600_000L
        // Sets every stored reminder's trigger to an hour ago; the app is opened again so the
        // banner reads the new state.
        RemindersDBHelper.getInstance().writableDatabase.execSQL("UPDATE reminders SET timestamp_trigger = ?", arrayOf<Any>(overdue))
        activity = openApp()
        assertEquals(activity.getString(R.string.sms_banner_past_count, "1"), activity.findViewById<TextView>(R.id.banner_text).text)
        startedIntents(activity)
        activity.findViewById<View>(R.id.banner_card).performClick()
        // single() fails unless the banner tap started exactly one activity.
        val opened = startedIntents(activity).single()
        assertEquals(RemindersActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra("filter_sms_by_custom_range", false))
        // The range starts at the overdue trigger time.
        assertEquals(overdue, opened.getLongExtra("filter_start_date", 0))

        // closing asks once; "don't show again" turns the banner off for good
        activity.findViewById<View>(R.id.close_banner_button).performClick()
        idle()
        // The No button here both hides the banner and clears the preference checked below.
        latestDialog().findViewById<View>(R.id.btnNo).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sms_reminder_banner).visibility)
        assertFalse(ApplicationPreferences.getInstance().isShowSmsBanner())
    }
}
