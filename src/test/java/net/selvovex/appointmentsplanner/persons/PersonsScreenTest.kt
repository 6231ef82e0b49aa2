/*
 * Exercises the persons screen: persons come from saved appointments, and appointments with the
 * same title and number count as one person. rows and names read the list items currently
 * attached, rowAction expands a card before tapping one of its actions, and settle() runs after
 * each step so pending work has finished before checks. Export checks look for files in the app's
 * "exports" directory.
 */
package net.selvovex.appointmentsplanner.persons

import net.selvovex.appointmentsplanner.settle
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.home.startedIntents
import net.selvovex.appointmentsplanner.reports.tabs.exports.FieldsAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PersonsScreenTest {

    @Test
    fun personsAreListedSearchedAddedAndDeletedWithTheirAppointments() {
        save("Ann", 10); save("Ann", 11); save("Bob", 12)
        val a = launch()
        val counts = a.findViewById<TextView>(R.id.tv_empty)
        assertTrue(counts.isShown)
        // Three appointments, two sharing a title and number, give two persons.
        assertEquals("2 persons, 3 appointments", counts.text.toString())
        a.findViewById<SearchView>(R.id.search_view).setQuery("Bo", false); settle()
        assertEquals(listOf("Bob"), names(a))
        // Clearing the query restores the full list before the add.
        a.findViewById<SearchView>(R.id.search_view).setQuery("", false)
        a.findViewById<View>(R.id.fab_add_person).performClick(); settle()
        val add = ShadowDialog.getLatestDialog() as AlertDialog
        add.findViewById<EditText>(R.id.inputName)!!.setText("Cid")
        add.findViewById<EditText>(R.id.inputName2)!!.setText("0733")
        // The new person is listed without any saved appointment.
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle()
        assertEquals(listOf("Ann", "Bob", "Cid"), names(a))

        rowAction(a, "Bob", R.id.action_call) // the card's buttons are seen and each does its job
        val card = rows(a).first { it.findViewById<TextView>(R.id.person_name).text == "Bob" }
        // Laid out at an exact phone-sized spec so each button gets a real width.
        a.findViewById<RecyclerView>(R.id.recycler_view).run { measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY)); layout(0, 0, 1080, 1920) }
        assertTrue(listOf(R.id.action_add, R.id.action_call, R.id.action_sms, R.id.action_share, R.id.action_export, R.id.action_delete_appointments)
            .all { card.findViewById<View>(it).width > 0 })
        // With the earlier call these give four starts in order: dial, sendto for SMS, a chooser
        // for share, then the appointment editor, which has no action.
        listOf(R.id.action_sms, R.id.action_share, R.id.action_add).forEach { card.findViewById<View>(it).performClick() }
        val started = startedIntents(a)
        assertEquals(listOf(Intent.ACTION_DIAL, Intent.ACTION_SENDTO, Intent.ACTION_CHOOSER, null), started.map { it.action })
        assertEquals("Bob", started[3].getParcelableExtra<Appointment>("APPOINTMENT")!!.title)

        rowAction(a, "Bob", R.id.action_delete_appointments)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYes).performClick(); settle()
        // Only the second person's appointment was deleted; the other two remain.
        assertEquals(listOf("Ann", "Ann"), AppointmentsDBHelper.getInstance().allActiveAppointments.map { it.title })
        rowAction(a, "Cid", R.id.action_delete_appointments) // no appointments: the person goes
        assertEquals(listOf("Ann", "Bob"), names(a))
    }

    @Test
    fun aPersonsAppointmentsAndThePersonsListAreExportedToFiles() {
        save("Ann", 10); save("Bob", 12)
        val a = launch()
        rowAction(a, "Ann", R.id.action_export)
        // The export dialog is found by its fragment tag.
        val d = (a.supportFragmentManager.findFragmentByTag("ExportAppointmentsDialog") as DialogFragment).dialog as AlertDialog
        d.findViewById<EditText>(R.id.pdfName)!!.setText("ann")
        (d.findViewById<Spinner>(R.id.listFields)!!.adapter as FieldsAdapter).items.forEach { it.isSelected = it.value == "name" }
        d.findViewById<Spinner>(R.id.pdfExtension)!!.setSelection(1) // csv
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle()
        // single() fails unless exactly one file was written.
        val csv = a.getDir("exports", 0).listFiles()!!.single()
        // The given name, a space, then day, three-letter month and four-digit year before the
        // extension.
        assertTrue(csv.name, csv.name.matches(Regex("ann \\d\\d-\\w{3}-\\d{4}\\.csv")))
        // A person line, a header line, then one numbered row per appointment, each ending with a
        // comma.
        assertEquals(listOf("Person Ann,", "No.,Name,", "1,Ann,"), csv.readLines())
        // After the export the screen starts an activity flagged to show the exports tab.
        assertTrue(shadowOf(a).nextStartedActivity.getBooleanExtra("show_exports_tab", false))

        a.findViewById<View>(R.id.btn_export).apply { assertTrue(width > 0) }.performClick(); settle()
        val list = ShadowDialog.getLatestDialog() as AlertDialog
        list.findViewById<EditText>(R.id.et_file)!!.setText("clients")
        list.findViewById<Spinner>(R.id.spinner_extension)!!.setSelection(0) // pdf
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle()
        // A PDF file begins with "%PDF", which tells the chosen format apart from CSV.
        assertTrue(a.getDir("exports", 0).listFiles()!!.single { it.name.startsWith("clients ") }.readText().startsWith("%PDF"))
    }

    private fun launch() = Robolectric.buildActivity(PersonsActivity::class.java).setup().get().also { settle() }


    /**
     * Only children attached after layout are returned, which is enough for the few persons these
     * tests create.
     */
    private fun rows(a: PersonsActivity) = a.findViewById<RecyclerView>(R.id.recycler_view).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /**
     * Sorted so assertions do not depend on list order.
     */
    private fun names(a: PersonsActivity) = rows(a).map { it.findViewById<TextView>(R.id.person_name).text.toString() }.sorted()

    /** Expands the person's card and taps one of its actions. */
    private fun rowAction(a: PersonsActivity, name: String, action: Int) {
        fun row() = rows(a).first { it.findViewById<TextView>(R.id.person_name).text == name }
        row().performClick(); settle()
        // The row is found again after the click, as expanding may rebind the card.
        row().findViewById<View>(action).performClick(); settle()
    }

    /**
     * Number is "0" plus the code of the title's first character, so equal titles share a number;
     * the day is set within the current month at the current time of day, and the empty callback
     * ignores any error.
     */
    private fun save(title: String, day: Int) = NewAppointmentsManager.getOrCreateInstance().saveAppointmentToCurrentGroup(
        Appointment.Builder().withTitle(title).withNumber("0" + title.first().code).withDuration(3600L)
            .withStartTime(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, day) }.timeInMillis).build()) {}
}
