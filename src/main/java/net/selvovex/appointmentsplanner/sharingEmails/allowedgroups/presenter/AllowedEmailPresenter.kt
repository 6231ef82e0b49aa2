/*
 * Presenter for the list of emails a group is shared with. addEmail must run first: it looks up
 * the group in ApplicationPreferences by id, sets ownership and editability, and loads the list.
 * removeEmail and onEmailEntered dereference group with !!, so they depend on that lookup having
 * succeeded. Their RCloudFirebase callbacks go back through the companion helpers, which refresh
 * the view and reload the list.
 */
package net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.presenter

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.AllowedEmailMVP
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.EmailItem
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.BillingUtils
import net.selvovex.appointmentsplanner.utils.EmailValidator
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils
import java.util.Locale

class AllowedEmailPresenter(
    private val activity: Activity, private val view: AllowedEmailMVP.ViewOps
) : AllowedEmailMVP.PresenterOps {

    /**
     * The group is assigned only in addEmail and stays null until a lookup succeeds.
     */
    private var group: MyGroupItem? = null
    private var isOwner = false
    /**
     * When the group is missing, the first addEmail call sets this flag and shows progress. A
     * second call with the group still missing finishes the activity.
     */
    private var finishRequested: Boolean = false

    /**
     * The adapter list includes the group creator, so a count below 2 means no email is shared
     * yet. For example, creator plus one email gives 2 items, which leads to finishScreen. With no
     * network, the dialog is dismissed first.
     */
    private fun updateViewState() {
        when {
            !Utils.Network.isNetworkAvailable(activity) -> view.dismissDialog()
            view.getAdapter().itemCount < 2 -> view.showMessage(
                2131231230, activity.getString(R.string.please_enter_an_email_address)
            )
            else -> view.finishScreen()
        }
    }

    /**
     * The creator is always listed first, marked true, followed by the group's emails. Failures
     * are logged and not rethrown.
     */
    fun reloadEmails() {
        try {
            val allowedEmailItems = ArrayList<EmailItem>()

            group?.createdBy?.let { allowedEmailItems.add(EmailItem(it, true)) }
            group?.emails?.let { allowedEmailItems.addAll(it) }
            view.getAdapter().updateItems(allowedEmailItems, group?.createdBy)
            updateViewState()
        } catch (e: Throwable) {
            RLogger.logExceptionWithMessage(e, "onSuccess LoadShareWork AllowedEmailPresenter")
        }
    }

    /**
     * The view is notified before the asynchronous call. The Boolean result from the callback
     * decides whether refreshAfterShareUpdate dismisses the dialog.
     */
    override fun removeEmail(emailItem: EmailItem) {
        view.notifyDataChanged()
        RCloudFirebase.getInstance()
            .removeEmailFromGroup(group!!, emailItem.email) { refreshAfterShareUpdate(this, it) }
    }

    override fun updatePermission(emailItem: EmailItem, isWritePermission: Boolean) {
        view.showEmailOptions(emailItem)
    }

    override fun addEmail(groupId: String) {
        group =
            ApplicationPreferences.getInstance().groups?.firstOrNull { it.groupId == groupId }
        // The first else belongs to the inner if, and the final else belongs to the group == null
        // check.
        if (group == null) if (finishRequested) activity.finish() else {
            finishRequested = true
            view.notifyDataChanged()
            view.showProgress()
        } else {
            // Ownership is an exact string match between the stored user email and createdBy. Only
            // the owner gets the add dialog and an editable adapter.
            isOwner = ApplicationPreferences.getInstance().userEmail == group?.createdBy
            if (isOwner) view.showAddDialog()
            view.getAdapter().setEditable(isOwner)
            reloadEmails()
            view.showToast(group?.name)
            view.showEmptyView()
        }
    }

    override fun getSelectedGroup(): MyGroupItem? {
        return group
    }

    override fun loadEmails() {
        // The count is 0 when the group or its email list is null.
        val emails = group?.emails?.size ?: 0
        when {
            // The sharing limit is 49 emails for premium users and 1 for others. For example, a
            // non-premium group with 1 email gets the limit message, while one with 0 emails just
            // hides progress.
            BillingUtils.isPremium() && emails >= 49 -> {
                view.setItemChecked(R.string.you_can_only_share_the_work_with_49_persons, false)
            }
            !BillingUtils.isPremium() && emails >= 1 -> {
                view.setItemChecked(R.string.you_can_only_share_the_work_with, true)
            }
            else -> view.hideProgress()
        }
    }

    override fun onEmailEntered(dialog: AlertDialog?, email: String) {
        // Blank or invalid addresses are rejected first. After that, an address already in the
        // adapter, or equal to the creator, is rejected as a repeat.
        if (Utils.isBlank(email) || !EmailValidator().isValid(email)) view.removeItemAt(R.string.this_is_not_a_valid_email)
        else if (view.getAdapter()
                .containsItem(EmailItem(email, false)) || email == group?.createdBy
        ) view.removeItemAt(R.string.this_invitation_has_already_been_send_to_the_specified_mail)
        else {
            view.notifyDataChanged()
            // The address is lowercased with Locale.ROOT and trimmed before it is stored.
            RCloudFirebase.getInstance().addEmailToGroup(group!!,
                email.lowercase(Locale.ROOT).trim()) {
                dismissDialogAndRefresh(
                    dialog, this, it
                )
            }
        }
    }

    companion object {

        /**
         * These helpers take the presenter explicitly because they live in the companion object. A
         * false result also dismisses the dialog.
         */
        private fun refreshAfterShareUpdate(
                allowedEmailPresenter: AllowedEmailPresenter, isShared: Boolean
        ) {
            allowedEmailPresenter.view.showEmptyView()
            allowedEmailPresenter.reloadEmails()
            if (!isShared) allowedEmailPresenter.view.dismissDialog()
        }

        /**
         * Dismissing the dialog has its own try block, so a failure there still lets the view
         * refresh and the list reload.
         */
        private fun dismissDialogAndRefresh(
                dialog: androidx.appcompat.app.AlertDialog?,
                allowedEmailPresenter: AllowedEmailPresenter,
                isShared: Boolean
        ) {
            try {

                try {
                    if (dialog != null && dialog.isShowing) dialog.dismiss()
                } catch (e: Throwable) {
                    RLogger.logException(e)
                }
                allowedEmailPresenter.view.showEmptyView()
                allowedEmailPresenter.reloadEmails()
            } catch (e: Throwable) {
                RLogger.logException(e)
            }
        }
    }
}
