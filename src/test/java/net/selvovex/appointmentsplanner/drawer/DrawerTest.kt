/*
 * Walks the home screen's drawer in two settings. With nobody signed in, it checks the first row
 * and each option's target screen. With a signed-in account and a new cloud group, it switches
 * groups through the account spinner. startedIntents() drains the app's started intents before and
 * after each tap, so each tap is judged only by the intents it started. The second test then
 * writes to the group's cloud collection and polls with awaitUntil until the home list shows it.
 */
package net.selvovex.appointmentsplanner.drawer

import androidx.appcompat.app.AppCompatActivity
import android.view.View
import android.widget.Spinner
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import net.selvovex.appointmentsplanner.AboutActivity
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointment
import net.selvovex.appointmentsplanner.awaitUntil
import net.selvovex.appointmentsplanner.dialogs.SettingsMainActivity
import net.selvovex.appointmentsplanner.drawerRows
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase
import net.selvovex.appointmentsplanner.holidays.view.HolidaysActivity
import net.selvovex.appointmentsplanner.home.startedIntents
import net.selvovex.appointmentsplanner.homeTitles
import net.selvovex.appointmentsplanner.idle
import net.selvovex.appointmentsplanner.latestDialog
import net.selvovex.appointmentsplanner.myaccount.view.MyAccountActivity
import net.selvovex.appointmentsplanner.openApp
import net.selvovex.appointmentsplanner.settle
import net.selvovex.appointmentsplanner.persons.PersonsActivity
import net.selvovex.appointmentsplanner.reminders.RemindersActivity
import net.selvovex.appointmentsplanner.reports.ReportsActivity
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.view.ShareWorkGroupActivity
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.signInFromDrawer
import net.selvovex.appointmentsplanner.tapDrawerOption
import net.selvovex.appointmentsplanner.workschedule.view.WorkScheduleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The drawer of the home screen, opened from the toolbar with only the personal group. */
@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    @Test
    fun eachOptionOpensItsScreen() {
        val main = openApp()
        val shopping = main.getString(R.string.shopping_title)
        val titles = drawerRows(main)
        startedIntents(main) // the start asks for the notification permission
        assertEquals(listOf(main.getString(R.string.login_google)), titles.take(1))
        // The account spinner stays hidden while only the personal group exists.
        assertEquals(View.GONE, main.findViewById<View>(R.id.account_navigation_spinner).visibility)
        // Every row after the login row is tapped. The shopping row opens a dialog, which is
        // closed and dropped as null. Each other row must start exactly one activity, which is
        // built and its action-bar title recorded.
        val screens = titles.drop(1).mapNotNull { title ->
            main.tapDrawerOption(title)
            if (title == shopping) null.also { latestDialog().findViewById<View>(R.id.activity_common_toolbar_close_button).performClick(); assertFalse(latestDialog().isShowing) }
            else startedIntents(main).single().let { it.component!!.className to
                Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<AppCompatActivity>, it).setup().get().also { idle() }.supportActionBar?.title }
        }
        val opened = screens.map { it.first }
        // The expected classes follow the drawer's order, without the login and shopping rows.
        assertEquals(listOf(ReportsActivity::class.java, PersonsActivity::class.java, RemindersActivity::class.java,
            HolidaysActivity::class.java, WorkScheduleActivity::class.java, MyAccountActivity::class.java,
            ShareWorkGroupActivity::class.java, SettingsMainActivity::class.java, AboutActivity::class.java).map { it.name }, opened)
        // each screen is titled as its row
        assertEquals(titles.drop(1) - shopping, screens.map { it.second.toString() })
    }

    @Test
    fun pickingAnEmptyGroupBringsAMembersLaterAppointmentsToTheHomeList() {
        signInFromDrawer("ann@example.com")
        val cloud = RCloudFirebase.getInstance()
        var group: MyGroupItem? = null
        // createGroup answers through the callback, so the test polls until group is set.
        cloud.createGroup("Team") { group = it }
        awaitUntil("group created") { group != null }
        val main = openApp()
        drawerRows(main)
        // the host draws no frames, so the drawer's slide is finished at once
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        // Selecting position 1 switches the home list to a group with nothing in it yet.
        main.findViewById<Spinner>(R.id.account_navigation_spinner).setSelection(1)
        settle()
        assertEquals(emptyList<String>(), homeTitles(main))

        // a member's appointment written into the group's cloud collection
        cloud.addAppointmentToGroup(appointment("First", System.currentTimeMillis() + 7_200_000L), group) {}
        awaitUntil("the member's appointment listed") { homeTitles(main) == listOf("First") }
    }
}
