/*
 * Checks sign-in, personal backup and group sync, reading Firestore documents directly to see what
 * was uploaded. The cloud work finishes asynchronously, so each step is followed by awaitUntil
 * polling on a preference or document, and by settle() where later assertions need pending work
 * finished. signIn(), backUp() and the read helpers are shared by the tests. RCloudFirebase and
 * ApplicationPreferences are singletons, so their state carries from one step to the next.
 */
package net.selvovex.appointmentsplanner.firebase

import net.selvovex.appointmentsplanner.awaitUntil
import net.selvovex.appointmentsplanner.clickYes
import net.selvovex.appointmentsplanner.homeTitles
import net.selvovex.appointmentsplanner.idle
import net.selvovex.appointmentsplanner.openApp
import net.selvovex.appointmentsplanner.openSettingsCategory
import net.selvovex.appointmentsplanner.drawerRows
import net.selvovex.appointmentsplanner.signInFromDrawer
import net.selvovex.appointmentsplanner.settle
import net.selvovex.appointmentsplanner.appointment
import net.selvovex.appointmentsplanner.midnight
import android.view.View
import com.google.firebase.firestore.FirebaseFirestore
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.datastore.TempAppointmentsDBHelper
import net.selvovex.appointmentsplanner.holidays.view.HolidayItem
import net.selvovex.appointmentsplanner.services.RFirebaseMessaging
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.workschedule.view.WorkScheduleCloudItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Google sign-in, the personal backup and the shared-group sync, on the in-memory Firestore and
 * Auth stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {

    private val prefs get() = ApplicationPreferences.getInstance()
    private val cloud get() = RCloudFirebase.getInstance()

    @Test
    fun signInPostsTheFcmTokenAndSignOutClearsTheAccount() {
        val email = "ann@example.com"
        val events = mutableListOf<String>()
        // Records each auth callback so the order of sign-in and sign-out events can be checked.
        val listener = object : RFirebaseAuth.FirebaseConnectionStatusChanged {
            override fun onUserSignedIn() { events += "in" }
            override fun onUserSignedOut() { events += "out" }
        }
        RFirebaseAuth.getInstance().addConnectionStatusListener(listener)

        signIn(email)
        val main = openApp()
        assertEquals(main.getString(R.string.login_successful), ShadowToast.getTextOfLatestToast())
        assertFalse(drawerRows(main).contains(main.getString(R.string.login_google)))
        // Waits until the local record of the posted token matches, then checks that the account's
        // document holds the same token.
        awaitUntil("token posted") { prefs.lastFcmTokenPosted == FCM_TOKEN }
        assertEquals(FCM_TOKEN, lastTokenPosted(email))

        // S25: a new token resets the very key the upload compares, so the next start posts again
        firestore().collection("accounts").document(email).collection("settings").document("fcmtokens")
            .set(mapOf("lastToken" to "stale"))
        // The service is built only to call onNewToken; after restartAllListeners the account's
        // document must show the token again in place of "stale".
        Robolectric.buildService(RFirebaseMessaging::class.java).create().get().onNewToken(FCM_TOKEN)
        cloud.restartAllListeners()
        awaitUntil("token posted again") { lastTokenPosted(email) == FCM_TOKEN }

        RFirebaseAuth.getInstance().signOut()
        RFirebaseAuth.getInstance().removeConnectionStatusListener(listener)
        assertFalse(RFirebaseAuth.getInstance().isSignedIn())
        // Signing out clears both the stored email and the last posted token, and the listener
        // heard exactly one sign-in and one sign-out, in that order.
        assertNull(prefs.userEmail)
        assertNull(prefs.lastFcmTokenPosted)
        assertEquals(listOf("in", "out"), events)
    }

    @Test
    fun signInReadsBackTheAccountsHolidaysScheduleLabelsAndSettings() {
        val email = "bea@example.com"
        signIn(email)
        // A holiday from the midnight of day 5 to that of day 7.
        val trip = HolidayItem(email, midnight(5), midnight(7), "Trip")
        prefs.holidays = listOf(trip)
        prefs.shouldPostHolidayBackup = true
        // Times of day in seconds: 8 × 3600 is 08:00 and 16 × 3600 is 16:00.
        prefs.workSchedule = WorkScheduleCloudItem().apply { mondayStartTime = 8 * 3600L; mondayEndTime = 16 * 3600L }
        prefs.shouldPostWorkScheduleBackup = true
        prefs.localColorLabels["#123456"] = ColorLabelCloudItem("#123456").apply { label = "Massage" }
        prefs.saveColorLabels()
        prefs.addColorToUpload("#123456")
        prefs.dailySize = 2
        val uploads = mutableListOf<Boolean>()
        // Three callbacks each add one result, and the settings profile shows success by a post
        // time above zero, so the wait ends once all four uploads are done.
        cloud.backupHolidaysIfNeeded { uploads += it }
        cloud.backupWorkScheduleIfNeeded { uploads += it }
        cloud.backupColorLabels { uploads += it }
        cloud.postSettingsProfileIfNeeded()
        awaitUntil("backups written") { uploads.size == 3 && prefs.settingsProfilePostTime > 0 }
        assertEquals(listOf(true, true, true), uploads)

        // a new device: the account's copies are gone locally
        RFirebaseAuth.getInstance().signOut()
        prefs.holidays = emptyList()
        prefs.workSchedule = WorkScheduleCloudItem()
        prefs.localColorLabels.clear()
        prefs.saveColorLabels()
        prefs.dailySize = 0

        signIn(email)
        // Signing in again must restore all four from the account.
        awaitUntil("backups read back") {
            prefs.holidays == listOf(trip) && prefs.workSchedule.mondayStartTime == 8 * 3600L &&
                prefs.findColorLabel("#123456", null)?.label == "Massage" && prefs.dailySize == 2
        }
        assertEquals(16 * 3600L, prefs.workSchedule.mondayEndTime)
    }

    @Test
    fun personalAppointmentsAreBackedUpChangedAndDeleted() {
        val email = "cai@example.com"
        signIn(email)
        val manager = NewAppointmentsManager.getOrCreateInstance()
        // Both on day 3, at 09:00 and 11:00.
        val kept = appointment("Kept", midnight(3) + 9 * HOUR)
        val dropped = appointment("Dropped", midnight(3) + 11 * HOUR)
        manager.saveAppointmentToCurrentGroup(kept) { assertNull(it) }
        manager.saveAppointmentToCurrentGroup(dropped) { assertNull(it) }

        backUp()
        // The backup keys each document by the appointment's start time as a string and stores its
        // title.
        assertEquals(mapOf(kept.startTime.toString() to "Kept", dropped.startTime.toString() to "Dropped"), backedUp(email))

        // duplicate() keeps the start time, so the rename overwrites the same backup document.
        val renamed = kept.duplicate().apply { title = "Kept, renamed" }
        manager.editAppointment(kept, renamed) { assertNull(it) }
        manager.updateAppointment(dropped) { assertNull(it) }
        // changed appointments go first, deletions with the next run
        backUp()
        backUp()
        assertEquals(mapOf(kept.startTime.toString() to "Kept, renamed"), backedUp(email))
        // No deletions are left waiting for upload after the second run.
        assertTrue(AppointmentsDBHelper.getInstance().deletedUnuploadedAppointments.isEmpty())

        // signed out, "delete all data"; a new sign-in brings the backup back to the home list
        RFirebaseAuth.getInstance().signOut()
        // Delete-all is confirmed through the yes button of its dialog, leaving no local
        // appointments.
        openSettingsCategory(R.id.settingsCategory1).findViewById<View>(R.id.button_delete_all).performClick()
        idle()
        clickYes()
        assertEquals(0, manager.countAppointments())
        signInFromDrawer(email)
        val main = openApp()
        awaitUntil("backup restored") { homeTitles(main) == listOf("Kept, renamed") }
    }

    @Test
    fun aGroupsAppointmentsHolidaysAndLabelsSyncIntoTheGroupMirror() {
        val email = "dan@example.com"
        signIn(email)
        var group: MyGroupItem? = null
        cloud.createGroup("Team") { group = it }
        awaitUntil("group created") { group != null }
        // Both the group and its id must be set once creation has called back.
        val groupId = group!!.groupId!!
        // the groups screen reloads the list after creating one
        cloud.loadGroups()
        awaitUntil("group listed") { prefs.myGroups.any { it.groupId == groupId } }
        // The holiday and label posts below take no group argument yet are checked under groupId,
        // after this selection.
        prefs.selectGroup(group!!, null)

        val first = appointment("First", midnight(4) + 9 * HOUR)
        val off = HolidayItem(email, midnight(10), midnight(12), "Off")
        val done = mutableListOf<Any?>()
        cloud.addAppointmentsToGroup(listOf(first), group!!) { done += it }
        cloud.postHolidays(listOf(off)) { done += it }
        awaitUntil("group seeded") { done.size == 2 }
        // The appointment callback reports no error with null and the holiday post reports true,
        // in that order.
        assertEquals(listOf(null, true), done)

        // Restarting the listeners does the first load of the group into the local mirror and the
        // holiday cache.
        cloud.restartAllListeners()
        awaitUntil("group loaded") {
            mirrored() == listOf("First") && prefs.cloudHolidays[groupId] == listOf(off)
        }
        settle()
        // S5: group appointments go to the group mirror only, never to the personal store
        assertTrue(AppointmentsDBHelper.getInstance().getAppointmentsBetween(midnight(4), midnight(5)).isEmpty())
        // S15: the group has no colour labels yet, which must not drop its cached holidays
        assertEquals(listOf(off), prefs.cloudHolidays[groupId])

        // from the next start on, the group is listened to for changes
        cloud.restartAllListeners()
        settle()
        cloud.postColorLabel(ColorLabelCloudItem("#FF0000").apply { label = "Cut" }, null)
        // Reposts the holiday list with a second entry differing only in description, so the cache
        // grows to two.
        cloud.postHolidays(listOf(off, off.copy(description = "Fair"))) {}
        awaitUntil("changes arrived through the listeners") {
            prefs.findColorLabel("#FF0000", groupId)?.label == "Cut" &&
                prefs.cloudHolidays[groupId]?.size == 2
        }

        // S13: once the listeners are stopped (as on sign-out) no colour label arrives any more
        cloud.stopListeners()
        var posted = false
        // The post itself succeeds, so the label's absence afterwards comes from the stopped
        // listeners.
        cloud.postColorLabel(ColorLabelCloudItem("#00FF00").apply { label = "Dye" }) { posted = it }
        awaitUntil("label posted") { posted }
        settle()
        assertNull(prefs.findColorLabel("#00FF00", groupId))
    }

    /**
     * Signs in through the drawer and waits until the account's settings profile has been read, so
     * the test goes on with a loaded account.
     */
    private fun signIn(email: String) {
        signInFromDrawer(email)
        awaitUntil("settings read back") { prefs.settingsProfileLoaded }
        settle()
    }

    /**
     * The sentinel "not called" tells a run that never reported from success, which sets null. The
     * wait also requires that no backup is still running. Any error or cancel fails the assertion
     * with its text.
     */
    private fun backUp() {
        var result: String? = "not called"
        cloud.startBackup(object : RFirebaseAuth.OnCompletionCallback<Any?> {
            override fun onSuccess(t: Any?) { result = null }
            override fun onError(resName: String?) { result = "error $resName" }
            override fun onCancel() { result = "cancelled" }
        })
        awaitUntil("backup done") { result != "not called" && !cloud.isBackupInProgress() }
        assertNull(result)
    }

    /**
     * Reads .result at once, which needs the Firestore task to be complete when get() returns;
     * maps document id to title.
     */
    private fun backedUp(email: String): Map<String, String?> =
        firestore().collection("accounts").document(email).collection("appointments").get().result
            .documents.associate { it.id to it.get("title") as String? }

    private fun lastTokenPosted(email: String) =
        firestore().collection("accounts").document(email).collection("settings").document("fcmtokens").get().result.get("lastToken")

    /**
     * Titles of the group's mirrored appointments, ordered by start time.
     */
    private fun mirrored(): List<String?> =
        TempAppointmentsDBHelper.getInstance().groupAppointments.sortedBy { it.startTime }.map { it.title }

    private fun firestore() = FirebaseFirestore.getInstance()

    private companion object {
        // One hour in milliseconds.
        const val HOUR = 3_600_000L
        const val FCM_TOKEN = "fcm" // the token the host keeps in FCM's cache
    }
}
