/*
 * Opens the reminder, recurrence and text-input dialogs from a bare themed activity and works
 * their widgets as a user would, checking what reaches the callback or fragment result.
 * DialogFragment dialogs are fetched by tag after idling, nested dialogs through ShadowDialog's
 * latest one, and find() locates views that are not looked up by id. Each test sets its captured
 * variable inside the listener, so a value left unchanged means the listener never ran.
 */
package net.selvovex.appointmentsplanner.dialogs

import net.selvovex.appointmentsplanner.idle
import android.Manifest
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.chip.Chip
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.model.Appointment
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
import java.util.concurrent.TimeUnit

/** The editor's pickers, driven through their buttons as a user would. */
@RunWith(RobolectricTestRunner::class)
class DialogPickersTest {

    /**
     * Set in setUp before each test; every dialog is shown on this activity's fragment manager or
     * context.
     */
    private lateinit var activity: AppCompatActivity

    @Before
    fun setUp() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.AppTheme)
        activity = controller.setup().get()
    }


    /**
     * Idles first so the fragment just shown is added; if no fragment has the tag, the cast of
     * null throws.
     */
    private fun shownDialog(tag: String): AlertDialog {
        idle()
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    /**
     * Depth-first search: returns the root if it is a T passing match, otherwise the first match
     * among the children in order, or null if there is none.
     */
    private fun <T : View> find(root: View, type: Class<T>, match: (T) -> Boolean = { true }): T? {
        if (type.isInstance(root) && match(type.cast(root)!!)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type, match)?.let { return it }
        return null
    }

    @Test
    fun reminderLeadTimeAndTemplateReachTheCallback() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS)
        var received: Pair<String?, Long>? = null
        // The callback packs the template text and the lead time in milliseconds into received.
        ChooseTimeBeforeDialog.show2(activity.supportFragmentManager, null, Appointment(), "header", "label", "", 2, 0L) { text, millis -> received = text to millis }
        val dialog = shownDialog("NewAppointmentDialog")

        // The final assertion expects position 4 to give 3,600,000 ms.
        dialog.findViewById<Spinner>(R.id.choose_time_before_spinner)!!.setSelection(4) // 1 hour
        dialog.findViewById<View>(R.id.choose_time_before_send_message_editText)!!.performClick()
        val editor = ShadowDialog.getLatestDialog() as AlertDialog
        val root = editor.window!!.decorView
        val text = find(root, EditText::class.java)!!
        text.setText("See you ") // replaces what the editor offered
        // The cursor is put at the end so the chip's text is added after "See you ", giving "See
        // you (hour)".
        text.setSelection(text.length())
        find(root, Chip::class.java) { it.text == "(hour)" }!!.performClick()
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The template confirmed in the nested editor reaches the callback when this outer dialog
        // is confirmed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals("See you (hour)" to TimeUnit.HOURS.toMillis(1), received)
    }

    @Test
    fun chosenRecurrenceReachesTheResult() {
        var result: RecurringSettingsDialog.Companion.RecurringResult? = null
        // Registered before the dialog is shown, with the activity as lifecycle owner, so the
        // result sent on confirm is parsed here.
        activity.supportFragmentManager.setFragmentResultListener(RecurringSettingsDialog.REQUEST_KEY_RECURRING, activity) { _, bundle ->
            result = RecurringSettingsDialog.parseResult(bundle)
        }
        val appointment = Appointment().apply { startTime = 1_767_261_600_000L }
        RecurringSettingsDialog.show(activity.supportFragmentManager, RecurringSettingsDialog.REQUEST_KEY_RECURRING, appointment)
        val dialog = shownDialog("RecurringSettingsDialog")

        dialog.findViewById<SwitchCompat>(R.id.recurring_switch)!!.performClick()
        // Spinner position 1 comes back as recurring type 3 in the result, so positions differ
        // from the type values.
        dialog.findViewById<Spinner>(R.id.recurring_type_spinner)!!.setSelection(1) // monthly
        dialog.findViewById<EditText>(R.id.recurring_interval_input)!!.setText("2")
        dialog.findViewById<RadioButton>(R.id.end_by_occurrences_button)!!.performClick()
        dialog.findViewById<EditText>(R.id.occurrences_input)!!.setText("5")
        idle()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        // Expected: recurring, type 3, interval 2, the appointment's start, then 0L, 5 occurrences
        // and 0.
        assertEquals(RecurringSettingsDialog.Companion.RecurringResult(true, 3, 2, appointment.startTime, 0L, 5, 0), result)

        // the caller's listener still hears the dialog the next time it is used
        result = null
        RecurringSettingsDialog.show(activity.supportFragmentManager, RecurringSettingsDialog.REQUEST_KEY_RECURRING, appointment)
        shownDialog("RecurringSettingsDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the reopened dialog unchanged reports not recurring, since the appointment
        // itself was never given a recurrence.
        assertEquals(false, result?.isRecurring)
    }

    @Test
    fun emptyInputIsLeftOpenForTheCallerToRefuse() {
        var confirmed: String? = null
        InputTextDialog.showSimpleInputDialog(activity, "title", "hint", object : InputTextDialog.InputTextCallBack {
            override fun onInputConfirmed(term: String, secondTerm: String, dialog: AlertDialog) { confirmed = term }
            override fun onCancel() {}
        })
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog

        // An empty field still calls onInputConfirmed with an empty term and leaves the dialog
        // showing; the callback also gets the dialog, so closing it is up to the caller.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertTrue(dialog.isShowing)
        assertEquals("", confirmed)
    }
}
