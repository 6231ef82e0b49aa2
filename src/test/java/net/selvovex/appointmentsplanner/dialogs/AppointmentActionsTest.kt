/*
 * Drives the appointment popup menu and the colour-label sheet through Robolectric activities,
 * then checks the NewAppointmentsManager store, the started intents and the editor's views. The
 * first test seeds a weekly series and builds the menu for one occurrence. It then fires the menu
 * items in turn, so the started-activity queue, the status dialog and the delete dialog are read
 * in that order. The second test adds a labelled service through a chain of dialogs, then picks
 * it.
 */
package net.selvovex.appointmentsplanner.dialogs

import net.selvovex.appointmentsplanner.idle
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.appointments.view.NewAppointmentActivity
import net.selvovex.appointmentsplanner.customViews.HourPickerView
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** The appointment popup menu and the services (colour labels) sheet, as a user drives them. */
@RunWith(RobolectricTestRunner::class)
class AppointmentActionsTest {

    /**
     * A getter, so each use calls getOrCreateInstance() again instead of keeping one instance from
     * construction.
     */
    private val manager get() = NewAppointmentsManager.getOrCreateInstance()
    /**
     * Returns whichever dialog was shown last, so each lookup depends on the click made just
     * before it.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()

    @Test
    fun popupItemsCallMessageMapDuplicateAndDeleteTheFollowingOccurrences() {
        ApplicationPreferences.getInstance().setShowStatusField(true)
        // One day (86,400,000 ms) from now, so every occurrence lies in the future.
        val start = System.currentTimeMillis() + 86_400_000L
        manager.saveAppointments(manager.expandRecurrence(Appointment.Builder().withTitle("Weekly").withNumber("0700").withAddress("Road 1")
            .withStartTime(start).withRecurring(true).withRecurringType(Appointment.RECURRING_TYPE_WEEKLY).withRecurringInterval(1)
            .withRecurringStartTime(start).withRecurringOccurrences(3).build())) {}
        // Sorted by start, so index 0 is the first occurrence and index 1 the second, the one the
        // menu is built for.
        val series = manager.getAppointmentsAll().sortedBy { it.startTime }
        // The theme is set before setup() runs onCreate, since a theme only affects views inflated
        // after it is set.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppTheme) }.setup().get()
        // The anchor is attached to the window's decor view so the popup has an on-screen view to
        // anchor to.
        val anchor = View(activity).also { (activity.window.decorView as ViewGroup).addView(it) }

        val menu = AppointmentPopupMenu.createMenu(activity, anchor, series[1]).menu
        assertFalse((0 until menu.size()).map { menu.getItem(it) }.any { it.isVisible && it.title.isNullOrBlank() })
        // Each item is fired and its started activity is popped at once. An intent with a URI
        // yields its data string; any other yields class name, type extra (-1 if absent) and the
        // appointment's title.
        val started = listOf(R.id.check_in, R.id.stopwatch, R.id.show_on_map, R.id.duplicate).map {
            menu.performIdentifierAction(it, 0)
            shadowOf(activity).nextStartedActivity.let { i -> i.dataString ?: "${i.component!!.shortClassName}:${i.getIntExtra("type", -1)}:${i.getParcelableExtra<Appointment>("APPOINTMENT")!!.title}" }
        }
        assertEquals(listOf("tel:0700", "sms:0700", "geo:0,0?q=Road+1", ".appointments.view.NewAppointmentActivity:2:Weekly"), started)

        // Marks the second occurrence complete through the status dialog, matching the radio
        // choice by its shown text.
        menu.performIdentifierAction(R.id.status, 0); idle()
        dialog().findViewById<RadioGroup>(R.id.radioGroup1).let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }
            .first { it.text == activity.getString(R.string.complete) }.performClick()
        dialog().findViewById<View>(R.id.buttonConfirm).performClick(); idle()
        assertEquals(Appointment.STATUS_COMPLETED, manager.getAppointmentsAll().first { it.startTime == series[1].startTime }.status)

        // With three occurrences, deleting the second and those after it removes the second and
        // third, so only the first start time is left.
        menu.performIdentifierAction(R.id.delete, 0); idle()
        dialog().findViewById<RadioGroup>(R.id.radioGroup1).getChildAt(1).performClick() // this and the following
        dialog().findViewById<View>(R.id.buttonConfirm).performClick(); idle()
        assertEquals(listOf(series[0].startTime), manager.getAppointmentsAll().map { it.startTime })
    }

    @Test
    fun addedServiceKeepsItsDurationAndPickingItAppliesItToTheAppointment() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), NewAppointmentActivity::class.java)
            .putExtra("APPOINTMENT", Appointment.createDefaultAppointment()).putExtra("type", 0)
        val editor = Robolectric.buildActivity(NewAppointmentActivity::class.java, intent).setup().get()
        editor.findViewById<View>(R.id.colorTextView).performClick(); idle()
        val sheet = dialog()
        sheet.findViewById<View>(R.id.addButton).performClick(); idle()
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() // the offered colour
        // The label editor is taken by its fragment tag, because the duration picker opened over
        // it later becomes the latest dialog.
        val edit = (editor.supportFragmentManager.findFragmentByTag("EditColorLabelDialog") as DialogFragment).dialog as AlertDialog
        edit.findViewById<EditText>(R.id.labelEdit)!!.setText("Cut")
        edit.findViewById<View>(R.id.durationContainerLayout)!!.performClick(); idle()
        val picker = dialog().findViewById<HourPickerView>(R.id.hour_picker)
        // Keeps the picker's date and sets the time to 00:45, a duration of 45 minutes.
        picker.timestamp = Calendar.getInstance().apply { timeInMillis = picker.timestamp; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 45) }.timeInMillis
        dialog().findViewById<View>(R.id.dialog_done).performClick(); idle()
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()

        val label = sheet.findViewById<TextView>(R.id.label_text_view) // labelled services come first
        // Walks up from the label to the first CardView ancestor, whose tag is the key used for
        // getColorLabel and which takes the click.
        val card = generateSequence(label.parent) { it.parent }.first { it is CardView } as View
        assertEquals("Cut", label.text.toString())
        assertEquals(editor.getString(R.string.X_minutes, "45"), card.findViewById<TextView>(R.id.sublabel_text_view).text.toString())
        // 45 minutes are stored as 2,700 seconds (45 × 60).
        assertEquals(2700L, ApplicationPreferences.getInstance().getColorLabel(card.tag as String)!!.duration)
        card.performClick(); idle()
        assertEquals(listOf("Cut", editor.getString(R.string.summary_minutes, "45")),
            listOf(R.id.colorLabelView, R.id.repeatSummaryView).map { editor.findViewById<TextView>(it).text.toString() })
    }
}
