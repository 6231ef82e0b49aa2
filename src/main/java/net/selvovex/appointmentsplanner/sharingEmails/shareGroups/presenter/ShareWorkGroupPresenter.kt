/*
 * Drives the shared work group screen by loading the user's groups through RCloudFirebase,
 * ordering them for display and handling create, accept, leave, delete and decline actions from
 * the view. Each remote action shows progress, then hides it in its callback and calls
 * refreshGroups so the list matches the server, with a snackbar when the call reports failure.
 * After every load, checkNetworkAndGroups chooses between the network error, the empty state and
 * the list. The entry point is start, which waits for the privacy policy to be accepted, and
 * onInfoClicked retries it.
 */
package net.selvovex.appointmentsplanner.sharingEmails.shareGroups.presenter

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.view.AllowedEmailActivity
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.ShareWorkGroupMVP
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.model.ShareWorkGroupMode
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.BillingUtils
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils

class ShareWorkGroupPresenter(private val activity: Activity, private val view: ShareWorkGroupMVP.ViewOps): ShareWorkGroupMVP.PresenterOps {

    private val model: ShareWorkGroupMVP.ModelOps = ShareWorkGroupMode()

    /**
     * The checks run in order, so without a network the error shows even when the adapter already
     * holds groups, and an empty adapter gets the tutorial empty state.
     */
    private fun checkNetworkAndGroups() {
        when {
            !Utils.Network.isNetworkAvailable(activity) -> view.showSnackbarError()
            view.getAdapter().itemCount < 1 -> view.showEmptyState(R.drawable.ic_shared_items, activity.getString(R.string.share_work_tutorial_no_groups))
            else -> view.showList()
        }
    }

    override fun start() {
        // Until the privacy policy is accepted, nothing is loaded and only the info button
        // appears.
        if (!ApplicationPreferences.getInstance().isAcceptedPrivacyPolicy()) {
            view.showInfoButton()
        } else {
            refreshGroups()
            // consumeShareWorkTutorial decides whether the tutorial opens this time, and
            // onTutorialClosed clears the flag.
            if (ApplicationPreferences.getInstance().consumeShareWorkTutorial()) {
                view.openTutorial()
            }
        }
    }

    override fun leaveGroup(groupItem: MyGroupItem) {
        view.showProgress()
        RCloudFirebase.getInstance().leaveGroup(groupItem) {success ->
            view.hideProgress()
            refreshGroups()
            if (!success) {
                view.showSnackbarError()
            }
        }
    }

    override fun removeGroup(groupItem: MyGroupItem) {
        when {
            // An accepted group not owned by the user is offered for leaving; owned or pending
            // groups go to the delete or decline confirmation.
            groupItem.createdBy != ApplicationPreferences.getInstance().userEmail && groupItem.accepted == true -> view.confirmLeaveGroup(groupItem)
            else -> view.confirmDeleteOrDeclineGroup(groupItem)
        }
    }

    override fun onTutorialClosed() {
        ApplicationPreferences.getInstance().clearShareWorkTutorial()
    }

    /**
     * Ownership alone picks the call: the creator deletes the group and anyone else declines it.
     */
    override fun deleteOrDeclineGroup(groupItem: MyGroupItem) {
        view.showProgress()
        if (groupItem.createdBy == ApplicationPreferences.getInstance().userEmail) {
            RCloudFirebase.getInstance().deleteGroup(groupItem) {success ->
                view.hideProgress()
                refreshGroups()
                if (!success) {
                    view.showSnackbarError()
                }
            }
        } else {
            RCloudFirebase.getInstance().declineGroup(groupItem) {success ->
                view.hideProgress()
                refreshGroups()
                if (!success) {
                    view.showSnackbarError()
                }
            }
        }
    }

    override fun createGroup(dialog: AlertDialog, title: String) {
        when {
            // A blank name is rejected first; otherwise any of the characters . # $ [ ] rejects
            // the name.
            Utils.isBlank(title) -> view.showMessageRes(R.string.sharing_invalid_group_name)
            title.contains(".") || title.contains("#") || title.contains("$") || title.contains("[") || title.contains("]") -> view.showMessageRes(R.string.sharing_invalid_name_constraints)
            else -> {
                view.showProgress()
                // The dialog closes whatever the outcome. A null item means creation failed;
                // otherwise the new group ID is passed to AllowedEmailActivity.
                RCloudFirebase.getInstance().createGroup(title) {item ->
                    dialog.dismiss()
                    view.hideProgress()
                    refreshGroups()
                    // This runs before the reload started just above has finished, and the refresh
                    // callback checks again once the list arrives.
                    checkNetworkAndGroups()
                    if (item == null) {
                        view.showSnackbarError()
                    } else {
                        AnalyticsManager.logGroupsCreated()
                        val intent = Intent(activity, AllowedEmailActivity::class.java)
                        intent.putExtra(AllowedEmailActivity.GROUP_ID_KEY, item.groupId)
                        activity.startActivityForResult(intent, AllowedEmailActivity.REQUEST_CODE)
                    }
                }
            }
        }
    }

    override fun refreshGroups() {
        try {
            view.showProgress()
            RCloudFirebase.getInstance().loadGroups {loadedGroups ->
                try {
                    view.hideProgress()
                    if (loadedGroups == null) {
                        view.hideProgress()
                        view.showToast(activity.getString(R.string.error_happened))
                    } else {
                        val groups = ArrayList<MyGroupItem?>()
                        val email = ApplicationPreferences.getInstance().userEmail
                        val accepted = ArrayList<MyGroupItem?>()
                        val other = ArrayList<MyGroupItem?>()
                        // Groups that are neither accepted nor created by the user go to other,
                        // which holds the pending invitations; anything accepted or owned goes to
                        // accepted.
                        loadedGroups.forEach {
                            if (it?.accepted != true && it?.createdBy != email) {
                                other.add(it)
                            } else {
                                accepted.add(it)
                            }
                        }
                        // Own groups first, the rest ordered by creator
                        accepted.sortWith(Comparator { groupItem, groupItem2 ->
                            when {
                                // Only the sign of the result matters. With user U and creators C,
                                // U and B, the order becomes U, B, C.
                                groupItem?.createdBy == email && groupItem2?.createdBy == email -> 0
                                groupItem?.createdBy == email -> -10
                                groupItem2?.createdBy == email -> +10
                                groupItem != null -> groupItem.createdBy.compareTo(groupItem2?.createdBy ?: "")
                                else -> 0
                            }
                        })
                        // The default all-groups entry is added only when something loaded, so an
                        // empty result leaves the adapter empty and leads to the empty state.
                        if (loadedGroups.isNotEmpty()) {
                            groups.add(MyGroupItem.createDefault())
                        }
                        // The display order is the default entry, then pending invitations, then
                        // accepted groups.
                        groups.addAll(other)
                        groups.addAll(accepted)
                        // The model keeps the raw loaded list, unsorted and without the default
                        // entry.
                        model.setGroupList(loadedGroups)
                        view.getAdapter().setItems(groups)
                    }
                } catch (e: Throwable) {
                    RLogger.logExceptionWithMessage(e, "loadHolidays ShareWorkGroupActivity")
                }
                checkNetworkAndGroups()
            }
        } catch (e: Throwable) {
            view.hideProgress()
            RLogger.logExceptionWithMessage(e, "onSuccess LoadShareWork ShareWorkGroupActivity")
        }
    }

    override fun selectGroup(groupItem: MyGroupItem) {
        when {
            // Joining is blocked once the contact limit is reached, and premium status chooses
            // which info dialog appears and its flag.
            BillingUtils.isContactLimitReached() -> if (BillingUtils.isPremium()) view.showInfoDialog(2131951976, false) else view.showInfoDialog(2131951977, true)
            else -> {
                view.showProgress()
                RCloudFirebase.getInstance().acceptGroup(groupItem) {success ->
                    view.hideProgress()
                    refreshGroups()
                    AnalyticsManager.logGroupsJoined()
                    if (!success) {
                        view.showSnackbarError()
                    }
                }
            }
        }
    }

    override fun onAddGroupClicked() {
        when {
            // Sign-in is checked before the contact limit, and only then does the name dialog
            // open.
            !RFirebaseAuth.getInstance().isSignedIn() -> view.confirmSignIn()
            BillingUtils.isContactLimitReached() -> if (BillingUtils.isPremium()) view.showInfoDialog(2131951976, false) else view.showInfoDialog(2131951977, true)
            else -> view.showCreateGroupDialog()
        }
    }

    override fun onInfoClicked() {
        // Reached from the info button: if the policy has been accepted in the meantime the screen
        // starts normally, otherwise it closes.
        if (ApplicationPreferences.getInstance().isAcceptedPrivacyPolicy()) {
            start()
        } else {
            view.close()
        }
    }

}
