/*
 * Exercises the reports screen. A date range selects which appointments are listed, and rows are
 * selected with simulated touches to share or delete them. An export dialog writes a PDF into the
 * app's exports directory, and the exports tab opens, shares and deletes those files. Appointments
 * are written locally through save(), whose default group is MyGroupItem.createDefault(), with
 * dates from day() in the current month. The press, menu, deleteSelected and copyTo helpers settle
 * the main looper after acting, so the next assertion sees the resulting dialog or list state.
 */
package net.selvovex.appointmentsplanner.reports

import net.selvovex.appointmentsplanner.awaitUntil
import net.selvovex.appointmentsplanner.idle
import net.selvovex.appointmentsplanner.openFromDrawer
import net.selvovex.appointmentsplanner.settle
import net.selvovex.appointmentsplanner.tapPopupItem
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.reports.tabs.exports.ExportsAdapter
import net.selvovex.appointmentsplanner.reports.tabs.exports.FieldsAdapter
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.EmailItem
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.Utils
import net.selvovex.appointmentsplanner.utils.billing.GracePeriodManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReportsScreenTest {

    @Test
    fun appointmentsOfARangeAreListedSharedExportedAndDeleted() {
        // A month back on day 5, which lies before this month's default range but after the 1st of
        // that month, picked below.
        val lastMonth = Calendar.getInstance().apply { add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 5) }
        // Ann and Bob fall in the current month at 10:00, and Old in the previous month.
        save("Ann", day(10)); save("Bob", day(12)); save("Old", lastMonth.timeInMillis)
        val a = openFromDrawer<ReportsActivity>(R.string.report_activity_title).get().also { settle() }
        val list = a.findViewById<RecyclerView>(R.id.items)
        assertEquals(2, list.adapter!!.itemCount) // this month by default
        a.findViewById<View>(R.id.layout_start_date).performClick(); settle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Moving the start to the 1st of last month widens the range to include Old on day 5,
            // so three rows show.
            updateDate(lastMonth[Calendar.YEAR], lastMonth[Calendar.MONTH], 1)
            getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        }
        settle()
        assertEquals(3, list.adapter!!.itemCount)

        // with no export made yet, a share of two rows sends their base fields
        press(list, 0, ViewConfiguration.getLongPressTimeout() + 100L)
        press(list, 1)
        a.findViewById<View>(R.id.action_mode_bar_share).performClick()
        // The expected text comes from the two earliest active appointments. Sorted by start these
        // are Old and Ann, matching rows 0 and 1. Each entry is numbered, tab-indented and ends
        // with a blank line.
        val base = AppointmentsDBHelper.getInstance().allActiveAppointments.sortedBy { it.startTime }.take(2).mapIndexed { i, it ->
            "${i + 1}.\tName: ${it.title}\n\tPhone number: ${it.number}\n\tDate: ${Utils.formatDate(it.startTime)}\n\tHour: ${Utils.formatHour(it.startTime)}\n\n" }
        // The share starts a chooser, so the text is read from the wrapped intent in EXTRA_INTENT.
        assertEquals(base.joinToString(""), shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // Cancel closes the selection bar before the export is started.
        a.findViewById<View>(R.id.action_mode_bar_cancel).performClick(); settle()

        a.findViewById<View>(R.id.export_details_button).performClick(); settle()
        // The export dialog is found by its fragment tag, and its AlertDialog is used directly to
        // fill the fields.
        val d = (a.supportFragmentManager.findFragmentByTag("ExportAppointmentsDialog") as DialogFragment).dialog as AlertDialog
        d.findViewById<EditText>(R.id.pdfName)!!.setText("report")
        (d.findViewById<Spinner>(R.id.listFields)!!.adapter as FieldsAdapter).items.forEach { it.isSelected = it.value == "name" }
        listOf(R.id.pdfExtension to 0, R.id.pdfFormat to 1, R.id.pdfOrientation to 1).forEach { (id, i) -> d.findViewById<Spinner>(id)!!.setSelection(i) } // pdf, A3, landscape
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The export switches the pager to page 1; the wait lets the export finish before the file
        // is read.
        awaitUntil("the exports tab shown") { a.findViewById<ViewPager>(R.id.activity_reports_view_pager).currentItem == 1 }
        // single() fails unless exactly one file was written.
        val text = a.getDir("exports", 0).listFiles()!!.single().readText()
        // All three names appear, each between "| " and ")", and the page box is 1191 wide by 842
        // high in points. The message argument prints the whole file when the check fails.
        assertTrue(text, listOf("Old", "Ann", "Bob").all { text.contains("| $it)") } && text.contains("/MediaBox [0 0 1191 842]"))

        a.selectTab(0); settle()
        press(list, 0, ViewConfiguration.getLongPressTimeout() + 100L) // a long press selects, taps then toggle
        // Row 1 is toggled on and row 0 off, leaving Ann as the only selected row.
        listOf(1, 0).forEach { press(list, it) }
        // The decor view is laid out at 1080 by 1920 so the bar's buttons get real widths.
        a.window.decorView.run { measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY)); layout(0, 0, 1080, 1920) }
        // Each of the four bar buttons must have a positive width.
        assertTrue(listOf(R.id.action_mode_bar_cancel, R.id.action_mode_bar_share, R.id.action_mode_bar_delete, R.id.action_mode_bar_more).all { a.findViewById<View>(it).width > 0 })
        a.findViewById<View>(R.id.action_mode_bar_share).performClick()
        // The export kept only the name field, and the share follows that choice, so Ann's entry
        // holds just the Name line.
        assertEquals("1.\tName: Ann\n\n", shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        deleteSelected(a)
        // Ann, the only selected row, is the one removed.
        assertEquals(setOf("Old", "Bob"), AppointmentsDBHelper.getInstance().allActiveAppointments.map { it.title }.toSet())
        assertEquals(a.getString(R.string.appointments_deleted), message())
    }

    @Test
    fun exportedFilesAreListedOpenedSharedAndDeleted() {
        val dir = RuntimeEnvironment.getApplication().getDir("exports", 0)
        // Last modified at 1_000_000 ms after the epoch, far older than the file written next,
        // which gets the current time.
        File(dir, "old 01-Jan-2025.csv").apply { writeText("a,b"); setLastModified(1_000_000L) }
        File(dir, "new 02-Jan-2025.pdf").writeText("%PDF") // listed first, as the newest
        // The show_exports_tab extra opens the activity on the exports tab.
        val a = launch(Intent().putExtra("show_exports_tab", true))
        val files = a.findViewById<RecyclerView>(R.id.tab_exports)
        val newest = files.getChildAt(0)
        // The file name is percent-encoded in the content URI, its space becoming %20.
        val uri = Uri.parse("content://net.selvovex.appointmentsplanner.provider/exports/new%2002-Jan-2025.pdf")

        newest.performClick()
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to uri, view.action to view.data)
        // Both buttons on the newest row are laid out with a positive width.
        assertTrue(listOf(R.id.share_button, R.id.delete_button).all { newest.findViewById<View>(it).width > 0 })
        newest.findViewById<View>(R.id.share_button).performClick()
        val send = shadowOf(a).nextStartedActivity
        assertEquals(uri, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // The read grant flag lets the receiving app open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        newest.findViewById<View>(R.id.delete_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYes).performClick(); settle()
        // Only the older file remains on disk, and the adapter count follows.
        assertEquals(listOf("old 01-Jan-2025.csv"), dir.list()!!.toList())
        assertEquals(1, files.adapter!!.itemCount)

        // a reload changes the rows on the UI thread alone, where they are read
        dir.listFiles()!!.single().delete()
        (files.adapter as ExportsAdapter).refreshFiles()
        // Polls for up to 5 seconds until work is queued on the main looper, which isIdle turning
        // false shows.
        val until = System.currentTimeMillis() + 5000
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < until) Thread.sleep(5)
        // The posted task has not run yet, so the adapter still reports the old row.
        assertEquals(1, files.adapter!!.itemCount)
        idle()
        // idle() runs the posted update, and the list is empty.
        assertEquals(0, files.adapter!!.itemCount)
    }

    @Test
    fun copyToAnotherGroupNeedsPremiumAndTheTargetsRightAndDeletingNeedsItsRight() {
        val prefs = ApplicationPreferences.getInstance()
        // The signed-in email, matching the member entry built below.
        prefs.setUserEmail("me@x.com")
        // a member with no rights in either group
        val (team, other) = listOf("Team", "Other").map { MyGroupItem(it, "owner@x.com", it).apply { accepted = true; emails = listOf(EmailItem("me@x.com", false)) } }
        prefs.myGroups = listOf(team, other)
        // Team becomes the current group, so the appointment saved next is created in it.
        prefs.selectGroup(team, null)
        save("Ann", day(10), team)
        val controller = Robolectric.buildActivity(ReportsActivity::class.java).setup()
        val a = controller.get().also { settle() }
        val ads = a.findViewById<View>(R.id.activity_reports_ad_container)
        // Ads show while the unpaid state holds.
        assertEquals(View.VISIBLE, ads.visibility)
        // Selects every listed row, here only Ann.
        menu(a, R.id.action_select_all)

        deleteSelected(a)
        // Delete is refused with the forbidden message.
        assertEquals(a.getString(R.string.err_delete_forbidden), message())
        menu(a, R.id.action_copy_to_group)
        // Copy is refused for the missing premium.
        assertEquals(a.getString(R.string.error_feature_premium), message())

        // the paid state as BillingManager.activatePremium writes it
        prefs.putBoolean("IS_FULL_PREMIUM", true)
        prefs.putString("ACTIVE_SKU", "net.selvovex.appointments.one.month")
        GracePeriodManager.savePurchaseToken("test-purchase-token", "net.selvovex.appointments.one.month")
        // After a pause and resume, the ads container is gone.
        controller.pause().resume()
        assertEquals(View.GONE, ads.visibility)
        copyTo(a, "Other")
        // Other grants the user no rights, so the copy is refused.
        assertEquals(a.getString(R.string.err_copy_to_group_no_permission), message())
        // The first entry of prefs.groups is the target here, and copying into it succeeds.
        copyTo(a, prefs.groups[0].name)
        assertEquals(a.getString(R.string.confirm_copy_completed), message())
        // The active list still holds Ann only.
        assertEquals(listOf("Ann"), AppointmentsDBHelper.getInstance().allActiveAppointments.map { it.title })
    }

    /**
     * Builds and fully sets up ReportsActivity with the given intent, then settles pending work.
     */
    private fun launch(intent: Intent) = Robolectric.buildActivity(ReportsActivity::class.java, intent).setup().get().also { settle() }


    /** A touch on a row, held for [ms]. */
    private fun press(list: RecyclerView, row: Int, ms: Long = 0) {
        // getChildAt counts laid-out children, so row must be a row currently on screen; otherwise
        // r is null and the call fails.
        val r = list.getChildAt(row)
        val down = SystemClock.uptimeMillis()
        // Both events share the down time and hit 1 pixel inside the row's top-left corner, so
        // down and up land on the same row.
        fun at(action: Int) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, r.left + 1f, r.top + 1f, 0)
        list.dispatchTouchEvent(at(MotionEvent.ACTION_DOWN))
        // Advancing the main looper clock by ms lets a pending long-press callback fire when ms
        // exceeds the timeout. With the default 0 nothing fires, and the up counts as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        list.dispatchTouchEvent(at(MotionEvent.ACTION_UP)); settle()
    }

    private fun deleteSelected(a: ReportsActivity) {
        a.findViewById<View>(R.id.action_mode_bar_delete).performClick()
        // Confirms the delete through the dialog's btnYes button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYes).performClick(); settle()
    }

    /**
     * Reads the text of the latest dialog's infoMessage view. If that dialog has no such view,
     * findViewById returns null and reading text throws.
     */
    private fun message() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.infoMessage).text.toString()

    /** Opens the selection bar's "more" menu and taps the item. */
    private fun menu(a: ReportsActivity, itemId: Int) {
        a.findViewById<View>(R.id.action_mode_bar_more).performClick(); settle()
        tapPopupItem(itemId)
    }

    private fun copyTo(a: ReportsActivity, groupName: String) {
        menu(a, R.id.action_copy_to_group)
        val choice = ShadowDialog.getLatestDialog()
        val radios = choice.findViewById<RadioGroup>(R.id.radioGroup1)
        (0 until radios.childCount).map { radios.getChildAt(it) as TextView }.first { it.text == groupName }.performClick()
        choice.findViewById<View>(R.id.buttonConfirm).performClick(); settle()
    }

    /**
     * The given day of the current month at 10:00, with minutes and seconds taken from now.
     * Calendar is lenient by default, so a day past the month's end rolls into the next month.
     */
    private fun day(dayOfMonth: Int) = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, dayOfMonth); set(Calendar.HOUR_OF_DAY, 10) }.timeInMillis

    /**
     * The number is "0" followed by the code of the title's first char; for example "Ann" gives
     * "065".
     */
    private fun save(title: String, start: Long, group: MyGroupItem = MyGroupItem.createDefault()) =
        NewAppointmentsManager.getOrCreateInstance().saveAppointmentLocally(Appointment.Builder().withTitle(title)
            .withNumber("0" + title.first().code).withStartTime(start).withGroupId(group.groupId).build(), group)
}
