/*
 * Exercises the settings categories opened through shared helpers: it clicks rows and confirms
 * radio or yes/no dialogs. It then checks ApplicationPreferences, night mode, the appointment and
 * person stores, and the intents passed back to the main screen. tap() and choose() drain the main
 * looper after each click, so whatever a click produces is in place before the next lookup.
 * Singletons are read through getters, never held across steps.
 */
package net.selvovex.appointmentsplanner.dialogs

import net.selvovex.appointmentsplanner.midnight
import net.selvovex.appointmentsplanner.openFromDrawer
import net.selvovex.appointmentsplanner.openSettingsCategory
import android.app.DatePickerDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatDelegate
import net.selvovex.appointmentsplanner.MainActivity
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.datastore.PersonsDBHelper
import net.selvovex.appointmentsplanner.theme.Theme
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val prefs get() = ApplicationPreferences.getInstance()
    private val manager get() = NewAppointmentsManager.getOrCreateInstance()

    /**
     * Clicks the view by id, then idles the main looper so any dialog or activity change the click
     * posted has run.
     */
    private fun tap(root: View, id: Int) { root.findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Decor view of the latest dialog, so findViewById searches only that dialog.
     */
    private fun latest() = ShadowDialog.getLatestDialog().window!!.decorView

    /** Checks the labelled choice of the open radio dialog and confirms it. */
    private fun choose(label: String) {
        val group = latest().findViewById<RadioGroup>(R.id.radioGroup1)
        (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.first { it.text == label }.performClick()
        tap(latest(), R.id.buttonConfirm)
    }

    @Test
    fun aCategoryShowsItsOwnRowsAndAChangedDisplayFormatReachesTheMainScreen() {
        val main = openFromDrawer<SettingsMainActivity>(R.string.main_menu_settings).get()
        val settings = openSettingsCategory(R.id.settingsCategory1, main)
        // the data buttons stand in every category
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE),
            listOf(R.id.theme_button, R.id.go_to_date, R.id.persons_button, R.id.button_delete_all).map { settings.findViewById<View>(it).visibility })
        assertEquals(settings.getString(R.string.start_week_with_sunday), (settings.findViewById<ViewGroup>(R.id.status_button).getChildAt(0) as TextView).text.toString())

        tap(settings.window.decorView, R.id.reminder_mode_button)
        // Picking the fourth entry of reminder_mode is checked by is24HourFormat turning false.
        choose(settings.resources.getStringArray(R.array.reminder_mode)[3])
        assertFalse(prefs.is24HourFormat)
        settings.finish()
        // S18: the main screen is told to refresh
        shadowOf(main).receiveResult(settings.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        main.finish()
        assertTrue(shadowOf(main).resultIntent.getBooleanExtra("REFRESH_ALL", false))
    }

    @Test
    fun choosingTheDarkThemeTurnsNightModeOnAndRestartsTheMainScreen() {
        val settings = openSettingsCategory(R.id.settingsCategory2)
        tap(settings.window.decorView, R.id.theme_button)
        choose(settings.getString(R.string.theme_dark))
        assertEquals(Theme.DARK, prefs.theme)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        settings.finish()
        // Finishing settings after the theme change starts MainActivity again.
        assertEquals(MainActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun deletingFromADateKeepsEarlierAppointmentsAndDeleteAllRemovesTheRest() {
        // Two appointments, on day 1 and day 3, each at 10:00 (36,000,000 ms after midnight).
        listOf(1, 3).forEach { manager.saveAppointmentToCurrentGroup(Appointment.Builder().withTitle("A$it").withNumber("0700")
            .withStartTime(midnight(it) + 36_000_000L).withDuration(1_800L).build()) {} }
        // Precondition: some persons exist, so the later empty check shows that the persons button
        // removed them.
        assertFalse(PersonsDBHelper.getInstance().allPersons.isEmpty())
        val settings = openSettingsCategory(R.id.settingsCategory3)
        tap(settings.window.decorView, R.id.go_to_date)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // the day of the later appointment, which starts at 10:00
        Calendar.getInstance().apply { timeInMillis = midnight(3) }.let { picker.updateDate(it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DAY_OF_MONTH)) }
        // android.R.id.button1 is the date dialog's positive button.
        tap(picker.window!!.decorView, android.R.id.button1)
        tap(latest(), R.id.btnYes)
        // Day 1 keeps its appointment and day 3 loses it, so deleting from a date includes that
        // date itself.
        assertEquals(listOf(1, 0), listOf(1, 3).map { manager.getAppointmentsOnDate(midnight(it)).size })

        tap(settings.window.decorView, R.id.persons_button)
        tap(latest(), R.id.btnYes)
        assertTrue(PersonsDBHelper.getInstance().allPersons.isEmpty())

        tap(settings.window.decorView, R.id.button_delete_all)
        tap(latest(), R.id.btnYes)
        // Delete all then removes the one appointment left.
        assertEquals(0, manager.countAppointments())
    }
}
