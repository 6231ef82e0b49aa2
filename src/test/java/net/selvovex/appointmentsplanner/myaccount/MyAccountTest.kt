/*
 * Tests the account screen through small helpers that read text, click and check visibility by
 * view id. The activity is built lazily on the first helper call, so preferences set at the top of
 * a test are in place before it is created. After sign-in or a paid-state change, pause().resume()
 * runs the screen's resume path again so it shows the new state. Sign-in and yes answers go
 * through shared helpers imported from the app's test package.
 */
package net.selvovex.appointmentsplanner.myaccount

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.selvovex.appointmentsplanner.*
import net.selvovex.appointmentsplanner.drive.StartBackupService
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth
import net.selvovex.appointmentsplanner.myaccount.view.MyAccountActivity
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.billing.BillingManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyAccountTest {

    private val prefs get() = ApplicationPreferences.getInstance()
    /**
     * lazy: the first helper call builds and sets up the activity.
     */
    private val screen by lazy { Robolectric.buildActivity(MyAccountActivity::class.java).setup() }
    private val activity get() = screen.get()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * A row's label is its first child; the label of the same row changes with state, so tests
     * read it this way.
     */
    private fun label(row: Int) = (activity.findViewById<ViewGroup>(row).getChildAt(0) as TextView).text.toString()
    /**
     * Returns and removes the latest started intent's data URI; the call fails if nothing was
     * started.
     */
    private fun opened() = shadowOf(activity).nextStartedActivity.dataString

    /** As BillingManager.activatePremium stores it; the manager of a new process reads the plan back. */
    private fun paid() {
        prefs.putBoolean("IS_FULL_PREMIUM", true)
        prefs.putString("ACTIVE_SKU", "net.selvovex.appointments.one.month")
        // Clears the static field named instance by reflection so the next access builds a new
        // BillingManager that reads the values just stored; one built earlier in the test could
        // still hold the unpaid state.
        BillingManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun theProfileRowSignsInAndAfterAskingSignsOut() {
        prefs.setAcceptedPrivacyPolicy(true)
        // Before sign-in, title and action show the sign-in prompts.
        assertEquals(listOf(R.string.tap_to_signin, R.string.sign_in_with_google).map { activity.getString(it) }, listOf(text(R.id.profileTitle), text(R.id.profileAction)))
        awaitSignedIn("ann@example.com") { click(R.id.profileSection) }
        screen.pause().resume()
        assertEquals(activity.getString(R.string.signed_in_as_person, "ann@example.com"), text(R.id.profileSubtitle))
        assertEquals(activity.getString(R.string.logout), text(R.id.profileAction))
        assertFalse(shown(R.id.lastBackupSection)) // no link from the remote settings yet
        // Tapping the signed-in row asks first; only yes signs out.
        click(R.id.profileSection)
        clickYes()
        assertFalse(RFirebaseAuth.getInstance().isSignedIn())
        assertEquals(activity.getString(R.string.tap_to_signin), text(R.id.profileTitle))
    }

    @Test
    fun planAndAutoBackupFollowThePaidStateAndThePolicy() {
        prefs.setAcceptedPrivacyPolicy(true)
        prefs.setDeleteDataUrl("https://planner.example/delete")
        signInFromDrawer("ann@example.com")
        // Revoked after sign-in, so the last-backup row turns into the delete-data link that opens
        // the URL set above.
        prefs.setAcceptedPrivacyPolicy(false)
        assertEquals(activity.getString(R.string.delete_my_data), label(R.id.lastBackupSection))
        click(R.id.lastBackupSection)
        assertEquals("https://planner.example/delete", opened())
        assertEquals(activity.getString(R.string.subscribe_to_montlhy_plan), text(R.id.subscriptionPlanTitle))
        assertTrue(shown(R.id.adLayout))
        click(R.id.subscriptionPlanSection)
        assertNotNull(latestDialog().findViewById<View>(R.id.btnOneMonth))
        // The dialog this tap opens is answered with yes; from then on the policy counts as
        // accepted.
        click(R.id.backupSection)
        clickYes()
        // S22: with the policy accepted an unpaid user is still refused
        click(R.id.backupSection)
        assertEquals(activity.getString(R.string.error_feature_premium), latestDialog().findViewById<TextView>(R.id.infoMessage).text.toString())
        assertFalse(prefs.isAutoBackup())
        paid()
        // Resume picks up the paid state set just before.
        screen.pause().resume()
        assertEquals(activity.getString(R.string.subscribed), text(R.id.subscriptionPlanSubtitle))
        assertFalse(shown(R.id.adLayout))
        assertEquals(activity.getString(R.string.manage_subscription), label(R.id.logoutSection))
        click(R.id.logoutSection)
        assertEquals("https://play.google.com/store/account/subscriptions", opened())
        // Once paid, the backup tap turns auto backup on without a dialog.
        click(R.id.backupSection)
        assertEquals(activity.getString(R.string.backup_sync_enabled), text(R.id.backupSectionState))
        click(R.id.backupIcon)
        assertEquals(activity.getString(R.string.backup_sync_waiting), text(R.id.backupMessage))
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // The sequence drains every service start recorded, ending at null; exactly two of them
        // must be StartBackupService.
        assertEquals(2, generateSequence { started.nextStartedService }.count { it.component!!.className == StartBackupService::class.java.name })
    }
}
