/*
 * Tests group sharing through RCloudFirebase and RFirebaseAuth. It covers creating, renaming and
 * deleting groups, inviting and removing members, editing a member's rights, and a member joining
 * and leaving. Each test signs a user in and acts through the share-work screens. It then waits
 * with awaitUntil until cloudGroup reports the change for that user, because cloud calls complete
 * asynchronously. The row helper lays out whichever list the current screen shows, so rows can be
 * read by adapter position.
 */
package net.selvovex.appointmentsplanner.sharingEmails

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import net.selvovex.appointmentsplanner.*
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.view.AllowedEmailActivity
import net.selvovex.appointmentsplanner.sharingEmails.permissions.GroupEmailPermissionsActivity
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.view.ShareWorkGroupActivity
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Share work: groups, their members and the members' rights, on the in-memory cloud. */
@RunWith(RobolectricTestRunner::class)
class ShareWorkTest {

    private val prefs get() = ApplicationPreferences.getInstance()
    private val ann = "ann@example.com"
    private val bob = "bob@example.com"

    @Before
    fun offline() {
        // Every test starts with the privacy policy accepted.
        prefs.setAcceptedPrivacyPolicy(true)
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Compares the latest toast with the string resource, failing if no toast was shown.
     */
    private fun Activity.toasted(id: Int) = assertEquals(getString(id), ShadowToast.getTextOfLatestToast())
    private fun asked() = latestDialog().findViewById<TextView>(R.id.message).text.toString()
    /**
     * The screens name their list differently; recycler is tried first, then recyclerView.
     */
    private fun Activity.list() = findViewById<RecyclerView>(R.id.recycler) ?: findViewById(R.id.recyclerView)

    /**
     * Lays the list out at 1080 by 1920 before each lookup so the holder at that position is
     * bound; the !! fails if the position is not on screen.
     */
    private fun <T : View> Activity.row(position: Int, id: Int): T = list().run {
        measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY))
        layout(0, 0, 1080, 1920)
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<T>(id)
    }

    private fun newGroup(): String {
        var group: MyGroupItem? = null
        // createGroup reports through a callback, so the group is captured and awaited before
        // loading.
        RCloudFirebase.getInstance().createGroup("Team") { group = it }
        awaitUntil("group created") { group != null }
        RCloudFirebase.getInstance().loadGroups()
        // Waits until loadGroups has put the new group into preferences, so screens opened
        // afterwards see it.
        awaitUntil("group listed") { prefs.findGroupById(group!!.groupId) != null }
        return group!!.groupId!!
    }

    @Test
    fun groupsGetValidNamesUpToTheFreeLimitAndTheOwnerDeletesThem() {
        val screen = Robolectric.buildActivity(ShareWorkGroupActivity::class.java).setup().get()
        // The fab tap and clickYes start the sign-in that awaitSignedIn waits for.
        awaitSignedIn(ann) { screen.click(R.id.fab); clickYes() }
        screen.click(R.id.fab)
        // The dot makes the name invalid, so a toast is shown and no group is created.
        enterText("Team.A")
        screen.toasted(R.string.sharing_invalid_name_constraints)
        enterText("Team")
        awaitUntil("group created") { prefs.myGroups.size == 1 }
        val id = prefs.myGroups[0].groupId!!
        // After creation the screen opens AllowedEmailActivity for a result, passing the new
        // group's id.
        assertEquals(id, shadowOf(screen).nextStartedActivityForResult.intent.getStringExtra(AllowedEmailActivity.GROUP_ID_KEY))
        screen.click(R.id.fab)
        // A second group is past the free limit, so an info message dialog is shown instead of the
        // name input.
        assertNotNull(latestDialog().findViewById<View>(R.id.infoMessage))

        // row 0 is the in-app group, which has nothing to join
        assertEquals(View.GONE, screen.row<View>(0, R.id.bottomLeftButton).visibility)
        // Row 1 is the created group, and for its owner the top-right button reads delete.
        val delete = screen.row<TextView>(1, R.id.topRightButton)
        assertEquals(screen.getString(R.string.activity_sharework_group_delete), delete.text.toString())
        delete.performClick()
        assertEquals(screen.getString(R.string.delete_group_question), asked())
        clickYes()
        // Done once the cloud marks the group deleted and no group is left in preferences.
        awaitUntil("group deleted") { cloudGroup(ann, id)?.deleted == true && prefs.myGroups.isEmpty() }
    }

    @Test
    fun theOwnerRenamesAndInvitesValidNewAddressesUpToThePlanLimitAndRemovesThem() {
        signInFromDrawer(ann)
        val id = newGroup()
        val screen = Robolectric.buildActivity(AllowedEmailActivity::class.java, Intent().putExtra("group_id", id)).setup().get()
        // The action bar title is the group name given in newGroup.
        assertEquals("Team", screen.supportActionBar!!.title)
        screen.click(R.id.card_share_with)
        enterText("Crew.B")
        screen.toasted(R.string.group_forbidden_characters)
        enterText("Crew")
        // The rename is seen in the cloud from the owner's side.
        awaitUntil("renamed") { cloudGroup(ann, id)?.name == "Crew" }
        screen.click(R.id.fab)
        // "bob" is rejected as not a valid address, and the owner's own address is then refused as
        // already invited.
        enterText("bob")
        screen.toasted(R.string.this_is_not_a_valid_email)
        enterText(ann)
        screen.toasted(R.string.this_invitation_has_already_been_send_to_the_specified_mail)
        enterText(bob)
        // Bob now has the group, not yet accepted.
        awaitUntil("invited") { cloudGroup(bob, id)?.accepted == false }
        assertEquals(bob, screen.row<TextView>(1, R.id.tv_title).text.toString())

        screen.click(R.id.fab)
        // With one member already invited, the fab shows an info message instead of the input.
        assertEquals(screen.getString(R.string.you_can_only_share_the_work_with), latestDialog().findViewById<TextView>(R.id.infoMessage).text.toString())
        prefs.putBoolean("IS_FULL_PREMIUM", true)
        screen.click(R.id.fab)
        // With IS_FULL_PREMIUM set, the invite input dialog opens again.
        assertTrue(latestDialog() is AlertDialog)

        screen.row<View>(1, R.id.btn_delete).performClick()
        clickYes()
        // Done when Bob's copy is marked deleted and the list is back to one row.
        awaitUntil("removed") { cloudGroup(bob, id)?.deleted == true && screen.list().adapter!!.itemCount == 1 }
    }

    @Test
    fun theOwnerLimitsAMembersRightsAndTheMemberJoinsAndLeaves() {
        signInFromDrawer(ann)
        val id = newGroup()
        val members = Robolectric.buildActivity(AllowedEmailActivity::class.java, Intent().putExtra("group_id", id)).setup().get()
        members.click(R.id.fab)
        enterText(bob)
        // Taps row 1's rights button, builds the activity it started, and waits for its progress
        // dialog to close before returning it.
        val openRights = {
            members.row<View>(1, R.id.btn_permissions).performClick()
            Robolectric.buildActivity(GroupEmailPermissionsActivity::class.java, shadowOf(members).nextStartedActivity).setup().get()
                .also { screen -> awaitUntil("rights shown") { screen.getProgressDialog()?.isShowing == false } }
        }
        // opened right after the invitation
        val rights = openRights()
        // The rights screen stays open for an invitation not yet accepted.
        assertFalse(rights.isFinishing)
        rights.findViewById<Spinner>(R.id.edit_spinner).setSelection(1)
        rights.findViewById<Spinner>(R.id.delete_spinner).setSelection(2)
        rights.findViewById<SwitchCompat>(R.id.switch_price).isChecked = true
        rights.click(R.id.button_save)
        // Saving finishes the activity once the write completes.
        awaitUntil("rights saved") { rights.isFinishing }
        // Reopening shows the saved choices: edit at position 1, delete at position 2, price
        // switch on.
        assertEquals(listOf(1, 2, true), openRights().run {
            listOf(findViewById<Spinner>(R.id.edit_spinner).selectedItemPosition, findViewById<Spinner>(R.id.delete_spinner).selectedItemPosition,
                findViewById<SwitchCompat>(R.id.switch_price).isChecked)
        })
        val member = cloudGroup(ann, id)!!.emails!!.single()
        // The same choices as stored on the member in the owner's cloud group, with the flags
        // listed in this order.
        assertEquals(listOf(true, false, true, false, false, true, false), member.run {
            listOf(allowAddNewAppointments, allowEditOthersAppointments, allowEditHisAppointments,
                allowDeleteOthersAppointments, allowDeleteHisAppointments, isPriceConfidential, canEdit)
        })

        RFirebaseAuth.getInstance().signOut()
        signInFromDrawer(bob)
        val screen = Robolectric.buildActivity(ShareWorkGroupActivity::class.java).setup().get()
        // Two rows: the in-app group and Bob's invitation.
        awaitUntil("invitation listed") { screen.list().adapter!!.itemCount == 2 }
        assertEquals(screen.getString(R.string.decline), screen.row<TextView>(1, R.id.topRightButton).text.toString())
        // The bottom-left button accepts the invitation.
        screen.row<View>(1, R.id.bottomLeftButton).performClick()
        awaitUntil("joined") { cloudGroup(bob, id)?.accepted == true }
        val leave = { screen.row<TextView>(1, R.id.topRightButton) }
        // After joining, the top-right button changes from decline to leave.
        awaitUntil("leave offered") { leave().text.toString() == screen.getString(R.string.activity_sharework_group_leave) }
        leave().performClick()
        assertEquals(screen.getString(R.string.are_you_sure_leave_group), asked())
        clickYes()
        awaitUntil("left") { cloudGroup(bob, id)?.deleted == true }
        // Bob leaving marks only his copy deleted; the owner's group is not marked deleted.
        assertNotEquals(true, cloudGroup(ann, id)?.deleted)
    }
}
