/*
 * Drives NewAppointmentActivity as a user would. It is built from an intent carrying an
 * Appointment and a type, and its rows are tapped to open date, time, reminder and price dialogs.
 * Those dialogs are filled in through whichever dialog was shown last, and the form is saved
 * through a menu item. Every helper that clicks calls idle() afterwards, so posted work has run
 * before the next dialog is read. Because the dialog helpers only ever see the newest dialog, each
 * one must follow the tap that opened it. Results are then checked in NewAppointmentsManager,
 * RemindersDBHelper and the activity's started intents.
 */
package net.selvovex.appointmentsplanner.appointments

import net.selvovex.appointmentsplanner.idle
import android.Manifest
import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.appointments.view.NewAppointmentActivity
import net.selvovex.appointmentsplanner.customViews.HourPickerView
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.datastore.RemindersDBHelper
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.Utils
import net.selvovex.appointmentsplanner.utils.billing.BillingManager
import net.selvovex.appointmentsplanner.workschedule.view.WorkScheduleCloudItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** The appointment editor driven through its rows, pickers and menu as a user would. */
@RunWith(RobolectricTestRunner::class)
class NewAppointmentTest {

    /**
     * These getters ask the singleton afresh on each use and hold no instance, so they also see a
     * BillingManager-style reset made in the middle of a test.
     */
    private val prefs get() = ApplicationPreferences.getInstance()
    private val manager get() = NewAppointmentsManager.getOrCreateInstance()
    /**
     * dialog() is the newest dialog of any kind. alert() casts it to the androidx AlertDialog, so
     * calling alert() while a DatePickerDialog or a plain Dialog is on top throws
     * ClassCastException.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun alert() = dialog() as AlertDialog

    /**
     * setup() runs the activity through create, start and resume. The type extra is 0 for a new
     * appointment and 1 when editing, as in the edit test.
     */
    private fun open(appointment: Appointment, type: Int = 0): NewAppointmentActivity = Robolectric.buildActivity(NewAppointmentActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), NewAppointmentActivity::class.java).putExtra("APPOINTMENT", appointment).putExtra("type", type)
    ).setup().get().also { idle() }

    /**
     * tap asserts the view is shown before clicking, so a hidden row fails the test instead of
     * being clicked silently. type sets text without idling, because later steps read the text
     * directly.
     */
    private fun NewAppointmentActivity.tap(id: Int) = findViewById<View>(id).let { assertTrue(it.isShown); it.performClick(); idle() }
    private fun NewAppointmentActivity.type(id: Int, text: String) = findViewById<EditText>(id).let { assertTrue(it.isShown); it.setText(text) }
    /**
     * Saving is triggered by clicking the menu item with id R.id.refresh.
     */
    private fun NewAppointmentActivity.save() { shadowOf(this).clickMenuItem(R.id.refresh); idle() }
    /**
     * Returns today's date moved by the given number of days, at hour:minute with seconds and
     * milliseconds cleared. For example, inDays(3, 10, 30) is three days from now at 10:30:00.000
     * local time, and adding days rolls over into the next month when needed.
     */
    private fun inDays(days: Int, hour: Int, minute: Int = 0) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, days); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Keeps the picker's current date and replaces only the hour and minute before pressing done.
     * The same dialog layout serves the start time and the duration.
     */
    private fun pickTime(hour: Int, minute: Int) = dialog().run {
        val picker = findViewById<HourPickerView>(R.id.hour_picker)
        picker.timestamp = Calendar.getInstance().apply { timeInMillis = picker.timestamp; set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute) }.timeInMillis
        findViewById<View>(R.id.dialog_done).performClick(); idle()
    }

    /** The reminder/template picker: switched on, a lead time chosen, OK; returns the lead time shown. */
    private fun pickReminder(item: Int?, switchOn: Boolean = false) = alert().run {
        // The switch must be turned on before the spinner is used, for rows whose reminder starts
        // off.
        if (switchOn) (findViewById<View>(R.id.choose_time_before_switch) as CompoundButton).isChecked = true
        val spinner = findViewById<Spinner>(R.id.choose_time_before_spinner)
        // A null item leaves the spinner's default choice in place. If the dialog has no spinner
        // at all, the returned text is the string "null".
        item?.let { spinner!!.setSelection(it) }; idle()
        getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        spinner?.selectedItem.toString()
    }

    /**
     * Ticks the don't-ask-again box and declines with the negative button. The next reminder row
     * in the same test then opens without this prompt.
     */
    private fun answerBatteryPrompt() = alert().run {
        findViewById<CheckBox>(R.id.checkbox)!!.isChecked = true // don't ask again
        getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
    }

    @Test
    fun filledFormIsShownStoredAsEnteredAndConfirmed() {
        // SEND_SMS is granted so that saving can go on to send the confirmation SMS. The three
        // preferences turn on the address, price and confirm-SMS rows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS)
        listOf(prefs::setShowAddress, prefs::setShowPriceField, prefs::setShowConfirmSmsField).forEach { it(true) } // notes stay off
        val act = open(Appointment.createDefaultAppointment())
        // With these preferences the discount row stays hidden.
        assertFalse(act.findViewById<View>(R.id.discountView).isShown)
        val fields = listOf("Ann Lee", "0722000111", "Main St 1", "haircut")
        listOf(R.id.nameField, R.id.notesView, R.id.amountView, R.id.emailField).zip(fields).forEach { (id, text) -> act.type(id, text) }
        val start = inDays(3, 10, 30)
        val day = Calendar.getInstance().apply { timeInMillis = start }
        // This row opens a DatePickerDialog. It is set to the day of start and confirmed with its
        // positive button.
        act.tap(R.id.subjectContainer)
        (dialog() as DatePickerDialog).run { updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)); getButton(DatePickerDialog.BUTTON_POSITIVE).performClick() }
        idle()
        // Start time 10:30. The duration picker is set to 1:30, which is stored as 5400 (1 × 3600
        // + 30 × 60).
        act.tap(R.id.subjectContainer2); pickTime(10, 30)
        act.tap(R.id.recurringView); pickTime(1, 30)
        // The first reminder tap shows the battery prompt before the picker. Spinner index 4 is
        // stored as notificationBefore 3_600_000, and index 5 on the copy row as sMSReminderBefore
        // 7_200_000.
        act.tap(R.id.repeatHead); answerBatteryPrompt()
        val lead = pickReminder(4)
        act.tap(R.id.copyView); pickReminder(5, switchOn = true) // no battery prompt any more
        // The price dialog takes an amount and a currency, which the row shows as "EUR 25.5".
        act.tap(R.id.privacyHead)
        alert().run { findViewById<EditText>(R.id.price)!!.setText("25.5"); findViewById<EditText>(R.id.text)!!.setText("EUR"); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        // The row is switched on and its default choice is kept.
        act.tap(R.id.statusView); pickReminder(null, switchOn = true)

        // Checks the text each row shows: the formatted date, the hour, the duration summary built
        // from "1" and "30", the lead time returned by pickReminder, and the price.
        assertEquals(listOf(Utils.formatDate(start), Utils.formatHour(start), act.getString(R.string.summary_one_hour_minutes, "1", "30"), lead, "EUR 25.5"),
            listOf(R.id.subjectView, R.id.subjectView2, R.id.repeatSummaryView, R.id.repeatView, R.id.recurringView2).map { act.findViewById<TextView>(it).text.toString() })
        // The entered name must appear in both the contact row and the reminder detail.
        assertTrue(listOf(R.id.personPhoneView, R.id.reminderDetailView).all { act.findViewById<TextView>(it).text.contains("Ann Lee") })

        // Saving first shows an alert about SMS reminders, then a dialog whose btnYes saves and
        // sends the confirmation.
        act.save()
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() // about SMS reminders
        dialog().findViewById<View>(R.id.btnYes).performClick(); idle() // save, then send the confirmation
        // single() also fails the test if more than one row, or none, was stored.
        val saved = manager.getAppointmentsAll().single()
        assertEquals(fields + listOf(5400L, 3_600_000L, 7_200_000L, 25.5, "EUR"), listOf(saved.title, saved.number, saved.address,
            saved.description, saved.duration, saved.notificationBefore, saved.sMSReminderBefore, saved.price, saved.currency))
        // The stored start may lie 0 to 49 ms after the chosen minute. A reminder row must exist
        // for the saved appointment.
        assertTrue(saved.startTime - start in 0..49 && RemindersDBHelper.getInstance().hasReminder(saved))
        // The confirmation opens an smsto: URI built from the entered number. The editor then
        // finishes.
        assertEquals("smsto:0722000111", shadowOf(act).nextStartedActivity.dataString)
        assertTrue(act.isFinishing)
    }

    @Test
    fun saveIsRefusedWithoutTitleWarnedInThePastOrOnADayOffAndBlockedAtTheFreeLimitOnly() {
        // The default appointment starts now and has no title, so this save stores nothing. Its
        // dialog is dismissed before going on.
        val act = open(Appointment.createDefaultAppointment()) // starts now, so in the past
        act.save()
        assertTrue(manager.getAppointmentsAll().isEmpty())
        dialog().dismiss()
        // Once a title is set, saving shows a dialog with the "saved" message, and btnYes stores
        // the appointment.
        act.type(R.id.nameField, "Bob"); act.save()
        assertEquals(act.getString(R.string.saved), dialog().findViewById<TextView>(R.id.message).text.toString())
        dialog().findViewById<View>(R.id.btnYes).performClick(); idle()
        assertEquals(listOf("Bob"), manager.getAppointmentsAll().map { it.title })

        // These 19 saves, added to "Bob", make 20 rows, which is the count the limit message
        // names.
        repeat(19) { manager.saveAppointmentToCurrentGroup(Appointment.Builder().withTitle("C$it").withStartTime(inDays(1, 8, it)).build()) {} }
        val full = open(Appointment.createDefaultAppointment().apply { startTime = inDays(2, 9) })
        full.type(R.id.nameField, "Over"); full.save()
        // The title joins the free-limit text with "20" and the upgrade text, separated by a
        // newline.
        assertEquals(full.getString(R.string.can_schedule_free, "20") + "\n" + full.getString(R.string.restriction_upgrade_to_reach_goals),
            dialog().findViewById<TextView>(R.id.titleView).text.toString())
        // actionButton1 closes the editor without saving, so the count stays 20.
        dialog().findViewById<View>(R.id.actionButton1).performClick(); idle()
        assertTrue(full.isFinishing && manager.countAppointments() == 20)

        // the paid state as BillingManager.activatePremium writes it, read by a new BillingManager
        prefs.putBoolean("IS_FULL_PREMIUM", true); prefs.putString("ACTIVE_SKU", "subscribe_one_month_new")
        // Clearing the instance forces a new BillingManager to read the paid flags just written.
        BillingManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val paid = open(Appointment.createDefaultAppointment().apply { startTime = inDays(2, 9) })
        // In the paid state no dialog is showing and the ad view is hidden.
        assertFalse(dialog().isShowing || paid.findViewById<View>(R.id.adView).isShown)
        // With -1 as the start time on all seven days, both the date dialog and the save show the
        // same day-off text.
        prefs.workSchedule = WorkScheduleCloudItem().apply { mondayStartTime = -1; tuesdayStartTime = -1; wednesdayStartTime = -1
            thursdayStartTime = -1; fridayStartTime = -1; saturdayStartTime = -1; sundayStartTime = -1 }
        val dayOff = paid.getString(R.string.overlap_warning) + "\n" + paid.getString(R.string.schedule_anyway)
        // The date is confirmed unchanged, which shows the warning as an AlertDialog. Its positive
        // button keeps the date.
        paid.tap(R.id.subjectContainer); (dialog() as DatePickerDialog).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(dayOff, alert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // On save the same warning appears in the custom dialog. btnYes stores the appointment, so
        // a 21st row passes the limit in the paid state.
        paid.type(R.id.nameField, "Paid"); paid.save()
        assertEquals(dayOff, dialog().findViewById<TextView>(R.id.message).text.toString())
        dialog().findViewById<View>(R.id.btnYes).performClick(); idle()
        assertEquals(21, manager.countAppointments())
    }

    @Test
    fun editUpdatesTheRowAndARecurringEditChangesTheChosenOccurrenceAndTheFollowingOnes() {
        // Opening with type 1 edits the stored row in place, and the list still holds one
        // appointment.
        manager.saveAppointmentToCurrentGroup(Appointment.Builder().withTitle("Single").withStartTime(inDays(1, 9)).build()) {}
        open(manager.getAppointmentsAll().single(), 1).run { type(R.id.nameField, "Single edited"); save() }
        assertEquals(listOf("Single edited"), manager.getAppointmentsAll().map { it.title })

        // expandRecurrence turns the weekly rule with 3 occurrences into three rows, which are
        // saved in one call.
        manager.saveAppointments(manager.expandRecurrence(Appointment.Builder().withTitle("Weekly").withStartTime(inDays(2, 11)).withRecurring(true)
            .withRecurringType(Appointment.RECURRING_TYPE_WEEKLY).withRecurringInterval(1).withRecurringStartTime(inDays(2, 11)).withRecurringOccurrences(3).build())) {}
        // The lambda queries again on each call, sorted by start, so index 1 is always the middle
        // occurrence.
        val series = { manager.getAppointmentsAll().filter { it.isRecurring == true }.sortedBy { it.startTime } }
        // Saving an edited occurrence asks how far the change reaches. Radio child 1 leaves the
        // first occurrence as it was and renames the second and third.
        open(series()[1], 1).run { type(R.id.nameField, "Weekly late"); save() }
        dialog().findViewById<RadioGroup>(R.id.radioGroup1).getChildAt(1).performClick() // this and the following
        dialog().findViewById<View>(R.id.buttonConfirm).performClick(); idle()
        assertEquals(listOf("Weekly", "Weekly late", "Weekly late"), series().map { it.title })
    }

    @Test
    fun batteryPromptsComeBeforeAReminderUntilTheUserTurnsThemOff() {
        // The package manager is made to resolve the maker's battery activity for ACTION_MAIN.
        // This adds a second prompt after the battery-optimisation one.
        val samsung = ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).run { addActivityIfNotPresent(samsung); addIntentFilterForActivity(samsung, IntentFilter(Intent.ACTION_MAIN)) }
        val act = open(Appointment.createDefaultAppointment())
        // On the first tap both prompts come before the reminder picker. Ticking don't-ask-again
        // on each lets the second tap open the picker directly.
        act.tap(R.id.repeatHead)
        answerBatteryPrompt() // battery optimisation
        answerBatteryPrompt() // the maker's battery manager
        assertTrue(dialog().findViewById<View>(R.id.choose_time_before_spinner) != null)
        dialog().dismiss()
        act.tap(R.id.repeatHead)
        assertTrue(dialog().findViewById<View>(R.id.choose_time_before_spinner) != null)
    }
}
